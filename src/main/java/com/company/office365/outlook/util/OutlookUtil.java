/*
 * Builds Graph query values for Outlook items and splits item bodies into fixed-size parts.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.gate.model.item.ItemBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Graph helpers for Outlook items. */
public final class OutlookUtil {

    /**
     * An OData $expand value that asks Graph to include one single-value extended property with
     * each item.
     */
    public static String getExpandItemSize() { return "singleValueExtendedProperties($filter=id eq 'Integer 0x0E08')"; }

    /**
     * The part size comes from the <prefix>.body.part.size property and must be a positive
     * integer. For example, ten characters with size 4 give parts of 4, 4 and 2 characters, and a
     * null body or null content gives an empty list.
     */
    public static List<String> splittingBody(SessionFactory<?, ?> sessionFactory, ItemBody body) {
        if (Objects.isNull(body) || Objects.isNull(body.getContent())) {
            return Collections.emptyList();
        }
        int size = Integer.parseInt(ApplicationContextProvider.getRequiredProperty(
                SessionUtil.getPropertyPrefix(sessionFactory) + ".body.part.size"));
        String content = body.getContent();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < content.length(); i += size) {
            parts.add(content.substring(i, Math.min(content.length(), i + size)));
        }
        return parts;
    }

    /**
     * The Prefer header value that caps how many items Graph returns per page.
     */
    public static String getPreferHeaders(int pageSize) { return "odata.maxpagesize=" + pageSize; }
}
