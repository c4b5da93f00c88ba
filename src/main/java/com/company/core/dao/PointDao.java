/*
 * Reads point rows through the generic Dao and walks their parent links.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.Dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.sql.DataSource;

/** The DAO of points. */
public class PointDao extends Dao<PointRow> {

    public PointDao(DataSource dataSource) { super(dataSource, PointRow.class); }

    /**
     * Returns pointId followed by each ancestor, nearest first. For C whose parent is B whose
     * parent is A, the result is [C, B, A]. The walk stops at a null parent or a missing row, and
     * a missing id still appears alone.
     */
    public List<String> getAllParentIds(String pointId) {
        List<String> ids = new ArrayList<>();
        PointRow filter = new PointRow();
        for (String id = pointId; Objects.nonNull(id); ) {
            ids.add(id);
            filter.setId(id);
            List<PointRow> rows = getRows(filter);
            // Only the first matching row is used; the filter object is reused with a new id on
            // each step.
            id = rows.isEmpty() ? null : rows.get(0).getParentId();
        }
        return ids;
    }
}
