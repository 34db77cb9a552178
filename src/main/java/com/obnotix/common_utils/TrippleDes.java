/*
 * Wraps a Triple DES (DESede) key and two ciphers so strings can be encrypted to Base64 text and
 * decrypted back. A constructor builds the key and ciphers once, and encrypt and decrypt then
 * re-initialise their own cipher on every call. Errors are never thrown: they are logged and show
 * up as null results, and isOk reports whether setup succeeded.
 */
package com.obnotix.common_utils;

import android.util.Base64;
import android.util.Log;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TrippleDes {

    /*
    * 字符串编码
    * */
    private static final String DEFAULT_ENCODING = "UTF-8";
    /*
    * 加密方式采用TrippleDes
    * */
    private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
    /*
    * 加密秘钥
    * */
    private String defaultKeyString = "**********************";

    private SecretKey key;
    private Cipher encrypter;
    private Cipher decrypter;

    public TrippleDes() {
        try {
            KeySpec keySpec = new DESedeKeySpec(defaultKeyString.getBytes(DEFAULT_ENCODING));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
            key = keyFactory.generateSecret(keySpec);
            encrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            decrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        } catch (Exception e) {
            Log.e("Des","init TrippleDes error:"+e.getMessage());
        }
    }

    public TrippleDes(String keyString) {
        try {
            // keyString must give at least 24 UTF-8 bytes for DESedeKeySpec; a shorter key throws,
            // which is logged and leaves the key and both ciphers null.
            KeySpec keySpec = new DESedeKeySpec(keyString.getBytes(DEFAULT_ENCODING));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
            key = keyFactory.generateSecret(keySpec);
            encrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            decrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        } catch (Exception e) {
            Log.e("Des","init TrippleDes error:"+e.getMessage());
        }
    }

    public boolean isOk() {
        // decrypter is the last field set in the constructor's try block, so non-null means the
        // key and both ciphers were built.
        return decrypter != null;
    }

    public String encrypt(String unencryptedString) {
        String encryptedString = null;
        try {
            // The cipher is re-initialised on each call so it starts fresh; if setup failed or the
            // input is null, the exception is caught and null is returned.
            encrypter.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedText = encrypter.doFinal(unencryptedString.getBytes(DEFAULT_ENCODING));

            encryptedString = new String(Base64.encodeToString(encryptedText, Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e("Des", "TrippleDes  encrypt error:" + e.getMessage());
        }
        return encryptedString;
    }


    public String decrypt(String encryptedString) {
        String decryptedText = null;
        try {
            decrypter.init(Cipher.DECRYPT_MODE, key);
            // DEFAULT decoding also accepts unwrapped Base64, so NO_WRAP output from encrypt
            // decodes here.
            byte[] encryptedText = Base64.decode(encryptedString, Base64.DEFAULT);

            byte[] plainText = decrypter.doFinal(encryptedText);

            decryptedText = new String(plainText);
        } catch (Exception e) {
            Log.e("Des", "TrippleDes decrypt error" + e.getMessage());
        }
        return decryptedText;
    }
}
