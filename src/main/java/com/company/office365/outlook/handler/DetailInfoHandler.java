/*
 * Builds the detail map for one item, found by itemId in the message, contact or calendar table. A
 * contact yields only its row. A message adds recipients grouped by type, and any other item adds
 * its attendees; both then get the joined body text and their attachment rows.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.model.Row;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** DETAILED_INFO: an item row with its recipients (by type) or attendees, body and attachments. */
public class DetailInfoHandler implements Handler<Map<String, Object>, OutlookSessionFactory<?, ?>> {

    @Override
    public Map<String, Object> handle(OutlookSessionFactory<?, ?> sf) {
        Row item = HandlerUtil.getItem(sf, HandlerUtil.prop(sf, "itemId"));
        OutlookDaoFactory daos = sf.getDaoFactory();
        // Any item that is neither a message nor a contact is treated as an event, so its children
        // come from the calendar DAOs.
        boolean message = item instanceof MessageRow;
        // Keeps keys in insertion order: item, then recipients or attendees, then body and
        // attachments.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("item", item);
        // Contacts get no recipients, body or attachments. For other items, having no body parts
        // gives an empty body string, since joining nothing yields no text.
        if (!(item instanceof ContactRow)) {
            List<? extends Row> people = HandlerUtil.children(item, daos.getRecipientDao(), daos.getAttendeeDao());
            // groupingBy builds a map from recipient type to its rows; types with no rows get no
            // key.
            result.put(message ? "recipients" : "attendees", message
                    ? people.stream().collect(Collectors.groupingBy(row -> ((RecipientRow) row).getType())) : people);
            // parts come in id order, which is part order
            result.put("body", HandlerUtil.children(item, daos.getMailBodyDao(), daos.getCalendarBodyDao()).stream()
                    .map(part -> (String) part.getColumnValue(HandlerUtil.column(part, "BODY"))).collect(Collectors.joining()));
            // Attachment rows only; their bytes are not read here.
            result.put("attachments", HandlerUtil.children(item, daos.getMailAttachmentDao(), daos.getCalendarAttachmentDao()));
        }
        return result;
    }
}
