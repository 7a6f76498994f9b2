/*
 * Checks a signed license blob and returns its parsed payload. verifyLicense decodes Base64 and
 * splits the bytes into a length-prefixed JSON content part and a trailing signature. It then
 * checks the signature over the content with an RSA public key from readPublicKey, and only after
 * that hands the content to LicensePayloadParser.
 */
package com.galdalin.licensing.impl;

import com.galdalin.licensing.TrialLicenseData;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LicenseVerifier
{

    private final File publicKeyFile;
    private final String publicKey;

    /**
     * Each constructor sets exactly one key source, and readPublicKey prefers the file when it is
     * set.
     */
    public LicenseVerifier(final File publicKeyFile)
    {
        this.publicKey = null;
        this.publicKeyFile = publicKeyFile;
    }

    public LicenseVerifier(final String publicKey)
    {
        this.publicKey = publicKey;
        this.publicKeyFile = null;
    }

    public TrialLicenseData verifyLicense(final String license) throws Exception
    {
        String normalized = license.replaceAll("\\s+", "");
        byte[] decoded = Base64.getDecoder().decode(normalized);
        ByteBuffer dataBuffer = ByteBuffer.wrap(decoded);
        if (dataBuffer.remaining() < 4)
        {
            throw new LicenseVerificationException("License is malformed!");
        }
        // The layout is a 4-byte big-endian content length, then the content, then the signature,
        // which takes all remaining bytes. With 300 decoded bytes and a prefix of 40, the content
        // is 40 bytes and the signature is the remaining 256.
        int contentSize = dataBuffer.getInt();
        if (contentSize <= 0 || contentSize > dataBuffer.remaining())
        {
            throw new LicenseVerificationException("License is malformed!");
        }
        byte[] contentBytes = new byte[contentSize];
        dataBuffer.get(contentBytes, 0, contentBytes.length);
        byte[] signatureBytes = new byte[dataBuffer.remaining()];
        dataBuffer.get(signatureBytes, 0, signatureBytes.length);
        // The key is read and decoded again on every call.
        PublicKey pubKey = readPublicKey();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(pubKey);
        signature.update(contentBytes);
        if (!signature.verify(signatureBytes))
        {
            throw new LicenseVerificationException("License is invalid - signature is incorrect!");
        }
        String json = new String(contentBytes, StandardCharsets.UTF_8);
        return LicensePayloadParser.parse(json);
    }

    /**
     * Text read from the file has its PEM header and footer lines removed, while a key given as a
     * string is expected to be bare Base64. In both cases whitespace is stripped and the bytes are
     * read as an X.509 encoded RSA public key.
     */
    private PublicKey readPublicKey() throws Exception
    {
        String keyContent = publicKey;

        if (publicKeyFile != null)
        {
            byte[] bytes = Files.readAllBytes(publicKeyFile.toPath());
            keyContent = new String(bytes, StandardCharsets.UTF_8);
            keyContent = keyContent.replace("-----BEGIN PUBLIC KEY-----\n", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "");
        }
        keyContent = keyContent.replaceAll("\\s+", "");
        byte[] publicKeyBytes = Base64.getDecoder().decode(keyContent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
    }
}
