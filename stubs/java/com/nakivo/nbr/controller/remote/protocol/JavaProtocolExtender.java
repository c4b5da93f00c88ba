package com.nakivo.nbr.controller.remote.protocol;

/** Stand-in for the controller's protocol: the entry types. */
public final class JavaProtocolExtender {

    public enum EntryType { USER_MAILBOX, OTHER_MAILBOX }
}
