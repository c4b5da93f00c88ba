/*
 * Removes one mailbox's whole backup. It clears every item table in turn, then the point rows, the
 * user row and the user's blob folder, and returns the ids of the deleted points. Item tables with
 * a POINT_ID column are deleted by point id, and the ids they held become the filter for the child
 * tables that follow.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;
import com.company.product.util.RowUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.FileSystemUtils;

/** DELETE_BACKUP: deletes a mailbox's points with their rows and blobs, and its UserRow. */
public class DeleteBackupV2Handler<SF extends OutlookSessionFactory<?, ?>> implements Handler<List<String>, SF> {

    @Override
    public List<String> handle(SF sf) {
        OutlookDaoFactory daos = sf.getDaoFactory();
        UserRow user = HandlerUtil.user(sf, "Mailbox %s not found");
        PointRow filter = new PointRow().setUserId(user.getId());
        // parents starts as the point ids, so a first table without POINT_ID would be filtered by
        // them.
        List<String> points = ids(daos.getPointDao(), filter), parents = points;
        // each item table (with POINT_ID) comes before its child tables
        for (Dao<?> dao : daos.getDaos()) {
            if (dao.getType() != PointRow.class && dao.getType() != UserRow.class) {
                parents = delete(dao, points, parents);
            }
        }
        daos.getPointDao().delete(filter);
        daos.getUserDao().delete(user);
        // Blobs live under blobs/<user id> in the repository; that folder is removed whichever
        // rows existed.
        FileSystemUtils.deleteRecursively(new File(daos.getFileDao().getRepository(), "blobs/" + user.getId()));
        return points;
    }

    /**
     * A table with POINT_ID returns its own row ids for the child tables after it. A table without
     * one is deleted by column 1 against parents, in chunks of 1000, and passes the same parents
     * on so sibling child tables share them. For example, 2500 parents go as 0-1000, 1000-2000 and
     * 2000-2500.
     */
    private static <R extends Row> List<String> delete(Dao<R> dao, List<String> points, List<String> parents) {
        R filter = RowUtils.newRow(dao.getType());
        int column = HandlerUtil.column(filter, "POINT_ID");
        if (column >= 0) {
            filter.setColumnValue(column, points);
            // Ids are read before the delete, because afterwards the rows are gone.
            List<String> ids = ids(dao, filter);
            dao.delete(filter);
            return ids;
        }
        // in parts: H2 takes at most 100000 parameters
        for (int i = 0; i < parents.size(); i += 1000) {
            filter.setColumnValue(1, parents.subList(i, Math.min(i + 1000, parents.size())));
            dao.delete(filter);
        }
        return parents;
    }

    private static <R extends Row> List<String> ids(Dao<R> dao, R filter) {
        return dao.getRows(filter).stream().map(Row::getId).collect(Collectors.toList());
    }
}
