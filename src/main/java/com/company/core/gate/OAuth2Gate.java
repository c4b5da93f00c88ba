/*
 * Contract for getting OAuth2 credentials of type T and access tokens for a resource and grant
 * type, with a force flag, and for checking permissions.
 */
package com.company.core.gate;

import com.company.core.data.GrantType;

/** Obtains OAuth2 tokens and checks their permissions. */
public interface OAuth2Gate<T> {

    boolean hasPermission(String... permissions);
    boolean hasPermissions(String token, String... permissions);
    T clientCredentials(boolean force, String resource, GrantType grantType);
    String authorizationToken(boolean force, String resource, GrantType grantType);
    /**
     * Same as clientCredentials with force false.
     */
    default T get(String resource, GrantType grantType) { return clientCredentials(false, resource, grantType); }
}
