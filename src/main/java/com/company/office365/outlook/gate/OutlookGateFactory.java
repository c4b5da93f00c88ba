/*
 * Per-session holder of the Outlook Graph gates and of the batch queues the gates use. Because it
 * is prototype-scoped, each lookup yields a new instance, and setSessionFactory fills it with
 * gates bound to that session; the gate getters return null until that call. getBatch fetches a
 * batch from the session's shared resources, keyed by item class.
 */
package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.gate.GateFactory;
import com.company.core.gate.model.TokenInfo;
import com.company.core.process.ProcessProps;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.impl.AttachmentGateImpl;
import com.company.office365.outlook.gate.impl.CalendarGateImpl;
import com.company.office365.outlook.gate.impl.ContactGateImpl;
import com.company.office365.outlook.gate.impl.FolderGateImpl;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.impl.MessageGateImpl;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.process.MsRestBatch;
import com.company.office365.util.Office365Util;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;

/** The Graph gates of one Outlook session. */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OutlookGateFactory extends GateFactory<OutlookSessionFactory<?, ?>, TokenInfo> {

    private MessageGate messageGate;
    private ContactGate contactGate;
    private CalendarGate calendarGate;
    private FolderGate folderGate;
    private AttachmentGate attachmentGate;

    /**
     * super runs first so the session is set before the gates are built; the OAuth2 gate is
     * attached last.
     */
    @Override
    public void setSessionFactory(OutlookSessionFactory<?, ?> sessionFactory) {
        super.setSessionFactory(sessionFactory);
        messageGate = new MessageGateImpl(sessionFactory);
        contactGate = new ContactGateImpl(sessionFactory);
        calendarGate = new CalendarGateImpl(sessionFactory);
        folderGate = new FolderGateImpl(sessionFactory);
        attachmentGate = new AttachmentGateImpl(sessionFactory);
        setOAuth2Gate(new MSGraphOAuth2GateImpl(sessionFactory));
    }

    public MessageGate getMessageGate() { return messageGate; }
    public ContactGate getContactGate() { return contactGate; }
    public CalendarGate getCalendarGate() { return calendarGate; }
    public FolderGate getFolderGate() { return folderGate; }
    public AttachmentGate getAttachmentGate() { return attachmentGate; }

    /**
     * The key pairs MsRestBatch with the item class, so each class has its own entry. The supplier
     * builds the batch on the criteria from createCriteriaV1("$batch"), with size and thread count
     * read from settings.
     */
    public <T extends BaseResponse> MsRestBatch<T> getBatch(Class<T> clazz) {
        return getSessionFactory().getResources().getResource(Pair.of(MsRestBatch.class, clazz),
                () -> new MsRestBatch<>(clazz, ParameterizedTypeReference.forType(clazz), getOAuth2Gate(),
                        LoggerFactory.getLogger(MsRestBatch.class), Office365Util.createCriteriaV1("$batch"),
                        new ProcessProps(setting("office365.batch.size"), setting("office365.batch.threads")), "outlook"));
    }

    /**
     * Reads a required property and parses it as an int; a non-numeric value throws
     * NumberFormatException.
     */
    private static int setting(String name) { return Integer.parseInt(ApplicationContextProvider.getRequiredProperty(name)); }
}
