/*
 * Exports each item named in the comma-separated itemIds. Its reconstructed Graph JSON goes to
 * target/<id>.json, and every attachment, or a contact's photo, goes to target/<id>/<name>. The
 * written paths are returned in write order.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.product.dao.model.Row;
import com.company.product.util.ByteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DOWNLOAD: writes each item as Graph gave it to target/id.json, its attachments or photo into target/id/. */
public class ExportObjectHandler implements Handler<List<String>, OutlookSessionFactory<?, ?>> {

    @Override
    public List<String> handle(OutlookSessionFactory<?, ?> sf) {
        List<String> paths = new ArrayList<>();
        String target = HandlerUtil.prop(sf, "target");
        // An id that no item table holds stops the export with an error; files already written
        // stay on disk.
        for (String id : HandlerUtil.prop(sf, "itemIds").split(",")) {
            Row item = HandlerUtil.getItem(sf, id);
            paths.add(HandlerUtil.write(new File(target, id + ".json"),
                    ByteUtils.bytes(HandlerUtil.readItem(sf, item, MessageRow.EXTERNAL_ID))));
            for (Attachment a : HandlerUtil.attachments(sf, item)) {
                // Two attachments with the same name write to one file, the later overwriting the
                // earlier, and the path is listed twice.
                paths.add(HandlerUtil.write(new File(new File(target, id), a.getName()), a.getContentBytes()));
            }
        }
        return paths;
    }
}
