package su.obvaza.artixinterchange.load;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.load.domain.CashDocument;
import su.obvaza.artixinterchange.load.domain.ShiftInfo;
import su.obvaza.artixinterchange.load.loaders.CashDocumentLoader;
import su.obvaza.artixinterchange.load.loaders.ShiftInfoLoader;
import su.obvaza.cashserver.core.SettingsHolder;

/**
 * Загрузка файла продаж кассы: в каждом настроенном режиме сохраняет смену, затем документы этой смены.
 */
@Service
public class SalesLoader {
    /** Собственные базы сервера. */
    private static final String CLUSTER_ID = "";

    @Autowired
    private SettingsHolder settingsHolder;

    @Autowired
    private ShiftInfoLoader shiftInfoLoader;

    @Autowired
    private CashDocumentLoader cashDocumentLoader;

    /**
     * @param content  содержимое файла продаж
     * @param shopCode код магазина (он же хранилище)
     * @param cashCode код кассы
     * @param cashId   идентификатор кассы
     * @return по строке на режим и раздел: сколько сохранено и сколько уже было
     */
    public List<String> load(String content, String shopCode, String cashCode, String cashId) {
        List<String> report = new ArrayList<>();
        // Modes run in setting order. A failure in a later mode leaves the earlier modes' data
        // stored.
        for (LoadMode loadMode : LoadMode.convert(settingsHolder.getCurrent().getSalesLoadModes())) {
            List<StoreDocumentResult<ShiftInfo>> shifts = shiftInfoLoader.load(content, loadMode, shopCode, CLUSTER_ID, cashId, shopCode, cashCode);
            // Rebuilt for every mode, so documents only see the workshift ids returned by this
            // mode's shift load.
            Map<WorkshiftKey, Long> allWorkshift = new HashMap<>();
            for (StoreDocumentResult<ShiftInfo> shift : shifts) {
                ShiftInfo shiftInfo = shift.getDocument();
                // If two shifts share cash, shift number and store, the later one's id wins.
                allWorkshift.put(new WorkshiftKey(shiftInfo.getCashCode(), shiftInfo.getShift(), shiftInfo.getStoreId()), shiftInfo.getWorkshiftid());
            }
            // Must be set before the documents load so each document can find its shift.
            cashDocumentLoader.setAllWorkshift(allWorkshift);
            List<StoreDocumentResult<CashDocument>> documents = cashDocumentLoader.load(content, loadMode, shopCode, CLUSTER_ID, cashId, shopCode, cashCode);
            // Lines are added only after both loads succeed, so a failed document load leaves no
            // line for this mode.
            report.add(summary(loadMode, "shifts", shifts));
            report.add(summary(loadMode, "documents", documents));
        }
        return report;
    }

    /**
     * Every result that was not loaded counts as already there. For example, 5 results with 3
     * loaded give "3 stored, 2 already there".
     */
    private static String summary(LoadMode loadMode, String section, List<? extends StoreDocumentResult<?>> results) {
        long stored = results.stream().filter(StoreDocumentResult::isLoaded).count();
        return String.format("%s %s: %d stored, %d already there", loadMode, section, stored, results.size() - stored);
    }
}
