/*
 * Builds, for one repository folder, the DAOs that every row class is stored through. All of them
 * share one H2 connection pool on a file database inside that folder, and a FileDao works on the
 * same folder. The constructor registers PointDao under PointRow and a generic Dao for each listed
 * row class. getDao and the typed getters look them up by class.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.FileDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The DAOs of one repository: an H2 database with a table per row class, and the blob files. */
@Component
public class OutlookDaoFactory {

    /**
     * Insertion order is kept, so getDaos yields the point DAO first and then the row classes in
     * the order the constructor lists them.
     */
    private final Map<Class<?>, Dao<?>> daos = new LinkedHashMap<>();
    private final FileDao fileDao;

    @Autowired
    public OutlookDaoFactory(@Value("${backend.repository}") String repository) {
        // Made absolute so that both the JDBC URL and the FileDao get a full path; mkdirs creates
        // missing parents, and its result is ignored.
        File folder = new File(repository).getAbsoluteFile();
        folder.mkdirs();
        fileDao = new FileDao(folder);
        // A repository of /data/repo gives jdbc:h2:file:/data/repo/outlook. This single pool is
        // handed to every DAO below.
        DataSource dataSource = JdbcConnectionPool.create("jdbc:h2:file:" + folder + "/outlook", "sa", "");
        daos.put(PointRow.class, new PointDao(dataSource));
        // A new row class has to be added to this list; getDao returns null for any class not
        // registered here.
        for (Class<? extends Row> type : Arrays.asList(UserRow.class, FolderRow.class, MessageRow.class, MailBodyRow.class,
                RecipientRow.class, MailAttachmentRow.class, ContactRow.class, CalendarRow.class, CalendarBodyRow.class,
                AttendeeRow.class, CalendarAttachmentRow.class, OneNoteRow.class, OneNoteResourceRow.class)) {
            daos.put(type, new Dao<>(dataSource, type));
        }
    }

    /**
     * The cast holds because each key is stored with a DAO built for that same class.
     */
    @SuppressWarnings("unchecked")
    public <R extends Row> Dao<R> getDao(Class<R> type) { return (Dao<R>) daos.get(type); }

    /**
     * Returns a live view of the map's values, in registration order.
     */
    public Collection<Dao<?>> getDaos() { return daos.values(); }
    public FileDao getFileDao() { return fileDao; }
    /**
     * PointRow is the only key mapped to a PointDao, so this cast matches the constructor.
     */
    public PointDao getPointDao() { return (PointDao) daos.get(PointRow.class); }
    public Dao<UserRow> getUserDao() { return getDao(UserRow.class); }
    public Dao<FolderRow> getFolderDao() { return getDao(FolderRow.class); }
    public Dao<MessageRow> getMessageDao() { return getDao(MessageRow.class); }
    public Dao<MailBodyRow> getMailBodyDao() { return getDao(MailBodyRow.class); }
    public Dao<RecipientRow> getRecipientDao() { return getDao(RecipientRow.class); }
    public Dao<MailAttachmentRow> getMailAttachmentDao() { return getDao(MailAttachmentRow.class); }
    public Dao<ContactRow> getContactDao() { return getDao(ContactRow.class); }
    public Dao<CalendarRow> getCalendarDao() { return getDao(CalendarRow.class); }
    public Dao<CalendarBodyRow> getCalendarBodyDao() { return getDao(CalendarBodyRow.class); }
    public Dao<AttendeeRow> getAttendeeDao() { return getDao(AttendeeRow.class); }
    public Dao<CalendarAttachmentRow> getCalendarAttachmentDao() { return getDao(CalendarAttachmentRow.class); }
    public Dao<OneNoteRow> getOneNoteDao() { return getDao(OneNoteRow.class); }
    public Dao<OneNoteResourceRow> getOneNoteResourceDao() { return getDao(OneNoteResourceRow.class); }
}
