/*
 * Creates and reads RS256-signed JWTs that carry a refresh token and its expiry in two custom
 * claims. By default they use SsoUtils.KEY_PAIR. createJwtToken writes both claims and signs the
 * token. verifySignature checks the signature, rejects an expiry in the past, and returns the
 * wrapped token. getExpClaim only decodes, so it reads the expiry without checking the signature.
 */
package com.vmware.srm.client.topology.impl.sso.external.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Objects;

public class JwtUtils {
    /**
     * Custom claims are used and the standard exp claim is never set, so the library verifier does
     * not enforce expiry; verifySignature checks it explicitly.
     */
    public static final String EXP_CLAIM = "dr_refresh_exp";
    public static final String REFRESH_TOKEN_CLAIM = "dr_refresh_token";

    public static String createJwtToken(String refreshToken, Date expDate) {
        return createJwtToken(refreshToken, expDate, SsoUtils.KEY_PAIR);
    }

    public static String createJwtToken(String refreshToken, Date expDate, KeyPair keyPair) {
        // Throws ClassCastException if the key pair is not RSA.
        Algorithm algorithm = Algorithm.RSA256(
                (RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());

        // The library stores Date claims as whole seconds since the epoch, so milliseconds of
        // expDate are lost.
        return JWT.create()
                .withClaim(EXP_CLAIM, expDate)
                .withClaim(REFRESH_TOKEN_CLAIM, refreshToken)
                .sign(algorithm);
    }

    /**
     * Throws the library's decode exception for a malformed token, and NullPointerException with
     * "Invalid refresh token" when the claim is missing.
     */
    public static Date getExpClaim(String jwtToken) {
        return Objects.requireNonNull(
                JWT.decode(jwtToken)
                        .getClaim(EXP_CLAIM).asDate(),
                "Invalid refresh token");

    }

    public static String verifySignature(String token) {
        return verifySignature(token, SsoUtils.KEY_PAIR);
    }

    public static String verifySignature(String token, KeyPair keyPair) {
        Algorithm algorithm = Algorithm.RSA256(
                (RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
        JWTVerifier verifier = JWT.require(algorithm).build();

        // Throws the library's verification exception on a bad signature or a malformed token.
        DecodedJWT jwt = verifier.verify(token);
        Date expDate = Objects.requireNonNull(
                jwt.getClaim(EXP_CLAIM).asDate(),
                "Invalid refresh token");

        // Example: an expiry one second in the past throws IllegalArgumentException("Expired
        // refresh token").
        if (expDate.before(new Date())) {
            throw new IllegalArgumentException("Expired refresh token");
        }

        return Objects.requireNonNull(
                jwt.getClaim(REFRESH_TOKEN_CLAIM).asString(),
                "Invalid refresh token");
    }
}
