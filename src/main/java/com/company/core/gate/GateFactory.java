/*
 * Holds a session-factory back-reference and the OAuth2 gate of a session; both are null until
 * set.
 */
package com.company.core.gate;

/** Holds the gates of a session. */
public class GateFactory<S, T> {

    private S sessionFactory;
    private OAuth2Gate<T> oAuth2Gate;

    public S getSessionFactory() { return sessionFactory; }
    public void setSessionFactory(S value) { sessionFactory = value; }
    public OAuth2Gate<T> getOAuth2Gate() { return oAuth2Gate; }
    public void setOAuth2Gate(OAuth2Gate<T> value) { oAuth2Gate = value; }
}
