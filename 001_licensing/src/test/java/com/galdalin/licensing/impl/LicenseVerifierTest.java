/*
 * Exercises LicenseVerifier against keys signed by TestLicenses. One round trip goes from a PEM
 * public key file back to every license field. The remaining cases are refusals: a foreign
 * signature, undecodable input, a payload without a required field, an unparsable date, and a
 * field of the wrong JSON type. The verifier is built either from a file or directly from the
 * base64 key string.
 */
package com.galdalin.licensing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.licensing.TrialLicenseData;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseVerifierTest
{
    /**
     * Fixed range, used only to compare the parsed dates back field for field.
     */
    private static final LocalDate START = LocalDate.of(2026, 1, 1);
    private static final LocalDate END = LocalDate.of(2026, 3, 31);

    @Test
    void verifiesASignedKeyFromAPemFile(@TempDir File dir) throws Exception
    {
        File pem = new File(dir, "public.pem");
        // Wraps the base64 public key in PEM armour, the form the file constructor is expected to
        // read.
        Files.writeString(pem.toPath(), "-----BEGIN PUBLIC KEY-----\n" + TestLicenses.publicKey() + "\n-----END PUBLIC KEY-----\n");
        String key = TestLicenses.key("SRV-1", "com.example.app", START, END);

        // A line break is inserted after the twentieth character of the key, and verification is
        // still expected to succeed, so whitespace inside a pasted key must be tolerated.
        TrialLicenseData data = new LicenseVerifier(pem).verifyLicense(key.substring(0, 20) + "\n" + key.substring(20));

        assertEquals("L-1", data.getId());
        assertEquals(2, data.getVersion());
        assertEquals("SRV-1", data.getServerId());
        assertEquals("com.example.app", data.getAppKey());
        assertEquals(START, data.getStartDate());
        assertEquals(END, data.getEndDate());
    }

    @Test
    void refusesAWrongSignatureAndMalformedData() throws Exception
    {
        LicenseVerifier verifier = new LicenseVerifier(TestLicenses.publicKey());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Signed by a newly generated pair, so the layout is valid but the signature cannot match
        // the verifier's key.
        String foreign = TestLicenses.sign(TestLicenses.payload("S", "A", START, END), generator.generateKeyPair().getPrivate());

        assertEquals("License is invalid - signature is incorrect!",
                assertThrows(LicenseVerificationException.class, () -> verifier.verifyLicense(foreign)).getMessage());
        // Two short strings that are not signed keys must also be refused.
        assertThrows(LicenseVerificationException.class, () -> verifier.verifyLicense("AAE="));
        assertThrows(LicenseVerificationException.class, () -> verifier.verifyLicense("AAAAZAAAAA=="));
    }

    @Test
    void refusesMissingAndMalformedFields()
    {
        LicenseVerifier verifier = new LicenseVerifier(TestLicenses.publicKey());

        Exception missing = assertThrows(LicenseVerificationException.class,
                () -> verifier.verifyLicense(TestLicenses.sign("{\"id\":\"L\",\"version\":1,\"serverId\":\"S\"}")));
        assertEquals("License payload missing field: appKey", missing.getMessage());
        // The end date is rewritten out of ISO form, and the message must name the endDate field.
        Exception badDate = assertThrows(LicenseVerificationException.class,
                () -> verifier.verifyLicense(TestLicenses.sign(TestLicenses.payload("S", "A", START, END).replace("2026-03-31", "31.03.2026"))));
        assertTrue(badDate.getMessage().startsWith("Invalid date for endDate"));
        assertThrows(LicenseVerificationException.class,
                () -> verifier.verifyLicense(TestLicenses.sign("{\"id\":42,\"version\":1}")));
    }
}
