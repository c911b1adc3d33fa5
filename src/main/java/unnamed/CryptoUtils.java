/*
 * Wraps the JCE ciphers for raw byte arrays. It offers single-DES ECB encrypt and decrypt,
 * triple-DES ECB encrypt and decrypt, and triple-DES CBC decrypt. None of them pads, so every
 * input must be a whole number of 8-byte blocks. Each triple-DES method first widens an 8- or
 * 16-byte key to the 24 bytes DESede uses. Failures inside the try blocks are caught, their stack
 * traces printed, and null returned, so callers must check for null instead of catching
 * exceptions.
 */
package unnamed;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * DESKeySpec reads only the first 8 bytes of key, so bytes after the eighth are ignored, and a
     * key shorter than 8 bytes throws and yields null. With NoPadding, b must be a multiple of 8
     * bytes long. For example, 16 bytes in gives 16 bytes out, while 10 bytes fails and returns
     * null.
     */
    public static byte[] desEncrypt(byte[] key, byte[] b) {
        try {
            SecureRandom random = new SecureRandom();
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(key);
            // 创建一个密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            // 现在，获取数据并加密
            // 正式执行加密操作
            return cipher.doFinal(b);
        } catch (Exception t) {
            System.err.println("DES算法，加密数据出错!");
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of desEncrypt, with the same key rules. src must be whole 8-byte blocks of
     * ciphertext.
     */
    public static byte[] desDecrypt(byte[] key, byte[] src) {
        try {
            SecureRandom random = new SecureRandom();
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(key);
            // 创建一个密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);
            // 现在，获取数据并解密
            // 正式执行解密操作
            return cipher.doFinal(src);
        } catch (Exception t) {
            System.err.println("DES算法，解密出错。");
            t.printStackTrace();
        }
        return null;
    }

    public static byte[] tripleDesEncrypt(byte[] key, byte[] src) {
        try {
            byte[] key24;
            // A 16-byte key K1|K2 becomes K1|K2|K1, because bytes 0-7 are copied again into 16-23.
            // An 8-byte key K becomes K|K|K, with which encrypt-decrypt-encrypt gives the same
            // result as single DES with K.
            if (key.length == 16) {
                byte[] k1 = new byte[24];
                System.arraycopy(key, 0, k1, 0, 16);
                System.arraycopy(key, 0, k1, 16, 8);
                key24 = k1;
            } else if (key.length == 8) {
                byte[] k1 = new byte[24];
                System.arraycopy(key, 0, k1, 0, 8);
                System.arraycopy(key, 0, k1, 8, 8);
                System.arraycopy(key, 0, k1, 16, 8);
                key24 = k1;
            } else {
                // Any other length is passed through unchanged. A length DESede rejects fails in
                // init and returns null.
                key24 = key;
            }
            SecretKey desKey = new SecretKeySpec(key24, "DESede");

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            byte[] encrypted = cipher.doFinal(src);
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same key widening as tripleDesEncrypt, but here it runs before the try. A null key
     * therefore throws NullPointerException out of the method instead of returning null.
     */
    public static byte[] tripleDesCbcDecrypt(byte[] key, byte[] src) {
        byte[] key24;
        if (key.length == 16) {
            byte[] k1 = new byte[24];
            System.arraycopy(key, 0, k1, 0, 16);
            System.arraycopy(key, 0, k1, 16, 8);
            key24 = k1;
        } else if (key.length == 8) {
            byte[] k1 = new byte[24];
            System.arraycopy(key, 0, k1, 0, 8);
            System.arraycopy(key, 0, k1, 8, 8);
            System.arraycopy(key, 0, k1, 16, 8);
            key24 = k1;
        } else {
            key24 = key;
        }

        try {
            // The IV is a newly allocated 8-byte array. Java fills it with zero bytes, so the
            // first block decrypts correctly only if it was encrypted in CBC mode with that same
            // IV.
            byte[] iv = new byte[8];
            // DESedeKeySpec needs at least 24 bytes and uses the first 24. A shorter key throws
            // InvalidKeyException, which is caught below.
            DESedeKeySpec dks = new DESedeKeySpec(key24);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("desede");
            SecretKey desKey = skf.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("desede/CBC/NoPadding");
            IvParameterSpec ips = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, desKey, ips);
            byte[] decryptData = cipher.doFinal(src);

            return decryptData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of tripleDesEncrypt, using the same key widening and ECB mode, so each 8-byte block
     * decrypts on its own.
     */
    public static byte[] tripleDesEcbDecrypt(byte[] key, byte[] src) {
        byte[] key24;
        if (key.length == 16) {
            byte[] k1 = new byte[24];
            System.arraycopy(key, 0, k1, 0, 16);
            System.arraycopy(key, 0, k1, 16, 8);
            key24 = k1;
        } else if (key.length == 8) {
            byte[] k1 = new byte[24];
            System.arraycopy(key, 0, k1, 0, 8);
            System.arraycopy(key, 0, k1, 8, 8);
            System.arraycopy(key, 0, k1, 16, 8);
            key24 = k1;
        } else {
            key24 = key;
        }
        SecretKey desKey;
        try {
            // Building the spec does not check the key length for DESede. A wrong length shows up
            // at init in the next try.
            desKey = new SecretKeySpec(key24, "DESede");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            byte[] encrypted = cipher.doFinal(src);
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
