package su.obvaza.artixinterchange.load;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Подставляет в запрос имя базы данных режима загрузки и приводит запрос к виду, который понимает её сервер.
 */
@Component
public class DBNameUtils {
    private static final String DB_NAME = "documents";
    private static final String GLOBAL_STORE_ID = "All";
    /**
     * Must match the whole statement; DOTALL lets the inserted body span lines.
     */
    private static final Pattern INSERT_DO_NOTHING = Pattern.compile("^INSERT INTO (.*) ON CONFLICT \\([^)]*\\) DO NOTHING$", Pattern.DOTALL);
    private static final Pattern ON_CONFLICT_DO_UPDATE = Pattern.compile(" ON CONFLICT \\([^)]*\\) DO UPDATE SET ");
    private static final Pattern EXCLUDED_COLUMN = Pattern.compile("EXCLUDED\\.(`[^`]*`)");

    /**
     * @param sql       запрос с ${clusterId}, ${dbname} и ${storeId}
     * @param clusterId идентификатор кластера (null - собственные базы сервера)
     * @param loadMode  режим загрузки
     * @return запрос к базе данных режима
     */
    public String replaceDbPrefix(String sql, String clusterId, LoadMode loadMode) {
        // STORE_MYSQL uses the unsuffixed name. Other modes append "All", e.g. a null cluster
        // gives "documentsAll".
        String storeId = loadMode == LoadMode.STORE_MYSQL ? "" : GLOBAL_STORE_ID;
        String dbName = StringUtils.defaultString(clusterId) + DB_NAME + storeId;
        String result = sql.replace("${clusterId}", StringUtils.defaultString(clusterId))
                .replace("${dbname}", DB_NAME)
                .replace("${storeId}", storeId);
        if (loadMode == LoadMode.GLOBAL_PSQL) {
            // PostgreSQL keeps ON CONFLICT. The database name is double-quoted, and every other
            // backtick becomes a space.
            return result.replace("`" + dbName + "`", "\"" + dbName + "\"").replace('`', ' ');
        }
        Matcher doNothing = INSERT_DO_NOTHING.matcher(result);
        if (doNothing.matches()) {
            // The conflict target is dropped because INSERT IGNORE skips any duplicate key.
            return "INSERT IGNORE INTO " + doNothing.group(1);
        }
        Matcher doUpdate = ON_CONFLICT_DO_UPDATE.matcher(result);
        if (doUpdate.find()) {
            // Rewrites EXCLUDED.`sum` as VALUES(`sum`). Only backtick-quoted columns are
            // rewritten.
            return doUpdate.replaceFirst(" ON DUPLICATE KEY UPDATE ").replaceAll(EXCLUDED_COLUMN.pattern(), "VALUES($1)");
        }
        return result;
    }
}
