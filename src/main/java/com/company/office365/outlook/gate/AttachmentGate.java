/*
 * Gate for attachment items, with the path segment used for attachment requests.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Attachment;

public interface AttachmentGate extends Office365Gate<Attachment> {

    String ATTACHMENTS_PATH = "attachments";

}
