/*
 * Fetches OAuth2 access tokens from a tenant-specific token endpoint, checks the permissions they
 * carry and reuses them until their computed deadline. clientCredentials builds the endpoint from
 * a configured template and the form with getProperties, then looks both up in the static
 * CACHED_TOKEN map shared by every instance. Only on a miss, expiry or forced refresh does it post
 * the form, adding a certificate-signed assertion from createSignedJwt when a certificate is
 * present. authorizationToken and hasPermission both go through it, and getRoles reads the
 * permission list out of a token. Error responses become a CommonException whose id is chosen from
 * the error code and description.
 */
package com.company.office365.outlook.gate.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Obtains OAuth2 tokens for Microsoft Graph and keeps them in a process-wide cache keyed by the
 * token URL and the request form.
 */
public class MSGraphOAuth2GateImpl implements OAuth2Gate<TokenInfo> {

    /**
     * The error returned when consent is not granted for this client
     */
    private static final String ERROR_INVALID_CLIENT_GRANT = "invalid_grant";
    /**
     * Matched as a substring of the error description, and only together with the invalid_grant
     * error, to give the insufficient-permissions error id.
     */
    private static final String ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";

    /**
     * The error returned for an invalid client, e.g. when the client secret has expired.
     */
    private static final String ERROR_INVALID_CLIENT_SECRET = "invalid_client";

    /**
     * Compared against the numeric error code list and, prefixed with AADSTS, against the
     * description text; either match under invalid_client sets the expired-client-secret error id.
     */
    private static final long E_CODE_SECRET_KEY_EXPIRED = 7000222L;

    /**
     * Property prefix for this session, used to read the login URI, scope and resource settings as
     * "<prefix>.oauth.*".
     */
    private final String prefix;

    private final SessionFactory<?, ?> sessionFactory;

    /**
     * Static, so every instance and session shares one cache. Entries are replaced only when a
     * later call finds them expired or forces a refresh.
     */
    private static final ConcurrentMap<Long, TokenInfo> CACHED_TOKEN = new ConcurrentHashMap<>();

    public MSGraphOAuth2GateImpl(SessionFactory<?, ?> sessionFactory) {
        this.prefix = SessionUtil.getPropertyPrefix(sessionFactory);
        this.sessionFactory = sessionFactory;
    }

    @Override
    public boolean hasPermission(String... permissions) {
        // Uses a client-credentials token with no resource override, cached or new, and is true if
        // it carries at least one of the given permissions.
        return hasPermissions(get(null, GrantType.CLIENT_CREDENTIALS).getAccessToken(), permissions);
    }

    /**
     * Any-match: returns true as soon as one requested permission is among the token's roles, so
     * roles [A, B] with requested (C, B) gives true. With no match, both lists are logged and
     * false is returned; an empty permissions argument therefore always gives false.
     */
    @Override
    public boolean hasPermissions(String token, String... permissions) {
        List<String> roles = getRoles(token);
        for (String permission : permissions) {
            if (roles.contains(permission)) {
                return true;
            }
        }
        sessionFactory.info("Permissions \"{}\", required \"{}\"", roles, permissions);
        return false;
    }

    /**
     * The roles array claim is used when present and not null. Otherwise the scp claim is split on
     * single spaces, so "Mail.Read User.Read" gives two entries. A token with neither claim yields
     * an empty list.
     */
    private List<String> getRoles(String token) {
        DecodedJWT decode = JWT.decode(SessionUtil.getJwtOnly(token));
        Claim claim = decode.getClaim("roles");
        if (!claim.isNull() && !claim.isMissing()) {
            return claim.asList(String.class);
        }

        claim = decode.getClaim("scp");
        if (!claim.isNull() && !claim.isMissing()) {
            return Stream.of(claim.asString().split(" ")).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * @param force       true - if need to forcibly re-obtain authorization token
     * @param resource    may be null
     * @param grantType   the type of grant to perform; null defaults to {@link GrantType#CLIENT_CREDENTIALS}
     * @return {@link TokenInfo} contains OAuth2 token
     */
    @Override
    public TokenInfo clientCredentials(boolean force, String resource, GrantType grantType) {
        // A null grant type becomes client credentials, so both the form and the cache key use
        // that grant.
        if (Objects.isNull(grantType)) {
            grantType = GrantType.CLIENT_CREDENTIALS;
        }
        String uri = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.login.uri", prefix));

        // The template must hold a %s for the tenant id; for example "host/%s/token" with tenant
        // "abc" becomes "host/abc/token" at the format below.
        if (!uri.contains("%s")) {
            throw CommonException.build("Incorrect auth URI. The URL must contain the '%s' pattern to replace the tenant identifier.");
        }

        String url = String.format(uri, SessionUtil.getTenantId(sessionFactory));
        MultiValueMap<String, String> props = getProperties(resource, grantType, sessionFactory, prefix);

        // The key is derived from the URL plus the form's toString, which includes client id,
        // grant, scope and any secret or password, so other credentials or tenants give different
        // key input. The client assertion is added only afterwards, so its fresh id and times
        // never change the key.
        long hash = StringUtils.convertToLong(url + props);
        TokenInfo tokenInfo = CACHED_TOKEN.get(hash);
        // Once cached, expiresIn holds an absolute millisecond deadline (set below), which is why
        // it is compared with the current time. force discards the cached token regardless of age,
        // while an unexpired hit skips the request entirely.
        if (force || Objects.nonNull(tokenInfo) && DatetimeUtils.nowMillis() > tokenInfo.getExpiresIn()) {
            String refreshTokenMessage = "Token expired for \"{}\" => \"{}\"";
            if (force) {
                refreshTokenMessage = "Force token refresh for \"{}\" => \"{}\"";
            }
            sessionFactory.info(refreshTokenMessage, resource, grantType);
            tokenInfo = null;
        }

        // The error branch throws before the put, so failed responses are never cached and the
        // next call asks again.
        if (Objects.isNull(tokenInfo)) {
            sessionFactory.info("OAuth2 URL: {}", url);
            sessionFactory.info("Obtain token for \"{}\" => \"{}\"", resource, grantType);

            // With a non-empty client certificate the form also carries a JWT bearer assertion,
            // sent alongside the secret or alone when the secret was empty and left out.
            if (SessionUtil.getClientCertificate(sessionFactory).length > 0) {
                props.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                props.add("client_assertion", createSignedJwt(url, sessionFactory));
            }

            // Every key is added only once, so flattening to a single-value map loses nothing; the
            // pairs become the form-encoded POST body.
            List<BasicNameValuePair> body = props.toSingleValueMap().entrySet().stream().map(n -> new BasicNameValuePair(n.getKey(), n.getValue())).collect(Collectors.toList());
            // The token call runs on a separate session factory holding only the request and the
            // caller's logger, and the criteria mark it as an OAuth request.
            SessionFactory<?, ?> sf = new SessionFactory<>(sessionFactory.getRequest(), null);
            sf.setLogger(sessionFactory.getLogger());

            GateCriteria criteria = GateCriteria.build(url)
                    .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                    .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                    .setDescription("Office365OAuth2Token")
                    .setHttpMethod(HttpMethod.POST)
                    .setBody(body, BodyFormat.FORM)
                    .setGrantType(grantType)
                    .setSessionFactory(sf)
                    .setOAuthRequest(true);

            tokenInfo = RestUtil.result(criteria, TokenInfo.class).getBody();

            // The token endpoint returned an error
            if (StringUtils.notEmpty(tokenInfo.getError())) {
                // The error is logged first; the throw below always follows, with OAUTH2 as its
                // code and the error description as its message.
                sessionFactory.error(tokenInfo.getError(), CommonException.build("Obtain token error \"%s - %s\"", tokenInfo.getError(), tokenInfo.getErrorDescription()));

                CommonException.Builder builder = CommonException.newBuilder();
                if (ERROR_INVALID_CLIENT_SECRET.equals(tokenInfo.getError())) {
                    List<Long> errorCodes = tokenInfo.getErrorCodes();
                    // Both checks tolerate a null code list or description, and either one alone
                    // is enough for the expired-secret id.
                    boolean expiredByCode = Objects.nonNull(errorCodes) && errorCodes.contains(E_CODE_SECRET_KEY_EXPIRED);
                    String errorDescription = tokenInfo.getErrorDescription();
                    boolean expiredByDescription = Objects.nonNull(errorDescription) && errorDescription.contains("AADSTS" + E_CODE_SECRET_KEY_EXPIRED);
                    if (expiredByCode || expiredByDescription) {
                        builder.setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode());
                    }
                }

                // An invalid_grant whose description contains the consent code sets the
                // insufficient-permissions id; with neither match, setId is never called on the
                // builder.
                if (tokenInfo.getError().equals(ERROR_INVALID_CLIENT_GRANT)
                        && tokenInfo.getErrorDescription().contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
                    builder.setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode());
                }

                throw builder
                        .setCode(ExceptionCode.OAUTH2)
                        .setMessage(tokenInfo.getErrorDescription())
                        .build();

            } else {
                // Roles are decoded here only so they can be logged with the received token.
                List<String> roles = getRoles(tokenInfo.getAccessToken());

                sessionFactory.info("Token received for \"{}\" => \"{}\", permissions \"{}\"", resource, grantType, roles);

                // Replaces the relative lifetime with an absolute deadline: an extended lifetime
                // of 3600 becomes now plus 3600 × MILLIS_IN_SECOND. This is the value the expiry
                // check above compares.
                tokenInfo.setExpiresIn(tokenInfo.getExtExpiresIn() * Constants.MILLIS_IN_SECOND + DatetimeUtils.nowMillis());
                // Concurrent misses for the same key each fetch their own token, and the later put
                // replaces the earlier one.
                CACHED_TOKEN.put(hash, tokenInfo);
            }
        }
        return tokenInfo;
    }

    /**
     * Builds the token request form, which with the token URL keys the cache. The secret is added only
     * when non-empty, and username/password only for PASSWORD grants.
     */
    public static MultiValueMap<String, String> getProperties(String resource, GrantType grantType, SessionFactory<?, ?> sessionFactory, String prefix) {
        // LinkedMultiValueMap keeps insertion order, so the form, and the cache key built from its
        // text, is the same for the same inputs.
        MultiValueMap<String, String> props = new LinkedMultiValueMap<>();
        props.add("client_id", SessionUtil.getClientId(sessionFactory));
        props.add("grant_type", grantType.getKey());
        // The configured scope acts as a template. A non-empty resource replaces every occurrence
        // of the configured resource value in it, so scope "R/.default" with resource property "R"
        // and resource "X" gives "X/.default". A null or empty resource keeps the scope unchanged.
        String scope = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.scope", prefix));
        if (StringUtils.notEmpty(resource)) {
            scope = scope.replace(ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.resource", prefix)), resource);
        }
        props.add("scope", scope);
        if (StringUtils.notEmpty(SessionUtil.getClientSecret(sessionFactory))) {
            props.add("client_secret", SessionUtil.getClientSecret(sessionFactory));
        }
        if (Objects.equals(GrantType.PASSWORD, grantType)) {
            props.add("username", SessionUtil.getUsername(sessionFactory));
            props.add("password", SessionUtil.getPassword(sessionFactory));
        }
        return props;
    }

    /**
     * Builds the client assertion signed with the certificate's private key. The PKCS12 bytes are
     * opened with the session's certificate password, and only the first alias supplies the key,
     * certificate and chain.
     */
    private String createSignedJwt(String url, SessionFactory<?, ?> sessionFactory) {
        String password = SessionUtil.getClientCertificatePassword(sessionFactory);

        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(new ByteArrayInputStream(SessionUtil.getClientCertificate(sessionFactory)), password.toCharArray());
            String alias = keystore.aliases().nextElement();

            PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            X509Certificate publicKeyCertificate = (X509Certificate) keystore.getCertificate(alias);
            List<String> certs = new ArrayList<>();
            // x5c lists every certificate of the chain as standard Base64 of its DER encoding.
            Certificate[] certificates = keystore.getCertificateChain(alias);
            for (Certificate certificate : certificates) {
                certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }

            // Only the private key is passed, which is all that signing needs.
            Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) privateKey);

            // x5t is the Base64 of the SHA-1 digest of the alias certificate's DER encoding.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(publicKeyCertificate.getEncoded());

            // Issuer and subject are both the client id and the audience is the token URL. The
            // assertion is valid from now for MILLIS_IN_HOUR and has a random id, so each call
            // yields a different assertion.
            return JWT.create()
                    .withHeader(Collections.singletonMap("x5c", certs))
                    .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))
                    .withIssuer(SessionUtil.getClientId(sessionFactory))
                    .withSubject(SessionUtil.getClientId(sessionFactory))
                    .withAudience(url)
                    .withJWTId(StringUtils.uuid())
                    .withNotBefore(new Date(DatetimeUtils.nowMillis()))
                    .withExpiresAt(new Date(DatetimeUtils.nowMillis() + Constants.MILLIS_IN_HOUR))
                    .sign(algorithm);

        } catch (Exception ex) {
            // Any keystore, key or signing failure, including a wrong password, surfaces as a
            // CommonException wrapping the cause.
            throw CommonException.build(ex);
        }
    }

    @Override
    public String authorizationToken(boolean force, String resource, GrantType grantType) {
        TokenInfo tokenInfo = clientCredentials(force, resource, grantType);
        // Token type and access token are joined by one space, so type "Bearer" and token "abc"
        // give "Bearer abc"; errors from clientCredentials propagate unchanged.
        return String.join(" ", tokenInfo.getTokenType(), tokenInfo.getAccessToken());
    }

}
