package com.company.office365.outlook.dao;

import com.company.TestSupport;
import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.dao.Dao;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OutlookDaoFactoryTest {

    @Test
    void filtersAndPages() throws Exception {
        Dao<MessageRow> dao = new OutlookDaoFactory(TestSupport.newRepository().toString()).getMessageDao();
        for (int i = 0; i < 5; i++) {
            MessageRow row = new MessageRow().setExternalId("m" + i).setPointId(i < 3 ? "p1" : "p2")
                    .setStatus(i == 1 ? Status.DELETE : Status.ACTIVE);
            row.generateId(null);
            dao.insert(row);
        }
        MessageRow filter = new MessageRow().setPointId("p1");
        assertEquals(Arrays.asList("m0", "m1", "m2"), ids(dao.getRows(filter)));
        assertEquals(Arrays.asList("m1", "m2"), ids(dao.getRows(filter, DaoCriteria.newBuilder().setOffset(1).setLimit(2))));
        assertEquals(Arrays.asList("m2"), ids(dao.getRows(filter, DaoCriteria.newBuilder().setOffset(2).setLimit(2))));
        filter.setColumnValue(MessageRow.POINT_ID, Arrays.asList("p1", "p2"));
        filter.setColumnValue(MessageRow.STATUS, Condition.create(Status.DELETE));
        assertEquals(Arrays.asList("m0", "m2", "m3", "m4"), ids(dao.getRows(filter)));
    }

    private static List<String> ids(List<MessageRow> rows) {
        return rows.stream().map(MessageRow::getExternalId).collect(Collectors.toList());
    }
}
