/*
 * Inserts five message rows through the DAO from OutlookDaoFactory on a new repository, then reads
 * them back with a filter row whose set columns act as conditions. It covers plain filtering,
 * offset and limit paging, a list value and a status condition, and compares results as printed by
 * ids.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.dao.Dao;
import com.company.product.dao.data.Condition;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.company.TestSupport.newRepository;
import static com.company.core.dao.model.data.Status.*;
import static com.company.office365.outlook.dao.model.MessageRow.*;
import static com.company.product.dao.data.DaoCriteria.newBuilder;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The storage rules the jobs rest on: filters and paging. */
class OutlookDaoFactoryTest {

    @Test
    void filtersAndPages() throws Exception {
        Dao<MessageRow> dao = new OutlookDaoFactory("" + newRepository()).getMessageDao();
        for (int i = 0; i < 5; i++) {
            // m0 to m2 go to point p1 and m3, m4 to p2; only m1 is DELETE, which is what the last
            // query tells apart.
            MessageRow row = new MessageRow().setExternalId("m" + i).setPointId(i < 3 ? "p1" : "p2").setStatus(i == 1 ? DELETE : ACTIVE);
            // Each row gets its id before insert, here with a null argument.
            row.generateId(null);
            dao.insert(row);
        }
        MessageRow f = new MessageRow().setPointId("p1");
        // Offset 1 limit 2 over [m0, m1, m2] gives [m1, m2]; offset 2 limit 2 leaves only [m2], so
        // a page past the end comes back short.
        assertEquals("[m0, m1, m2][m1, m2][m2]", ids(dao.getRows(f)) + ids(dao.getRows(f, newBuilder().setOffset(1).setLimit(2)))
            + ids(dao.getRows(f, newBuilder().setOffset(2).setLimit(2))));
        // A list as the column value matches any of its points, so all five rows qualify at this
        // step.
        f.setColumnValue(POINT_ID, List.of("p1", "p2"));
        // The expected result lacks only m1, the single DELETE row, so this condition leaves that
        // status out instead of selecting it.
        f.setColumnValue(STATUS, Condition.create(DELETE));
        assertEquals("[m0, m2, m3, m4]", ids(dao.getRows(f)));
    }

    /**
     * Prints the external ids in List form, such as [m0, m1].
     */
    private static String ids(List<MessageRow> rows) {
        return "" + rows.stream().map(MessageRow::getExternalId).collect(toList());
    }
}
