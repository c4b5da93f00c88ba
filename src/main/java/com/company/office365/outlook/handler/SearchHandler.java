/*
 * Searches a point's live messages, contacts and events. It keeps rows whose subject, or a
 * contact's display name, contains the lower-cased query, filtering each list in place and
 * returning it under its own key.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.model.Row;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** SEARCH: a point's live items whose subject (a contact's name) contains the query, any case. */
public class SearchHandler implements Handler<Map<String, Object>, OutlookSessionFactory<?, ?>> {

    @Override
    public Map<String, Object> handle(OutlookSessionFactory<?, ?> sf) {
        // Lower-cased once here while each row value is lower-cased in find, so matching ignores
        // case; for example, query Budget finds subject Q3 BUDGET review.
        String pointId = HandlerUtil.prop(sf, "pointId"), query = HandlerUtil.prop(sf, "query").toLowerCase();
        OutlookDaoFactory daos = sf.getDaoFactory();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("messages", find(HandlerUtil.live(sf, daos.getMessageDao(), new MessageRow(), pointId), MessageRow.SUBJECT, query));
        result.put("contacts", find(HandlerUtil.live(sf, daos.getContactDao(), new ContactRow(), pointId), ContactRow.DISPLAY_NAME, query));
        result.put("events", find(HandlerUtil.live(sf, daos.getCalendarDao(), new CalendarRow(), pointId), CalendarRow.SUBJECT, query));
        return result;
    }

    private static List<? extends Row> find(List<? extends Row> rows, int column, String query) {
        // A null column counts as empty text, so such rows drop out unless the query is empty,
        // which keeps every row.
        rows.removeIf(row -> !Objects.toString(row.getColumnValue(column), "").toLowerCase().contains(query));
        return rows;
    }
}
