/*
 * Converts strings to and from base64 RSA ciphertext with the one public key in productKey, which
 * is parsed again on each call. Encryption cuts the UTF-8 bytes into chunks that each fit one RSA
 * block and joins the blocks. Decryption cuts the input into 128-byte blocks and joins the
 * plaintexts. Both return "" on any failure instead of throwing.
 */
package com.minolia.proguard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    public static final String TAG = "RsaUtils";
    // The run or test sets this to the backend's public key (the stand-in server's own key pair).
    public static String productKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHJrvCNEUjAZEvKsBRA4hh2uo44TP6uKF4Oea39xJA18jz/vdpoZC7Js1vZJTAh6xdsOuJBUk+8lX+JXSHA0tBtLj0txPGzxxe9skAU641Jy2Y0/co1KppFtS7H5/YCcum9WP2rXBoHwNp1aBcwZMsacfy7Ccwn1XGnAJIye8KFwIDAQAB";
    public static String rsaDecrypt(String encryptStr) {
        try {
            //base64编码的公钥
            byte[] decoded = Base64.decode(productKey.getBytes(), Base64.NO_WRAP);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
            //公钥解密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Decrypting with the public key undoes blocks made with the matching private key.
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            byte[] decodeutf8 = Base64.decode(encryptStr.getBytes("UTF-8"), Base64.NO_WRAP);
            int inputLen = decodeutf8.length;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段解密
            while (inputLen - offSet > 0) {
                // Input is cut into 128-byte blocks; e.g. 384 bytes make three doFinal calls.
                if (inputLen - offSet > 128) {
                    cache = cipher.doFinal(decodeutf8, offSet, 128);
                } else {
                    cache = cipher.doFinal(decodeutf8, offSet, inputLen - offSet);
                }
                bos.write(cache, 0, cache.length);
                i++;
                // Offset counts blocks, not output bytes, since each decrypted chunk is shorter
                // than its 128-byte block.
                offSet = i * 128;
            }
            byte[] decryptedData = bos.toByteArray();
            bos.close();
            return new String(decryptedData,"UTF-8");
        } catch (Exception e) {
            LogUtils.logDebug(TAG,"rsaDecrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // An empty result is what callers see for any failure; HttpTask then fails to parse it as
        // JSON.
        return "";
    }

    public static String rsaEncrypt(String decyptStr) {
        try {
            //base64编码的公钥
            byte[] decoded = Base64.decode(productKey.getBytes(), Base64.NO_WRAP);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
            //公钥加密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encryutf8 = decyptStr.getBytes("UTF-8");
            byte[] cache;
            int iupsize = encryutf8.length;
            // 117 is 128 less the 11 bytes that PKCS#1 v1.5 padding needs, so each chunk fits one
            // 128-byte block; e.g. 300 bytes become chunks of 117, 117 and 66.
            int MAX_ENCRYPT_BLOCK = 117;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int offSet = 0;
            int i = 0;
            while (iupsize - offSet > 0) {
                if (iupsize - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(encryutf8, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encryutf8, offSet, iupsize - offSet);
                }
                bos.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            // Base64 is taken once over the joined blocks, without line breaks, so the result fits
            // in a JSON string; e.g. three blocks of 384 bytes give 512 characters.
            byte[] encryptedData = Base64.encode(bos.toByteArray(), Base64.NO_WRAP);
            bos.close();
            return new String(encryptedData,"UTF-8");
        } catch (Exception e) {
            LogUtils.logDebug(TAG,"rsaEncrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return "";
    }
}
