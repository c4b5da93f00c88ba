package com.company.office365.outlook.handler;

import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.model.Row;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** DETAILED_INFO: an item row with its recipients (by type) or attendees, body and attachments. */
public class DetailInfoHandler implements Handler<Map<String, Object>, OutlookSessionFactory<?, ?>> {

    @Override
    public Map<String, Object> handle(OutlookSessionFactory<?, ?> sf) {
        Row item = HandlerUtil.getItem(sf, sf.getRequest().getProperties().get("itemId"));
        OutlookDaoFactory daos = sf.getDaoFactory();
        List<String> key = Collections.singletonList(item.getId());
        boolean message = item instanceof MessageRow;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("item", item);
        if (!(item instanceof ContactRow)) {
            result.put(message ? "recipients" : "attendees", message ? daos.getRecipientDao().getRows(key).stream()
                    .collect(Collectors.groupingBy(RecipientRow::getType)) : daos.getAttendeeDao().getRows(key));
            // event body rows have these columns too
            result.put("body", (message ? daos.getMailBodyDao().getRows(key) : daos.getCalendarBodyDao().getRows(key)).stream()
                    .sorted(Comparator.comparing(part -> Integer.valueOf((String) part.getColumnValue(MailBodyRow.PART))))
                    .map(part -> (String) part.getColumnValue(MailBodyRow.BODY)).collect(Collectors.joining()));
            result.put("attachments", message ? daos.getMailAttachmentDao().getRows(key) : daos.getCalendarAttachmentDao().getRows(key));
        }
        return result;
    }
}
