/*
 * Spring Boot binds these settings from top-level properties; Lombok generates the setters and the
 * getters are written by hand. When a property is absent, the load modes default to GLOBAL_MYSQL,
 * the back-by-sale count to 10, and every flag to false.
 */
package su.obvaza.cashserver.core;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Setter;

/**
 * Настройки кассового сервера, которыми пользуется загрузка продаж (application.properties или --имя=значение).
 */
@Setter
@ConfigurationProperties
public class ServerSettings {
    /**
     * Parsed by LoadMode.convert into the list of modes that drives schema setup, the choice of
     * remain database and the tests.
     */
    private String salesLoadModes = "GLOBAL_MYSQL";
    private boolean ignoreSalesFromWrongCash;
    private Boolean operationDayAddDocumentsEnabled = false;
    private boolean storeRemainTmc;
    private Boolean returnDocumentOnOtherShop = false;
    private Integer backBySaleMaxCount = 10;
    private boolean useAdvancedSearchOfDocumentForReturn;

    public String getSalesLoadModes() {
        return salesLoadModes;
    }

    public boolean isIgnoreSalesFromWrongCash() {
        return ignoreSalesFromWrongCash;
    }

    public Boolean isOperationDayAddDocumentsEnabled() {
        return operationDayAddDocumentsEnabled;
    }

    public boolean isStoreRemainTmc() {
        return storeRemainTmc;
    }

    public Boolean isReturnDocumentOnOtherShop() {
        return returnDocumentOnOtherShop;
    }

    public Integer getBackBySaleMaxCount() {
        return backBySaleMaxCount;
    }

    public boolean useAdvancedSearchOfDocumentForReturn() {
        return useAdvancedSearchOfDocumentForReturn;
    }
}
