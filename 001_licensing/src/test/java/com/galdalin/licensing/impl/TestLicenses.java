/*
 * Produces license keys in the form the verifier reads. A JSON payload is signed with SHA1withRSA,
 * placed behind its length with the signature after it, and the whole is base64 encoded. One RSA
 * pair made at class load serves every test, so publicKey and key always match each other.
 */
package com.galdalin.licensing.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

/** Test helper: a key pair made for the tests and license keys signed with it. */
public final class TestLicenses
{
    /**
     * Created once when the class loads; a failure here surfaces as an initializer error in the
     * first test that touches the class.
     */
    private static final KeyPair PAIR = newPair();

    private TestLicenses() {}

    private static KeyPair newPair()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String publicKey()
    {
        return Base64.getEncoder().encodeToString(PAIR.getPublic().getEncoded());
    }

    /**
     * Values are spliced in without escaping, so they must hold no quotes or backslashes;
     * LocalDate prints as yyyy-MM-dd. Id and version are fixed values that the tests assert.
     */
    public static String payload(String serverId, String appKey, LocalDate start, LocalDate end)
    {
        return "{\"id\":\"L-1\",\"version\":2,\"serverId\":\"" + serverId + "\",\"appKey\":\"" + appKey
                + "\",\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\"}";
    }

    public static String key(String serverId, String appKey, LocalDate start, LocalDate end)
    {
        return sign(payload(serverId, appKey, start, end), PAIR.getPrivate());
    }

    public static String sign(String json, PrivateKey privateKey)
    {
        try
        {
            byte[] content = json.getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(content);
            byte[] signed = signature.sign();
            // Layout is a 4-byte big-endian payload length, the UTF-8 payload, then the signature;
            // a 120-byte payload with a 2048-bit key's 256-byte signature gives 380 bytes before
            // base64.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(4 + content.length + signed.length).putInt(content.length).put(content).put(signed).array());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String json)
    {
        return sign(json, PAIR.getPrivate());
    }
}
