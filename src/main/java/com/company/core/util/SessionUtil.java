/*
 * Static accessors that read one session's credentials from its request's properties map, each
 * under a fixed key. Most return the raw string. The certificate password and the certificate turn
 * an absent value into an empty string or an empty byte array.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;

import java.util.Base64;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/** Reads a session's credentials from its request properties. */
public final class SessionUtil {

    /**
     * Returns the same constant whatever session is passed.
     */
    public static String getPropertyPrefix(SessionFactory<?, ?> sf) { return "office365"; }
    /**
     * Strips a leading "Bearer " only when it is present; any other input comes back unchanged.
     */
    public static String getJwtOnly(String token) { return StringUtils.removeStart(token, "Bearer "); }
    public static String getTenantId(SessionFactory<?, ?> sf) { return property(sf, "tenantId"); }
    public static String getClientId(SessionFactory<?, ?> sf) { return property(sf, "clientId"); }
    public static String getClientSecret(SessionFactory<?, ?> sf) { return property(sf, "clientSecret"); }
    public static String getUsername(SessionFactory<?, ?> sf) { return property(sf, "username"); }
    public static String getPassword(SessionFactory<?, ?> sf) { return property(sf, "password"); }

    public static String getClientCertificatePassword(SessionFactory<?, ?> sf) { return Objects.toString(property(sf, "clientCertificatePassword"), ""); }

    public static byte[] getClientCertificate(SessionFactory<?, ?> sf) {
        String value = property(sf, "clientCertificate");
        // The MIME decoder skips line breaks inside the Base64 text; an absent value gives an
        // empty array, not null.
        return Objects.isNull(value) ? new byte[0] : Base64.getMimeDecoder().decode(value);
    }

    private static String property(SessionFactory<?, ?> sf, String name) { return sf.getRequest().getProperties().get(name); }
}
