/*
 * Lists one level of a point's tree, matching the point's folders on parent id against folderId.
 * Without a folderId, the top-level folders come back with the chain's live contacts and events.
 * With one, the folder's child folders come back with its live messages.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** LIST: a point's top folders, live contacts and events, or a folder's child folders and live messages. */
public class ListHandler implements Handler<Map<String, Object>, OutlookSessionFactory<?, ?>> {

    @Override
    public Map<String, Object> handle(OutlookSessionFactory<?, ?> sf) {
        String pointId = HandlerUtil.prop(sf, "pointId"), folderId = HandlerUtil.prop(sf, "folderId");
        OutlookDaoFactory daos = sf.getDaoFactory();
        Map<String, Object> result = new LinkedHashMap<>();
        // Folders are read for this point only, while items come from the whole chain through
        // HandlerUtil.live.
        result.put("folders", daos.getFolderDao().getRows(new FolderRow().setPointId(pointId)).stream()
                .filter(folder -> Objects.equals(folder.getParentId(), folderId)).collect(Collectors.toList()));
        // A null folderId selects the root view with contacts and events instead of messages.
        if (Objects.isNull(folderId)) {
            result.put("contacts", HandlerUtil.live(sf, daos.getContactDao(), new ContactRow(), pointId));
            result.put("events", HandlerUtil.live(sf, daos.getCalendarDao(), new CalendarRow(), pointId));
        } else {
            result.put("messages", HandlerUtil.live(sf, daos.getMessageDao(), new MessageRow().setFolderId(folderId), pointId));
        }
        return result;
    }
}
