/*
 * Tests the static EncryptDecryptHelper: key files made once under a directory and a name prefix,
 * round trips of short and long text, and handling of text that was never encrypted. The helper
 * keeps one shared instance, so the first test resets it by reflection before initializing; the
 * second test relies only on behaviour that holds for plain input.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptDecryptHelperTest {

    @Test
    void encryptsWithKeyFilesMadeOnce(@TempDir Path dir) throws Exception {
        Field instance = EncryptDecryptHelper.class.getDeclaredField("encryptDecrypt");
        instance.setAccessible(true);
        instance.set(null, null); // another test may have initialized the shared instance
        // The first call writes app_public.key and app_private.key in the temporary directory, and
        // the returned public key is exactly the text of that file.
        EncryptDecryptHelper.initialize(dir.toString(), "app");
        String publicKey = EncryptDecryptHelper.getPublicKeyBase64String();
        assertEquals(Files.readString(dir.resolve("app_public.key")), publicKey);
        assertTrue(Files.exists(dir.resolve("app_private.key")));
        // Once an instance exists, a second initialize is ignored: the other directory is never
        // created and the keys stay the same.
        EncryptDecryptHelper.initialize(dir.resolve("other").toString(), "app");
        assertFalse(Files.exists(dir.resolve("other")));

        String secret = EncryptDecryptHelper.encryptText("pw");
        assertNotEquals("pw", secret);
        assertTrue(EncryptDecryptHelper.isEncoded(secret));
        assertEquals("pw", EncryptDecryptHelper.decryptText(secret));
        assertEquals("pw", EncryptDecryptHelper.decryptText(secret, "d"));
        assertEquals("pw", EncryptDecryptHelper.getDecryptedString(secret, "profile"));
        // A value that is already cipher text is returned unchanged by the two-argument
        // encryptText.
        assertEquals(secret, EncryptDecryptHelper.encryptText(secret, "d"));
        // "abc=" passes isEncoded yet is still encrypted, so looking encoded is not enough to be
        // left alone.
        String plainLikeBase64 = EncryptDecryptHelper.encryptText("abc=", "d");
        assertNotEquals("abc=", plainLikeBase64);
        assertEquals("abc=", EncryptDecryptHelper.decryptText(plainLikeBase64));
        // 600 characters are more than one 2048-bit RSA block of 256 bytes can hold, yet the round
        // trip still returns the full text.
        String longText = "x".repeat(600);
        assertEquals(longText, EncryptDecryptHelper.decryptText(EncryptDecryptHelper.encryptText(longText)));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        assertEquals(2048, key.getModulus().bitLength());
        // a value that does not decrypt comes back after a retry with the same key files
        assertEquals("abc=", EncryptDecryptHelper.decryptText("abc="));
        assertEquals(publicKey, EncryptDecryptHelper.getPublicKeyBase64String());
    }

    @Test
    void leavesPlainTextAsItIs() {
        // "abc=" counts as encoded while "abcd" does not.
        assertTrue(EncryptDecryptHelper.isEncoded("abc="));
        assertFalse(EncryptDecryptHelper.isEncoded("abcd"));
        // Text that does not decrypt is returned as it is by both the two-argument decryptText and
        // getDecryptedString.
        assertEquals("plain", EncryptDecryptHelper.decryptText("plain", "d"));
        assertEquals("plain", EncryptDecryptHelper.getDecryptedString("plain", "profile"));
    }
}
