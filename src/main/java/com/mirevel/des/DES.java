/*
 * Turns a hex-encoded DES/ECB/PKCS5Padding ciphertext back into UTF-8 text with one fixed key, and
 * returns the input itself whenever that fails.
 */
package com.mirevel.des;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 银行账号的 DES 加解密（DES/ECB/PKCS5Padding，十六进制密文）
 */
public class DES {

    private static final byte[] KEY = {'M', 'r', 'v', 'l', 'R', 'm', 'p', '8'};

    /**
     * 解密十六进制密文；不是这种密文的值（如未加密的账号）原样返回
     */
    public static String DES_DECRYPT(String sCipher){
        try {
            // Each byte takes two hex digits, so an odd trailing digit is ignored.
            byte[] bCipher = new byte[sCipher.length() / 2];
            for(int i = 0 ; i < bCipher.length ; i++){
                bCipher[i] = (byte) Integer.parseInt(sCipher.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            return new String(cipher.doFinal(bCipher), "UTF-8");
        } catch (Exception e) {
            // This catch covers non-hex text, bad padding and null input, which comes back as
            // null.
            return sCipher;
        }
    }
}
