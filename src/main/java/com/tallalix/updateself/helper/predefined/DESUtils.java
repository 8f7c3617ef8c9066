/*
 * Encrypts and decrypts byte arrays with DES in ECB mode with no cipher padding. Encrypt first
 * zero-fills the input to a multiple of 8 bytes through pad. Both directions build a new Cipher
 * through getCipher on every call.
 */
package com.tallalix.updateself.helper.predefined;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypt/Decrypt utilities.
 */
public class DESUtils {

    /**
     * 加密函数
     */
    public static byte[] encrypt(byte[] src, byte[] key) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
        byte[] paddedData = pad(src, (byte) 0);
        return cipher.doFinal(paddedData);
    }

    /**
     * 解密函数
     */
    public static byte[] decrypt(byte[] src, byte[] key) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
        // Input must be a multiple of 8 bytes or doFinal throws. The result keeps any zero bytes
        // that encrypt appended.
        return cipher.doFinal(src);
    }

    private static Cipher getCipher(int opmode, byte[] key) throws Exception {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        // DESKeySpec uses the first 8 key bytes and throws if the key is shorter.
        DESKeySpec keySpec = new DESKeySpec(key);
        SecretKey keySecret = keyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(opmode, keySecret);
        return cipher;
    }

    /**
     * 如果原始数据length不是8的倍数，则填充
     */
    private static byte[] pad(final byte[] original, final byte value) {
        int length = original.length;
        if ((length & 0x7) == 0) {
            return original;
        } else {
            // Rounds up to the next multiple of 8. For example, 13 | 7 = 15, plus 1 gives 16, so
            // bytes 13 to 15 get value.
            int paddedLength = ((length | 0x7) + 1);
            byte[] result = Arrays.copyOf(original, paddedLength);
            Arrays.fill(result, length, paddedLength, value);
            return result;
        }
    }

    private DESUtils() {
    }
}
