package su.obvaza.artixinterchange.load;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Режим загрузки продаж: определяет базу данных, в которую пишутся и из которой читаются продажи.
 */
public enum LoadMode {
    STORE_MYSQL,
    GLOBAL_MYSQL,
    GLOBAL_PSQL;

    /**
     * @param loadModes режимы через запятую, как в настройке salesLoadModes
     * @return режимы в порядке настройки
     */
    public static List<LoadMode> convert(String loadModes) {
        List<LoadMode> result = new ArrayList<>();
        // A null or empty setting gives an empty list, so nothing is loaded.
        for (String loadMode : StringUtils.split(StringUtils.defaultString(loadModes), ',')) {
            if (StringUtils.isNotBlank(loadMode)) {
                // Names are case-sensitive, and an unknown one throws IllegalArgumentException.
                // Duplicates are kept, so that mode runs twice.
                result.add(valueOf(loadMode.trim()));
            }
        }
        return result;
    }
}
