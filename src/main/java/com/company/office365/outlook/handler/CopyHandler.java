/*
 * Copies a point's chain into another repository. For each chain point the target lacks, it queues
 * the user row if missing, then the point, its folders, and its message, contact, calendar and
 * OneNote rows, and stores them under that point. Afterwards it installs a pipe provider that
 * copies source files to the same relative path under the target repository. Finally it runs the
 * four incremental blob passes for the requested point and returns it.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookBackupCopyUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** COPY: a point and the parents the target repository lacks, oldest first, with rows and blobs. */
public class CopyHandler extends AbstractCopyHandler<PointRow, OutlookSessionFactory<?, ?>> {

    @Override
    public PointRow handle(OutlookSessionFactory<?, ?> sf) {
        // The source is the session's own DAOs; the target is opened from the request's target
        // property.
        OutlookDaoFactory source = sf.getDaoFactory(), target = new OutlookDaoFactory(HandlerUtil.prop(sf, "target"));
        PointRow point = HandlerUtil.getPoint(sf, HandlerUtil.prop(sf, "pointId"));
        List<String> ids = source.getPointDao().getAllParentIds(point.getId());
        // get(0) assumes the point's user row exists in the source.
        UserRow user = HandlerUtil.byId(source.getUserDao(), point.getUserId()).get(0);
        BlockingQueue<CopyHolder> queue = new LinkedBlockingQueue<>();
        // The index runs from size-1 down to 0, so for a list [P3, P2, P1] the points are handled
        // P1, P2, P3. The same queue instance is reused for every point.
        for (int i = ids.size() - 1; i >= 0; i--) {
            PointRow copied = HandlerUtil.getPoint(sf, ids.get(i));
            // A point already in the target is skipped together with all its rows.
            if (target.getPointDao().getRows(copied).isEmpty()) {
                // Checked again for each copied point, so the user row is queued only while the
                // target still lacks it.
                if (target.getUserDao().getRows(user).isEmpty()) {
                    queue.add(new CopyHolder(user));
                }
                queue.add(new CopyHolder(copied));
                source.getFolderDao().getRows(new FolderRow().setPointId(copied.getId())).forEach(row -> queue.add(new CopyHolder(row)));
                OutlookBackupCopyUtil.processMessageRows(copied, sf, queue);
                OutlookBackupCopyUtil.processContactRows(copied, sf, queue);
                OutlookBackupCopyUtil.processCalendarRows(copied, sf, queue);
                OutlookBackupCopyUtil.processOneNoteRows(copied, sf, queue);
                store(queue, target::getDao, target.getFileDao(), copied);
            }
        }
        // Length of the source repository path, used to cut that prefix off each file path. For
        // example, source /data/src and file /data/src/blobs/u1/a give /blobs/u1/a under the
        // target repository.
        int from = source.getFileDao().getRepository().getPath().length();
        sf.setPipeProvider(file -> {
            File copy = new File(target.getFileDao().getRepository(), file.getPath().substring(from));
            // Missing source files are skipped and existing target files are left alone, so a
            // rerun does not copy a file twice.
            if (file.exists() && !copy.exists()) {
                copyFile(file, copy);
            }
        });
        OutlookBackupCopyUtil.processIncrementalMessageRowBlobs(point, sf);
        OutlookBackupCopyUtil.processIncrementalContactRowBlobs(point, sf);
        OutlookBackupCopyUtil.processIncrementalCalendarRowBlobs(point, sf);
        OutlookBackupCopyUtil.processIncrementalOneNoteRowBlobs(point, sf);
        return point;
    }
}
