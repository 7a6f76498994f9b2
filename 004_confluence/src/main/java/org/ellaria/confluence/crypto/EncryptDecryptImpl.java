/*
 * Provides RSA encryption of text with a key pair kept as two files in one folder, named from a
 * prefix plus _private.key and _public.key. The constructor first creates and writes both files
 * when neither exists. It then reads them back to build one encrypting cipher from the public key
 * and one decrypting cipher from the private key, which every later call reuses. Ciphertext
 * crosses the API as Base64 text, and the public key is exposed exactly as the Base64 text stored
 * in its file.
 */
package org.ellaria.confluence.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class EncryptDecryptImpl  implements EncryptDecrypt {

    /**
     * RSA modulus size in bits for a new key pair; a 2048-bit key makes every ciphertext block 256
     * bytes, and Base64 turns one block into 344 characters. Key files already written keep their size.
     */
    private static final int ENCRYPTION_KEY_LENGTH = 2048;
    /** Bytes that PKCS#1 v1.5 padding, the default mode, takes from each block. */
    private static final int PADDING_LENGTH = 11;
    private static final String ALGORITHM = "RSA";
    private static final String UTF8_CHARSET = StandardCharsets.UTF_8.name();
    private static final String PRIVATE_KEY_FILE_SUFFIX = "_private.key";
    private static final String PUBLIC_KEY_FILE_SUFFIX = "_public.key";

    private Cipher cipherWithPublicKey = null;
    private Cipher cipherWithPrivateKey = null;
    /**
     * Set by the constructor from the public key file's text, which is already Base64, so no
     * further encoding is applied.
     */
    private String publicKeyBase64String = null;

    /**
     * Order matters: the key files must exist before initializeCipher reads them. If only one of
     * the two files exists, nothing is generated, reading the missing one throws, and construction
     * fails.
     */
    public EncryptDecryptImpl(String pluginFolderPath, String filePrefix) throws Exception {
        generateAndStoreKeys(pluginFolderPath, filePrefix);
        initializeCipher(pluginFolderPath, filePrefix);
        if (publicKeyBase64String == null) {
            Path publicKeyFilePath = Paths.get(pluginFolderPath, filePrefix + PUBLIC_KEY_FILE_SUFFIX);
            byte[] keyBytes = Files.readAllBytes(publicKeyFilePath);
            publicKeyBase64String = new String(keyBytes, UTF8_CHARSET);
        }
    }

    @Override
    public String encryptText(String data) throws Exception {
        // Null, empty or whitespace-only input is returned unchanged instead of being encrypted.
        // Longer text is encrypted in as many blocks as the key size needs, one after the other.
        if (StringUtils.isNotBlank(data)) {
            return Base64.encodeBase64String(doFinalInBlocks(cipherWithPublicKey, data.getBytes(UTF8_CHARSET),
                    cipherWithPublicKey.getOutputSize(0) - PADDING_LENGTH));
        }
        return data;
    }

    @Override
    public String decryptText(String data) throws Exception {
        // Expects the Base64 of ciphertext blocks made with the matching public key; blank input is
        // returned as is, and bytes that do not decrypt under the private key make doFinal throw.
        if (StringUtils.isNotBlank(data)) {
            return new String(doFinalInBlocks(cipherWithPrivateKey, Base64.decodeBase64(data),
                    cipherWithPrivateKey.getOutputSize(0)), UTF8_CHARSET);
        }
        return data;
    }


    /**
     * Runs the cipher over the bytes in pieces of at most block bytes, at least once, and joins the
     * results in order.
     */
    private static byte[] doFinalInBlocks(Cipher cipher, byte[] bytes, int block) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        do {
            out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
        } while ((i += block) < bytes.length);
        return out.toByteArray();
    }

    @Override
    public String getPublicKeyBase64String() {
        return  publicKeyBase64String;
    }


    private void generateAndStoreKeys(String pluginFolderPath, String filePrefix) throws Exception {

        Path privateKeyFilePath = Paths.get(pluginFolderPath, filePrefix + PRIVATE_KEY_FILE_SUFFIX);
        Path publicKeyFilePath = Paths.get(pluginFolderPath, filePrefix + PUBLIC_KEY_FILE_SUFFIX);

        // An existing pair is never overwritten; both files hold Base64 text, not raw key bytes.
        if (Files.notExists(privateKeyFilePath) && Files.notExists(publicKeyFilePath)) {
            //Check if both private and public keys does not exists generate private and public key pair and store to file system in base64 encoding.
            KeyPair keyPair = generateKeyPair(ENCRYPTION_KEY_LENGTH);
            writeToFile(privateKeyFilePath.toFile(), Base64.encodeBase64(keyPair.getPrivate().getEncoded()));
            writeToFile(publicKeyFilePath.toFile(), Base64.encodeBase64(keyPair.getPublic().getEncoded()));
        }
    }

    private void initializeCipher(String pluginFolderPath, String filePrefix) throws Exception {
        // In the constructor both ciphers are always still null here, so both are built from the
        // files.
        if (cipherWithPublicKey == null) {
            cipherWithPublicKey = Cipher.getInstance(ALGORITHM);
            cipherWithPublicKey.init(Cipher.ENCRYPT_MODE, getPublicKey(pluginFolderPath, filePrefix));
        }

        if (cipherWithPrivateKey == null) {
            cipherWithPrivateKey = Cipher.getInstance(ALGORITHM);
            cipherWithPrivateKey.init(Cipher.DECRYPT_MODE, getPrivateKey(pluginFolderPath, filePrefix));
        }
    }

    private KeyPair generateKeyPair(int keylength) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyGen.initialize(keylength);
        return keyGen.generateKeyPair();
    }

    private PrivateKey getPrivateKey(String pluginFolderPath, String filePrefix) throws Exception {
        Path privateKeyFilePath = Paths.get(pluginFolderPath, filePrefix + PRIVATE_KEY_FILE_SUFFIX);
        byte[] keyBytes = Files.readAllBytes(privateKeyFilePath);
        // Decoding the file's Base64 text gives back the PKCS#8 bytes that getEncoded produced for
        // the private key.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decodeBase64(keyBytes));
        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        return kf.generatePrivate(spec);
    }

    private PublicKey getPublicKey(String pluginFolderPath, String filePrefix) throws Exception {
        Path publicKeyFilePath = Paths.get(pluginFolderPath, filePrefix + PUBLIC_KEY_FILE_SUFFIX);
        byte[] keyBytes = Files.readAllBytes(publicKeyFilePath);
        // Decoding gives back the X.509 bytes that getEncoded produced for the public key.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(keyBytes));
        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        return kf.generatePublic(spec);
    }

    private void writeToFile(File keyFile, byte[] key) throws IOException {
        // Missing parent folders are created first so a fresh folder path works; an existing file
        // is truncated and overwritten.
        keyFile.getParentFile().mkdirs();
        try(FileOutputStream fos = new FileOutputStream(keyFile)) {
            fos.write(key);
            fos.flush();
        }
    }
}
