/*
 * Base for loaders that pull one section out of a sales file and store each JSON document in it.
 * load cuts the text between the begin and end markers and splits it on lines holding only ---. It
 * skips blank pieces and passes each remaining one to the subclass's storeDocument, collecting the
 * results in file order. Subclasses parse with fromJson and write through the exec helpers. These
 * helpers pick the MariaDB or PostgreSQL template by load mode and fill the database-name
 * placeholders through DBNameUtils before running the SQL.
 */
package su.obvaza.artixinterchange.load.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.LoadStoreException;
import su.obvaza.artixinterchange.load.StoreDocumentResult;

/**
 * Основа загрузчиков: читает из файла продаж свой раздел (текст между маркерами, документы разделены строкой "---")
 * и сохраняет каждый документ раздела.
 */
public abstract class CommonLoader<T> {
    /**
     * One Gson is shared by all loaders. Dates in documents must be year-month-day, then T, then
     * hours:minutes:seconds, with no zone and no milliseconds.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    /**
     * Multiline regex: a separator is a whole line of three dashes, optionally followed by
     * whitespace, so dashes inside a JSON line do not split it.
     */
    private static final String DOCUMENT_SEPARATOR = "(?m)^---\\s*$";

    private final String beginMarker;
    private final String endMarker;
    /**
     * When true, a file without this section fails the whole load; when false, it just yields no
     * results.
     */
    private final boolean required;

    @Autowired
    private SalesJdbcTemplates jdbcTemplates;

    @Autowired
    protected DBNameUtils dbNameUtils;

    /**
     * @param beginMarker строка начала раздела
     * @param endMarker   строка конца раздела
     * @param required    файл без этого раздела - ошибка
     */
    protected CommonLoader(String beginMarker, String endMarker, boolean required) {
        this.beginMarker = beginMarker;
        this.endMarker = endMarker;
        this.required = required;
    }

    public List<StoreDocumentResult<T>> load(String content, LoadMode loadMode, String dataStoreId, String clusterId,
                                             String cashId, String shopCode, String cashCode) {
        List<StoreDocumentResult<T>> results = new ArrayList<>();
        // Takes the text after the first beginMarker up to the next endMarker. The result is null
        // if content is null or either marker is missing, and any later section with the same
        // markers is ignored.
        String section = StringUtils.substringBetween(content, beginMarker, endMarker);
        if (section == null) {
            if (required) {
                throw new LoadStoreException(new IllegalArgumentException("No section " + beginMarker + " in the sales file"));
            }
            return results;
        }
        // Example: a section holding a newline, then A, a --- line and B splits into two pieces, A
        // and B, each keeping its surrounding newlines; trailing empty pieces are dropped by
        // split.
        for (String document : section.split(DOCUMENT_SEPARATOR)) {
            // Blank pieces, such as text before the first separator or between two adjacent
            // separators, cause no store call and add no result.
            if (StringUtils.isNotBlank(document)) {
                // Each document gets a fresh StringBuilder, so a subclass editing the buffer
                // affects only that document.
                results.add(storeDocument(dataStoreId, loadMode, clusterId, cashId, shopCode, cashCode, new StringBuilder(document)));
            }
        }
        return results;
    }

    /**
     * Stores one document's JSON text and reports the outcome; it is called once per non-blank
     * document, in file order.
     */
    protected abstract StoreDocumentResult<T> storeDocument(String dataStoreId, LoadMode loadMode, String clusterId, String cashId,
                                                            String shopCode, String cashCode, StringBuilder jsonBuffer);

    protected <E> E fromJson(String json, Class<E> type) {
        return GSON.fromJson(json, type);
    }

    protected NamedParameterJdbcTemplate getJdbcTemplate(LoadMode loadMode) {
        return jdbcTemplates.get(loadMode);
    }

    /**
     * Returns the number of affected rows; the SQL first passes through
     * dbNameUtils.replaceDbPrefix with this cluster id and mode.
     */
    protected int execUpdateQuery(String sql, String clusterId, LoadMode loadMode, SqlParameterSource params) {
        return getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), params);
    }

    /**
     * keyColumns names the generated columns to return. The result is the single generated key as
     * a Long, or null when none is reported; KeyHolder.getKey rejects more than one key value.
     */
    protected Long execUpdateQueryWithId(String sql, String clusterId, LoadMode loadMode, SqlParameterSource params, String[] keyColumns) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), params, keyHolder, keyColumns);
        return keyHolder.getKey() == null ? null : keyHolder.getKey().longValue();
    }

    /**
     * Runs a single-value query and returns its Long. No row gives null instead of an exception,
     * as does a row whose value is NULL, while more than one row still throws.
     */
    protected Long getId(SqlParameterSource params, String sql, String clusterId, LoadMode loadMode) {
        try {
            return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), params, Long.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
