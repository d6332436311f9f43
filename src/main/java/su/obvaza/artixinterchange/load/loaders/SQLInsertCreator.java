/*
 * Builds an INSERT with ON CONFLICT for a sales table step by step: each add call appends a column
 * and its value expression, and build joins them into one string. Key columns and columns added
 * with skipOnUpdate are never updated on conflict. When updateOnConflict is set, the other columns
 * get col=EXCLUDED.col; otherwise the conflicting row is skipped. Names are backtick-quoted and
 * the table is prefixed with the database-name placeholders, which callers fill through
 * DBNameUtils.
 */
package su.obvaza.artixinterchange.load.loaders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Строит запрос вставки строки в таблицу продаж с обработкой конфликта по ключевым колонкам:
 * обновление остальных колонок (updateOnConflict) или пропуск строки. Запрос записан в форме PostgreSQL,
 * для MariaDB его переписывает DBNameUtils.
 */
public class SQLInsertCreator {
    private final String table;
    private final List<String> keyColumns;
    private final boolean updateOnConflict;
    private final List<String> columns = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    /**
     * Lower-cased names of columns kept out of DO UPDATE; it starts with the key columns, and
     * matching ignores case.
     */
    private final Set<String> notUpdated = new HashSet<>();

    public SQLInsertCreator(String table, List<String> keyColumns) {
        this(table, keyColumns, false);
    }

    public SQLInsertCreator(String table, List<String> keyColumns, boolean updateOnConflict) {
        this.table = table;
        this.keyColumns = keyColumns;
        this.updateOnConflict = updateOnConflict;
        for (String keyColumn : keyColumns) {
            notUpdated.add(keyColumn.toLowerCase(Locale.ROOT));
        }
    }

    public SQLInsertCreator add(String column) {
        return add(column, column);
    }

    public SQLInsertCreator add(String column, boolean skipOnUpdate) {
        return add(column, column, skipOnUpdate);
    }

    public SQLInsertCreator add(String column, String property) {
        return add(column, property, false);
    }

    /**
     * @param column       колонка таблицы
     * @param property     имя параметра запроса, из которого берётся значение
     * @param skipOnUpdate не обновлять колонку при конфликте
     */
    public SQLInsertCreator add(String column, String property, boolean skipOnUpdate) {
        // The value is the named parameter :property, so the column and parameter names may
        // differ; for example, the remain column takes :quant.
        return addValue(column, ":" + property, skipOnUpdate);
    }

    public SQLInsertCreator addDefaultZero(String column) {
        // A null parameter inserts 0 instead of NULL; the parameter must have the same name as the
        // column.
        return addValue(column, "COALESCE(:" + column + ", 0)", false);
    }

    private SQLInsertCreator addValue(String column, String value, boolean skipOnUpdate) {
        columns.add(column);
        values.add(value);
        if (skipOnUpdate) {
            notUpdated.add(column.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    public String build() {
        // Example: keys shopcode and tmccode with columns shopcode, tmccode and remain leave only
        // remain=EXCLUDED.remain.
        List<String> updated = columns.stream()
                .filter(column -> !notUpdated.contains(column.toLowerCase(Locale.ROOT)))
                .map(column -> quote(column) + "=EXCLUDED." + quote(column))
                .collect(Collectors.toList());
        // If every column is a key or skipped, DO UPDATE SET would have nothing to set, so DO
        // NOTHING is used even when updateOnConflict is set.
        String onConflict = updateOnConflict && !updated.isEmpty() ? "DO UPDATE SET " + String.join(", ", updated) : "DO NOTHING";
        // Example: table t, key a and columns a and b give INSERT INTO the placeholder database's
        // t (a, b) VALUES (:a, :b) ON CONFLICT (a) DO NOTHING, with each name in backticks; build
        // leaves the builder unchanged.
        return "INSERT INTO `${clusterId}${dbname}${storeId}`." + quote(table)
                + " (" + columns.stream().map(SQLInsertCreator::quote).collect(Collectors.joining(", ")) + ")"
                + " VALUES (" + String.join(", ", values) + ")"
                + " ON CONFLICT (" + keyColumns.stream().map(SQLInsertCreator::quote).collect(Collectors.joining(", ")) + ") "
                + onConflict;
    }

    private static String quote(String name) {
        return "`" + name + "`";
    }
}
