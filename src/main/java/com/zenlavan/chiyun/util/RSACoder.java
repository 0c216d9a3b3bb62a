package com.zenlavan.chiyun.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenlavan.chiyun.nest.AppApplication;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encodes the stored password with the app's own RSA key pair. The pair is generated on first use
 * and kept in its own preferences file, so every instance uses the same keys. Encrypting with the
 * private key pads with block type 1, which has no random bytes: the same text always gives the
 * same result, so an encoded value can be compared with a freshly encoded one.
 */
public class RSACoder {
    private static final String PREFS_NAME = "rsa_coder";
    private static final String KEY_PUBLIC = "public_key";
    private static final String KEY_PRIVATE = "private_key";
    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private PublicKey mPublicKey;
    private PrivateKey mPrivateKey;

    public RSACoder() {
        SharedPreferences preferences = AppApplication.getInstance()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String publicKey = preferences.getString(KEY_PUBLIC, null);
        String privateKey = preferences.getString(KEY_PRIVATE, null);
        try {
            if (publicKey == null || privateKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
                generator.initialize(KEY_SIZE);
                KeyPair keyPair = generator.generateKeyPair();
                publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
                privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
                preferences.edit().putString(KEY_PUBLIC, publicKey)
                        .putString(KEY_PRIVATE, privateKey).commit();
            }
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            mPublicKey = keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
            mPrivateKey = keyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP)));
        } catch (GeneralSecurityException e) {
            LogUtil.e("RSACoder keys: " + e);
        }
    }

    /**
     * Returns the Base64 text of data encrypted with the private key, or null if it fails.
     */
    public String encryptByPrivateKey(String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mPrivateKey);
            return Base64.encodeToString(cipher.doFinal(data.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e("encryptByPrivateKey: " + e);
            return null;
        }
    }

    /**
     * Turns what encryptByPrivateKey returned back into the text, or null if it is not such a
     * value (empty, or encoded with other keys).
     */
    public String decryptByPublicKey(String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e("decryptByPublicKey: " + e);
            return null;
        }
    }
}
