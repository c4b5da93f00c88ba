/*
 * Each constant carries the OAuth2 grant_type string returned by getKey, for example
 * "client_credentials" for CLIENT_CREDENTIALS.
 */
package com.company.core.data;

/** OAuth2 grant types. */
public enum GrantType {

    CLIENT_CREDENTIALS("client_credentials"), PASSWORD("password");

    private final String key;

    GrantType(String key) { this.key = key; }
    public String getKey() { return key; }
}
