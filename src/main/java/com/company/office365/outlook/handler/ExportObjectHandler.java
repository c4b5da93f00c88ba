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
import java.util.Map;

/**
 * DOWNLOAD: writes each item as Graph gave it to {@code <target>/<id>.json} and its attachments, or a contact's photo,
 * under {@code <target>/<id>/}; returns the paths written.
 */
public class ExportObjectHandler implements Handler<List<String>, OutlookSessionFactory<?, ?>> {

    @Override
    public List<String> handle(OutlookSessionFactory<?, ?> sf) {
        Map<String, String> properties = sf.getRequest().getProperties();
        List<String> paths = new ArrayList<>();
        for (String id : properties.get("itemIds").split(",")) {
            Row item = HandlerUtil.getItem(sf, id);
            File file = new File(properties.get("target"), id + ".json");
            HandlerUtil.write(file, ByteUtils.bytes(HandlerUtil.readItem(sf, item, MessageRow.EXTERNAL_ID)));
            paths.add(file.getPath());
            for (Attachment attachment : HandlerUtil.attachments(sf, item)) {
                file = new File(new File(properties.get("target"), id), attachment.getName());
                HandlerUtil.write(file, attachment.getContentBytes());
                paths.add(file.getPath());
            }
        }
        return paths;
    }
}
