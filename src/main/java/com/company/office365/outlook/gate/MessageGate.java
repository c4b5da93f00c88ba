/*
 * Gate for messages, with the messages and delta path segments.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Message;

public interface MessageGate extends Office365Gate<Message> {

    String MESSAGES_PATH = "messages";
    String DELTA_PATH = "delta";

}
