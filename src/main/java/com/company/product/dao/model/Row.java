/*
 * Holds one table row as an array of values parallel to its column names, with column 0 as the id.
 * Subclasses pass their table and columns to the constructor, then use set and the typed getters.
 * Values may be typed objects or text read back by Dao, since the getters parse from the string
 * form.
 */
package com.company.product.dao.model;

import com.company.core.data.SessionFactory;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/** Base of a table row: its table, columns and one value per column. */
public abstract class Row {

    /**
     * Shared by every Row type in the JVM, so ids keep increasing across tables.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private final String table;
    private final String[] columns;
    private final Object[] values;

    protected Row(String table, String... columns) {
        this.table = table;
        this.columns = columns;
        this.values = new Object[columns.length];
    }

    public String getTable() { return table; }
    public String[] getColumns() { return columns; }
    public Object getColumnValue(int index) { return values[index]; }
    public void setColumnValue(int index, Object value) { values[index] = value; }
    public String getId() { return getString(0); }
    public void setId(String id) { values[0] = id; }

    public void generateId(SessionFactory<?, ?> sessionFactory) {
        long now = System.currentTimeMillis() * 1000;
        // The id is the current milliseconds times 1000, or last+1 when that is larger, so ids
        // strictly increase even within one millisecond. For example, two calls at 1000 ms give
        // 1000000 and 1000001. Zero-padding to 19 digits keeps text order equal to numeric order.
        setId(String.format("%019d", LAST_ID.updateAndGet(last -> Math.max(last + 1, now))));
    }

    @JsonValue
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            if (Objects.nonNull(values[i])) {
                map.put(columns[i], values[i]);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    protected <R extends Row> R set(int index, Object value) {
        values[index] = value;
        return (R) this;
    }

    protected String getString(int index) { return Objects.toString(values[index], null); }
    protected Long getLong(int index) { return Optional.ofNullable(getString(index)).map(Long::valueOf).orElse(null); }
    protected Integer getInteger(int index) { return Optional.ofNullable(getString(index)).map(Integer::valueOf).orElse(null); }

    /**
     * An unknown name makes Enum.valueOf throw IllegalArgumentException.
     */
    protected <E extends Enum<E>> E getEnum(int index, Class<E> type) {
        return Optional.ofNullable(getString(index)).map(v -> Enum.valueOf(type, v)).orElse(null);
    }
}
