/*
 * Builds Graph v1.0 request criteria from the office365.graph.uri property and a relative path.
 */
package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;

/** Graph v1.0 criteria helpers. */
public final class Office365Util {

    public static GateCriteria createCriteriaV1(String path) {
        return GateCriteria.build(ApplicationContextProvider.getRequiredProperty("office365.graph.uri") + "/v1.0/" + path);
    }

    /**
     * Prefixes a path with a slash.
     */
    public static String getPathValue(String path) { return "/" + path; }
}
