/*
 * Contract for turning text into ciphertext and back, plus exposing the public key as text.
 */
package org.ellaria.confluence.crypto;

public interface EncryptDecrypt {
    String encryptText(String data) throws Exception;
    String decryptText(String data) throws Exception;
    String getPublicKeyBase64String();
}
