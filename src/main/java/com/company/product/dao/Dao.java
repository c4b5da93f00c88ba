/*
 * Maps one Row type to one SQL table over a DataSource. The constructor creates the table, with
 * every column as VARCHAR and ID as primary key, plus an index on column 1. Every read and write
 * then goes through execute, which opens a connection per call and binds all values as parameters.
 * Reads turn a filter row into one WHERE condition per non-null column, joined with AND, and
 * return rows ordered by ID that hold only the requested columns.
 */
package com.company.product.dao;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.dao.model.Row;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.sql.DataSource;

/** Reads and writes one table over JDBC; a filter row matches its set columns (Condition: differs, collection: one of). */
public class Dao<R extends Row> {

    private final DataSource dataSource;
    private final Class<R> type;
    private final String table;
    /**
     * Column names in the Row's order, so a list index is also the Row's column index.
     */
    private final List<String> columns;

    public Dao(DataSource dataSource, Class<R> type) {
        this.dataSource = dataSource;
        this.type = type;
        R row = RowUtils.newRow(type);
        this.table = quote(row.getTable());
        this.columns = Arrays.asList(row.getColumns());
        // Every value is stored as text; with the 19-digit ids of Row.generateId, text order on ID
        // matches creation order.
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + join(columns, "", " VARCHAR") + ", PRIMARY KEY (\"ID\"))", Collections.emptyList(), null);
        // Column 1 is indexed, since getRecursive and getRows(keys) look rows up by it.
        execute("CREATE INDEX IF NOT EXISTS " + quote(row.getTable() + "_1") + " ON " + table + " (" + quote(columns.get(1)) + ")", Collections.emptyList(), null);
    }

    public Class<R> getType() { return type; }
    public List<R> getRows(R filter) { return getRows(filter, null); }

    /**
     * A filter with every column null has no WHERE clause and selects all rows.
     */
    public List<R> getRows(R filter, DaoCriteria.Builder criteria) {
        List<Object> params = new ArrayList<>();
        return select(where(filter, -1, new ArrayList<>(), params), params, criteria);
    }

    /**
     * Finds the rows whose column 1 is one of keys.
     */
    public List<R> getRows(List<String> keys) {
        R filter = RowUtils.newRow(type);
        filter.setColumnValue(1, keys);
        return getRows(filter);
    }

    /**
     * The filter must hold a Collection in some column, the chain column; without one the scan
     * runs past the last column and throws. For each column-1 value it keeps only the row with the
     * highest ID whose chain column is in that collection. Example: key K stored in points P1 and
     * P2 with ids 5 and 9; the points [P1, P2] return only id 9, and [P1] returns id 5.
     */
    public List<R> getRecursive(R filter, DaoCriteria.Builder criteria) {
        int chain = 0;
        while (!(filter.getColumnValue(chain) instanceof Collection)) {
            chain++;
        }
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        Object points = filter.getColumnValue(chain);
        String key = quote(columns.get(1));
        where.add(condition("t", chain, points, params));
        where.add("t.\"ID\" = (SELECT MAX(s.\"ID\") FROM " + table + " s WHERE s." + key + " = t." + key + " AND " + condition("s", chain, points, params) + ")");
        return select(where(filter, chain, where, params), params, criteria);
    }

    public void insert(R row) {
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            // Each value is stored as its toString text, and null stays SQL NULL.
            params.add(Objects.toString(row.getColumnValue(i), null));
        }
        execute("INSERT INTO " + table + " (" + join(columns, "", "") + ") VALUES (" + marks(columns.size()) + ")", params, null);
    }

    public void delete(R filter) {
        List<Object> params = new ArrayList<>();
        // A filter with every column null deletes all rows.
        execute("DELETE FROM " + table + " t" + where(filter, -1, new ArrayList<>(), params), params, null);
    }

    private List<R> select(String where, List<Object> params, DaoCriteria.Builder criteria) {
        // Without out columns, all columns are read. Any out column given must be a name in this
        // table, since each result column is placed by its index in columns.
        List<String> out = Objects.isNull(criteria) || Objects.isNull(criteria.getOutColumns()) ? columns : criteria.getOutColumns();
        String sql = "SELECT " + join(out, "t.", "") + " FROM " + table + " t" + where + " ORDER BY t.\"ID\"";
        // A limit of 0 or less reads everything; the LIMIT and OFFSET parameters go last, after
        // the WHERE values.
        if (Objects.nonNull(criteria) && criteria.getLimit() > 0) {
            sql += " LIMIT ? OFFSET ?";
            params.add(criteria.getLimit());
            params.add(criteria.getOffset());
        }
        return execute(sql, params, out);
    }

    /**
     * skip is a column index to leave out, or -1 for none; conditions are appended to where, which
     * may already hold some.
     */
    private String where(R filter, int skip, List<String> where, List<Object> params) {
        for (int i = 0; i < columns.size(); i++) {
            if (i != skip && Objects.nonNull(filter.getColumnValue(i))) {
                where.add(condition("t", i, filter.getColumnValue(i), params));
            }
        }
        return where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where);
    }

    /**
     * A Condition matches when the column differs or is NULL, since <> alone never matches NULL. A
     * Collection becomes IN with one placeholder per element. Any other value must equal the
     * column. All values are bound as their String.valueOf text.
     */
    private String condition(String alias, int index, Object value, List<Object> params) {
        String column = alias + "." + quote(columns.get(index));
        if (value instanceof Condition) {
            params.add(String.valueOf(((Condition) value).getValue()));
            return "(" + column + " <> ? OR " + column + " IS NULL)";
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            values.forEach(v -> params.add(String.valueOf(v)));
            return column + " IN (" + marks(values.size()) + ")";
        }
        params.add(String.valueOf(value));
        return column + " = ?";
    }

    private List<R> execute(String sql, List<Object> params, List<String> out) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            // A null out list marks a statement that returns no rows: it is run and null is
            // returned.
            if (Objects.isNull(out)) {
                statement.execute();
                return null;
            }
            List<R> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    R row = RowUtils.newRow(type);
                    for (int i = 0; i < out.size(); i++) {
                        // Columns that were not read stay null in the built row.
                        row.setColumnValue(columns.indexOf(out.get(i)), resultSet.getString(i + 1));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * For example, names ID and NAME with prefix t. give t."ID", t."NAME"; with suffix " VARCHAR"
     * they give "ID" VARCHAR, "NAME" VARCHAR.
     */
    private static String join(List<String> names, String prefix, String suffix) {
        return names.stream().map(c -> prefix + quote(c) + suffix).collect(Collectors.joining(", "));
    }

    private static String marks(int count) { return String.join(", ", Collections.nCopies(count, "?")); }
    private static String quote(String name) { return "\"" + name + "\""; }
}
