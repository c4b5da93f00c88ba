/*
 * A token endpoint's JSON reply. The shared mapper binds fields directly: @JsonProperty maps the
 * snake_case keys, error matches its own name, and unknown keys are ignored.
 */
package com.company.core.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The answer of an OAuth2 token endpoint. */
public class TokenInfo {

    @JsonProperty("access_token") private String accessToken;
    @JsonProperty("token_type") private String tokenType;
    /**
     * Lifetime in seconds as OAuth2 defines it. It is 0 when the key is absent, and setExpiresIn
     * lets callers overwrite it.
     */
    @JsonProperty("expires_in") private long expiresIn;
    @JsonProperty("ext_expires_in") private long extExpiresIn;
    private String error;
    @JsonProperty("error_description") private String errorDescription;
    @JsonProperty("error_codes") private List<Long> errorCodes;

    public String getAccessToken() { return accessToken; }
    public String getTokenType() { return tokenType; }
    public long getExpiresIn() { return expiresIn; }
    public void setExpiresIn(long value) { expiresIn = value; }
    public long getExtExpiresIn() { return extExpiresIn; }
    public String getError() { return error; }
    public String getErrorDescription() { return errorDescription; }
    public List<Long> getErrorCodes() { return errorCodes; }
}
