package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.exception.CommonException;

import java.util.Collections;
import java.util.List;

/** OPEN: the backup points of a mailbox, newest first. */
public class OpenHandler implements Handler<List<PointRow>, OutlookSessionFactory<?, ?>> {

    @Override
    public List<PointRow> handle(OutlookSessionFactory<?, ?> sf) {
        String mailbox = sf.getRequest().getProperties().get("mailbox");
        List<UserRow> users = sf.getDaoFactory().getUserDao().getRows(new UserRow().setExternalId(mailbox));
        if (users.isEmpty()) {
            throw CommonException.build("Mailbox %s has no backup", mailbox);
        }
        List<PointRow> points = sf.getDaoFactory().getPointDao().getRows(new PointRow().setUserId(users.get(0).getId()));
        Collections.reverse(points);
        return points;
    }
}
