/*
 * Wraps one shared EncryptDecrypt instance in static methods that encrypt text, decrypt Base64
 * text and return the public key. initialize must run first, and it also stores the folder path
 * and prefix so that the retry paths can rebuild the instance later. When decryption fails, the
 * instance is rebuilt and decryption is tried again; if that also fails, the caller gets the input
 * string back rather than an exception. The two-argument variants and getDecryptedString call
 * isEncoded first to decide whether a value needs any work.
 */
package org.ellaria.confluence.scriptutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.crypto.EncryptDecrypt;
import org.ellaria.confluence.crypto.EncryptDecryptImpl;

/**
 * Helper class to deal with the encryption/decryption.
 */
public class EncryptDecryptHelper 
{

	private static final Logger logger = LoggerFactory.getLogger(EncryptDecryptHelper.class);
	
	/**
	 * Every method uses this one instance; it stays null until initialize runs. reInitialize
	 * replaces it, while the path and prefix below keep the values from the first initialize call.
	 */
	private static EncryptDecrypt encryptDecrypt = null;
	private static String pluginFolderPath = null;
	private static String filePrefix = null;
	
	
	/**
	 * Implemented as a singleton: only the first call creates the instance, later calls do nothing.
	 */
	public static void initialize(String pPluginFolderPath, String pFilePrefix) throws Exception 
	{
		if(encryptDecrypt == null) {
			pluginFolderPath = pPluginFolderPath;
			filePrefix = pFilePrefix;
			encryptDecrypt = new EncryptDecryptImpl(pluginFolderPath,pFilePrefix);
		}	
	}
	
	/**
	 * Unlike initialize, this always builds a new instance from the stored path and prefix, so the
	 * keys are loaded again.
	 */
	private static void reInitialize() throws Exception
	{
		encryptDecrypt = new EncryptDecryptImpl(pluginFolderPath,filePrefix);
	}

	/**
	 * Returns the public key used for encryption
	 * @return base64 encoded public key
	 */
	public static String getPublicKeyBase64String() {
		return encryptDecrypt.getPublicKeyBase64String();
	}

	/**
	 * Decrypt a base64 encoded string
	 * @param data
	 *            base64 string
	 * @return decrypted text
	 */
	public static String decryptText(String data) throws Exception {
		String decrypted = null;
		
		boolean exceptionOccurred = false;
		
		// A first failure is logged and the input is kept; the finally block then passes the input
		// to retryDecryptText and returns its result. Because the return is inside finally,
		// callers get a string here and never an exception.
		try {
			decrypted = encryptDecrypt.decryptText(data);
		} catch(Exception e) {
			exceptionOccurred = true;
			logger.error(e.getClass().getSimpleName() + "exception has occurred and the error message is "+ e.getMessage());
			decrypted = data;
		} finally {
			if(exceptionOccurred) {
				decrypted = retryDecryptText(data);
			} else {
				logger.info("Password decrypted without any retry attempts");
			}
			return decrypted;
		}
	}

	/**
	 * Encrypt the input
	 * @param data
	 *            raw text
	 * @return base64String encoded encrypted text
	 */
	public static String encryptText(String data) throws Exception {
		
		return encryptDecrypt.encryptText(data);
	}

	/**
	 * Values that fail isEncoded are returned unchanged; only an exception during decryption
	 * returns defaultVal.
	 */
	public static String decryptText(String encrypted, String defaultVal) {
		String decrypted = null;

		try {
			decrypted = isEncoded(encrypted) ? decryptText(encrypted) : encrypted;
		} catch (Exception e) {
			logger.error(e.getClass().getSimpleName() + "exception has occurred and the error message is "+ e.getMessage());
			decrypted = defaultVal;
		}
		return decrypted;
	}
	
	/**
	 * A value that passes isEncoded and decrypts under the current key is returned as given, so it
	 * is not encrypted twice; other text, such as abc=, is encrypted. An exception returns defaultVal.
	 */
	public static String encryptText(String toBeEncrypt, String defaultVal) {

		String encrypted = null;

		try {
			encrypted = isEncoded(toBeEncrypt) && isEncrypted(toBeEncrypt) ? toBeEncrypt : encryptText(toBeEncrypt);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			encrypted = defaultVal;
		}
		return encrypted;
	}
	
	/**
	 * True when the text decrypts under the current private key.
	 */
	private static boolean isEncrypted(String input) {
		try {
			encryptDecrypt.decryptText(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check if a string is base64 encoded
	 * @param input
	 *            raw string
	 * @return true/false
	 */
	public static boolean isEncoded(String input) {
		
		// The regex accepts only whole groups of four Base64 characters, and the check below also
		// requires at least one '='. So abc= gives true, abcd matches the regex but has no '=' and
		// gives false, and the empty string gives false because the final group is required.
		String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(input);
		return m.find() && input.lastIndexOf("=") >= 0;
	}
	
	/**
	 * Reinitializes the keys and decrypts again; falls back to the encoded string on failure.
	 */
	private static String retryDecryption(String pEncodedString, String pProfileName){
		String decodedString = null;
		
		try {
			
			reInitialize();
			decodedString = decryptText(pEncodedString);
			
		} catch(Exception e1){
			logger.error("There is exception while retrying decryption {}, profile {} ", e1, pProfileName);
			decodedString = pEncodedString;
		}
		
		return decodedString;
	}

	
	/**
	 * Rebuilds the instance once, then decrypts up to three times; an empty result, or one with
	 * the same length as the input, counts as a failure. If all three attempts fail, or anything
	 * throws, the original data is returned.
	 */
	private static String retryDecryptText(String data){
		
		String decrypted = data;
		
		try {
			
			reInitialize();

			for(int counter = 0; counter < 3; counter ++) {
				decrypted = encryptDecrypt.decryptText(data);
				
				if(decrypted.isEmpty() || data.length() == decrypted.length()) {
					continue;
				} else {
					logger.info("Password successfully decrypted in " + (counter+1) + " retry attempt.");
					break;
				}
			}
			
			if(decrypted.isEmpty() || data.length() == decrypted.length()) {
				logger.info("Failed decrypting the password even after 3 retry attempts.");
				decrypted = data;
			}	
		} catch(Exception e1){
			logger.error(e1.getClass().getSimpleName() + "exception has occurred and the error message is "+ e1.getMessage());
			decrypted = data;
		}
		
		return decrypted;
	}
	
	public static String getDecryptedString(String pEncodedString, String pProfileName) {
		String decodedString = null;

		try {
			
			if(isEncoded(pEncodedString)) {
				decodedString = decryptText(pEncodedString);
			}
			
		} catch(IllegalBlockSizeException e) {
			// For these two exception types, retryDecryption builds a fresh instance and tries
			// once more; any other exception returns the input as it is.
			logger.info("IllegalBlockSizeException. Retrying decryption, as there was an exception {}", e.getMessage());
			decodedString = retryDecryption(pEncodedString, pProfileName);
		} catch(ArrayIndexOutOfBoundsException e) {
			logger.info("ArrayIndexOutOfBoundsException. Retrying decryption, as there was an exception {}", e.getMessage());
			decodedString = retryDecryption(pEncodedString, pProfileName);
		} catch(Exception e) {
			logger.error("There is an exception while decrypting {}, profile {} ", e, pProfileName);
			decodedString = pEncodedString;
		}
		
		// decodedString is still null here when the input failed isEncoded, so values that are not
		// Base64 come back as given.
		if(decodedString == null) {
			decodedString = pEncodedString;
		}
		
		return decodedString;
	}
}
