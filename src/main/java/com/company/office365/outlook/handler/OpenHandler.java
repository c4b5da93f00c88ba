/*
 * Lists a mailbox's points, and fails with "Mailbox %s has no backup" when no user row matches the
 * mailbox.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.Handler;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.Collections;
import java.util.List;

/** OPEN: the backup points of a mailbox, newest first. */
public class OpenHandler implements Handler<List<PointRow>, OutlookSessionFactory<?, ?>> {

    @Override
    public List<PointRow> handle(OutlookSessionFactory<?, ?> sf) {
        List<PointRow> points = sf.getDaoFactory().getPointDao()
                .getRows(new PointRow().setUserId(HandlerUtil.user(sf, "Mailbox %s has no backup").getId()));
        // Reverses the list the DAO returned, in place, to put the newest first.
        Collections.reverse(points);
        return points;
    }
}
