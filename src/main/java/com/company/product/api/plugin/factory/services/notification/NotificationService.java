package com.company.product.api.plugin.factory.services.notification;

/** The warnings a job can report in its Status. */
public interface NotificationService {

    /** Warning ids and their texts. */
    enum ID {
        error276("The item could not be read"), error285("The item was not found"), error291("Requests were throttled by Microsoft Graph");

        private final String message;

        ID(String message) { this.message = message; }
        public String getMessage() { return message; }
    }
}
