/*
 * Recreates stored Outlook items through Graph and returns their new ids in input order. For each
 * id in the comma-separated itemIds property it loads the row and picks messages, contacts or
 * events from the row's type. It reads the stored item and creates it anew under the target
 * mailbox. It then re-adds the item's attachments, or a contact's photo, under the new id.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.handler.HandlerUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.model.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** RECOVERY: recreates items with their attachments or photo; returns their new Graph ids. */
public class RecoveryHandler implements Handler<List<String>, OutlookSessionFactory<?, ?>> {

    @Override
    public List<String> handle(OutlookSessionFactory<?, ?> sf) {
        Map<String, String> properties = sf.getRequest().getProperties();
        OutlookGateFactory gates = sf.getGateFactory();
        List<String> ids = new ArrayList<>();
        // The itemIds property must be present.
        for (String id : properties.get("itemIds").split(",")) {
            Row row = HandlerUtil.getItem(sf, id);
            // A row that is neither a message nor a contact is treated as an event.
            boolean message = row instanceof MessageRow, contact = row instanceof ContactRow;
            // The target mailbox is the mailbox property, else the external id of the user who
            // owns the row's point. getOrDefault evaluates that lookup even when the property is
            // set.
            String kind = message ? "messages" : contact ? "contacts" : "events", mailbox = "users/" + properties.getOrDefault("mailbox",
                    HandlerUtil.byId(sf.getDaoFactory().getUserDao(), HandlerUtil.getPoint(sf, row).getUserId()).get(0).getExternalId()) + "/";
            BaseResponse item = HandlerUtil.readItem(sf, row, MessageRow.HAS_ATTACHMENTS);
            // Clears the stored Graph id so the create request carries none.
            item.setId(null);
            // Messages are created in the folder property, else in their stored folder; the
            // MessageRow cast runs only in the message branch.
            String newId = (message ? gates.getMessageGate() : contact ? gates.getContactGate() : gates.getCalendarGate())
                    .create(Office365Util.createCriteriaV1(mailbox + (message ? "mailFolders/" + properties.getOrDefault("folder",
                            ((MessageRow) row).getFolderId()) + "/" : "") + kind).setBody(item, BodyFormat.OBJECT)).getId();
            // A contact gets each attachment's bytes as its photo; other items get the attachment
            // object posted to their attachments.
            for (Attachment a : HandlerUtil.attachments(sf, row)) {
                GateCriteria add = Office365Util.createCriteriaV1(mailbox + kind + "/" + newId + (contact ? "/photo/$value" : "/attachments"))
                        .setBody(contact ? a.getContentBytes() : a, BodyFormat.OBJECT);
                if (contact) {
                    gates.getContactGate().createPhoto(add);
                } else {
                    gates.getAttachmentGate().create(add);
                }
            }
            ids.add(newId);
        }
        return ids;
    }
}
