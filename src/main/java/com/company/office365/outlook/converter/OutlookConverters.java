/*
 * Spring converters that turn Graph items into DAO rows by way of a generic JSON map. Each
 * converter builds a fresh row and calls fill with the item plus name/value pairs for fields that
 * sit deeper in the item. fill then copies each column but the first from the map key that
 * property derives from the column name.
 */
package com.company.office365.outlook.converter;

import com.company.core.ApplicationContextProvider;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.dao.model.Row;
import com.company.product.util.StringUtils;

import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/** Graph items to rows: each column but ID takes the JSON property {@link #property} names. */
public class OutlookConverters {

    /**
     * EXTERNAL_ID maps to "id". Any other name is lowercased, and each underscore with the letter
     * after it becomes that letter in upper case, so LAST_MODIFIED_DATE_TIME gives
     * lastModifiedDateTime.
     */
    public static String property(String column) {
        return "EXTERNAL_ID".equals(column) ? "id"
                : Pattern.compile("_(.)").matcher(column.toLowerCase()).replaceAll(m -> m.group(1).toUpperCase());
    }

    @SuppressWarnings("unchecked")
    public static <R extends Row> R fill(R row, Object item, Object... extra) {
        Map<String, Object> json = ApplicationContextProvider.getObjectMapper().convertValue(item, Map.class);
        // The checksum is taken over the item's map before the extra pairs go in, so the extras
        // never change it.
        json.put("checksum", StringUtils.convertToLong(json.toString()));
        // Extras are read as key, value pairs; an odd count throws when the last value is read.
        for (int i = 0; i < extra.length; i += 2) {
            json.put((String) extra[i], extra[i + 1]);
        }
        // Starting at 1 leaves column 0 (ID) unset; a column with no matching key is set to null.
        for (int i = 1; i < row.getColumns().length; i++) {
            row.setColumnValue(i, json.get(property(row.getColumns()[i])));
        }
        return row;
    }

    @Component
    public static class MessageRowConverter implements Converter<Message, MessageRow> {

        @Override
        public MessageRow convert(Message m) {
            // SIZE comes from the first single-value extended property with that id, or null if
            // none matches.
            return fill(new MessageRow(), m, "size", m.getSingleValueExtendedProperties().stream()
                    .filter(p -> "Integer 0x0E08".equals(p.getId())).map(p -> p.getValue()).findFirst().orElse(null));
        }
    }

    @Component
    public static class RecipientRowConverter implements Converter<Contact, RecipientRow> {

        @Override
        public RecipientRow convert(Contact c) {
            return fill(new RecipientRow(), c.getEmailAddress());
        }
    }

    @Component
    public static class ContactRowConverter implements Converter<Contact, ContactRow> {

        @Override
        public ContactRow convert(Contact c) {
            // Only the contact's first address is kept; an empty list leaves EMAIL_ADDRESS null.
            return fill(new ContactRow(), c, "emailAddress", c.getEmailAddresses().stream().map(a -> a.getAddress()).findFirst().orElse(null));
        }
    }

    @Component
    public static class CalendarRowConverter implements Converter<Calendar, CalendarRow> {

        @Override
        public CalendarRow convert(Calendar e) {
            // These extras replace the nested start, end, location and organizer objects in the
            // map with flat strings. Each of those nested objects must be non-null or the call
            // throws NullPointerException.
            return fill(new CalendarRow(), e, "start", e.getStart().getDateTime(), "end", e.getEnd().getDateTime(),
                    "startTimeZone", e.getStart().getTimeZone(), "endTimeZone", e.getEnd().getTimeZone(),
                    "location", e.getLocation().getDisplayName(), "organizer", e.getOrganizer().getEmailAddress().getAddress());
        }
    }
}
