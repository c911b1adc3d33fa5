/*
 * Holds one RSA key pair in instance fields and runs raw-byte encryption, decryption, signing and
 * verification with it, plus hex conversion helpers. Keys arrive through generateKeyPair, through
 * the loadPublicKey and loadPrivateKey overloads (the stream forms strip marker lines and pass
 * Base64 text to the string forms), or through the setPublicKey overloads that build a key from
 * modulus and exponent. The crypto methods read the fields, so the matching key must be set first.
 * Encryption and decryption create a Bouncy Castle provider on each call and run a single doFinal
 * over the whole array, with no splitting into pieces as in RsaStringCrypto.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

//用于RSA加解密和签名验签
public class RsaUtil {
    public static final String ALGORITHM="";
    /**
     * Both key fields stay null until a generate, load or set call fills them, and each such call
     * replaces the earlier value. The encrypt and decrypt methods check for null; sign and verify
     * do not.
     */
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    private static final String PRIVATE_KEY_HEADER=
        "";
    private static final String PUBLIC_KEY_HEADER=
        "";

    public RSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }
    /**
     * Replaces both fields at once with a new 2048-bit pair seeded from a fresh SecureRandom, so
     * after this call the public and private keys always match each other.
     */
    public void generateKeyPair(){
        KeyPairGenerator keyPairGen = null;
        try {
            keyPairGen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keyPairGen.initialize(2048, new SecureRandom());
        KeyPair kp = keyPairGen.generateKeyPair();
        privateKey = (RSAPrivateKey) kp.getPrivate();
        publicKey = (RSAPublicKey) kp.getPublic();
    }
    /**
     * Collects key text line by line. A line containing PUBLIC_KEY_HEADER throws away whatever was
     * gathered before it, the first line containing "END" stops reading, and every other line is
     * appended followed by '\r'. IOException and NullPointerException are rethrown as a plain
     * Exception.
     */
    public void loadPublicKey(InputStream in) throws Exception {

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                if (line.contains(PUBLIC_KEY_HEADER)) {
                    sb.delete(0, sb.length());// 遇到标记行时清空已读内容
                    continue;
                }
                // Stopping here means anything after the trailer line, such as a second key block,
                // is never read.
                if (line.contains("END"))
                    break;
                sb.append(line);
                sb.append('\r');
            }
            loadPublicKey(sb.toString());
        } catch (IOException e) {
            throw new Exception("");
        } catch (NullPointerException e) {
            throw new Exception("");
        }
    }

    /**
     * Decodes Base64 of an X.509-encoded public key. Each listed failure is replaced by a new
     * plain Exception that does not carry the original one.
     */
    public void loadPublicKey(String publicKeyStr) throws Exception {
        try {
            byte[] buffer = new Base64Decoder().decode(publicKeyStr);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            this.publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("");
        } catch (InvalidKeySpecException e) {
            throw new Exception("");
        } catch (IOException e) {
            throw new Exception("");
        } catch (NullPointerException e) {
            throw new Exception("");
        }
    }

    /**
     * Unlike the public-key loader, this one does not stop at a trailer. It skips every line whose
     * first character is '-', which drops the BEGIN and END markers, and keeps all other lines,
     * each followed by '\r'.
     */
    public void loadPrivateKey(InputStream in) throws Exception {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String readLine = null;
            StringBuilder sb = new StringBuilder();
            while ((readLine = br.readLine()) != null) {
                if (readLine.charAt(0) == '-') {
                    continue;
                } else {
                    sb.append(readLine);
                    sb.append('\r');
                }
            }

            loadPrivateKey(sb.toString());
        } catch (IOException e) {
            throw new Exception("");
        } catch (NullPointerException e) {
            throw new Exception("");
        }
    }

    /**
     * Decodes Base64 of a PKCS#8-encoded private key and stores it in the field. It wraps errors
     * the same way as the public-key string loader.
     */
    public void loadPrivateKey(String privateKeyStr) throws Exception {
        try {
            byte[] buffer = new Base64Decoder().decode(privateKeyStr);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("");
        } catch (InvalidKeySpecException e) {
            throw new Exception("");
        } catch (IOException e) {
            throw new Exception("");
        } catch (NullPointerException e) {
            throw new Exception("");
        }
    }

    /**
     * Throws at once if no public key is set. A NoSuchPaddingException is only printed and ends in
     * the null return below, while every other listed failure is rethrown, so callers can get
     * either null or an exception.
     */
    public byte[] encryptWithPublicKey(byte[] data) throws Exception {
        RSAPublicKey publicKey = getPublicKey();
        if (publicKey == null) {
            throw new Exception("");
        }
        try {
            Cipher cipher = Cipher.getInstance("", new BouncyCastleProvider());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            throw new Exception("");
        } catch (IllegalBlockSizeException e) {
            throw new Exception("");
        } catch (BadPaddingException e) {
            throw new Exception("");
        }
        return null;
    }

    /**
     * 用RSA私钥解密  cipherTextData 密文数据
     * @param cipherTextData
     */
    public byte[] decryptWithPrivateKey(byte[] cipherTextData) throws Exception {
        // Needs the private key that matches the public key used to encrypt. Its null check and
        // its handling of each exception are the same as in encryptWithPublicKey, including the
        // null return after NoSuchPaddingException.
        RSAPrivateKey privateKey = getPrivateKey();
        if (privateKey == null) {
            throw new Exception("");
        }
        try {
            Cipher cipher = Cipher.getInstance("", new BouncyCastleProvider());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(cipherTextData);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            throw new Exception("");
        } catch (IllegalBlockSizeException e) {
            throw new Exception("");
        } catch (BadPaddingException e) {
            throw new Exception("");
        }
        return null;
    }


    /**
     * Lowercase hex digits indexed by nibble value 0 to 15.
     */
    private static final char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes each byte as two lowercase hex digits and puts one space between bytes, with none at
     * the end; {0x0A, (byte) 0xFF} becomes "0a ff", and an empty array gives "".
     */
    public static String bytesToHexSpaced(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < bytes.length; j++) {
            // Masking before the unsigned shift keeps the sign from spreading: byte -1 widens to
            // 0xFFFFFFFF, & 0xF0 leaves 0xF0, and >>> 4 gives index 15.
            sb.append(hexDigit[(bytes[j] & 0XF0) >>> 4]);
            sb.append(hexDigit[bytes[j] & 0XF]);
            if (j < bytes.length - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Reads the string as character pairs and accepts either case. With an odd length the last
     * character is ignored, so "abcde" gives 2 bytes. Non-hex characters are not rejected; indexOf
     * returns -1 for them and that value is combined into the byte. The byte count is also printed
     * to standard output.
     */
    public static byte[] hexToBytes(String src) {
        int byteLen = src.length() / 2;
        System.out.println(byteLen);
        byte[] ret = new byte[byteLen];
        char[] tmps = src.toCharArray();
        for (int i = 0; i < byteLen; i++) {
            // High nibble shifted left 4 and ORed with the low nibble: "1f" gives (1 << 4) | 15 =
            // 31 = 0x1F, and "ff" gives 255, which the cast stores as -1.
            ret[i] = (byte) ((hexCharToByte(tmps[i * 2]) << 4) | hexCharToByte(tmps[i * 2 + 1]));
        }
        return ret;
    }

    /**
     * Upper-casing first lets 'a' to 'f' be found in the uppercase lookup string.
     */
    private static byte hexCharToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
    }

    /**
     * Returns null for null or empty input. The whole string is upper-cased once up front so that
     * hexCharToByteUpper can look each character up without folding case. Odd lengths drop the
     * last character, as in hexToBytes.
     */
    public static byte[] hexToBytesUpper(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String src = hexString.toUpperCase();
        int byteLen = src.length() / 2;
        char[] tmps = src.toCharArray();
        byte[] ret = new byte[byteLen];

        for (int i = 0; i < byteLen; i++) {
            ret[i] = (byte) ((hexCharToByteUpper(tmps[i * 2]) << 4) | hexCharToByteUpper(tmps[i * 2 + 1]));
        }
        return ret;
    }

    private static byte hexCharToByteUpper(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 通过私钥写签名
     * @param data
     * @return
     */
    public byte[] sign(byte[] data) {
        // Signs with whatever is in the privateKey field. Any failure, including one from
        // initSign, is printed and null is returned.
        try
        {
            Signature sign = Signature.getInstance("");
            sign.initSign(privateKey);
            sign.update(data);
            byte[] sin = sign.sign();
            return sin;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 验证签名
     * @param data
     * @param sign
     * @return
     */
    boolean verify(byte[] data, byte[] sign){
        // Starting at false means any exception in the block below also gives false, so the caller
        // cannot tell a failed verification from an error.
        boolean result=false;
        try
        {
            Signature signature = Signature.getInstance("");
            signature.initVerify(publicKey);
            signature.update(data);
            result = signature.verify(sign);
        }
        catch (Exception e)
        {
            System.out.println("");
        }
        return result;
    }
    /**
     * Runs a round trip: it builds the public key from a modulus and exponent, loads the private
     * key from a file, then encrypts, decrypts, signs and verifies while printing lengths and hex.
     * Key-loading failures are only printed, so the later steps still run.
     */
    public static void main(String[] args) {
        RsaUtil rsa=new RsaUtil();

        try {
            rsa.setPublicKey(new BigInteger(""),new BigInteger(""));
            rsa.loadPrivateKey(new FileInputStream(new File("")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            byte[]ret=rsa.encryptWithPublicKey("".getBytes());
            System.out.println(""+ret.length);
            System.out.println(RsaUtil.bytesToHexSpaced(ret));
            byte[]rem=rsa.decryptWithPrivateKey(ret);
            System.out.println(""+rem.length);
            System.out.println(new String(rem, ""));
            byte[]sig=rsa.sign("".getBytes(""));
            System.out.println(""+sig.length);
            System.out.println(RsaUtil.bytesToHexSpaced(sig));
            if(rsa.verify("".getBytes(""), sig)){
                System.out.println("");
            }else{
                System.out.println("");
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Both strings are parsed as base-16 numbers; "10001" gives the exponent 65537. A non-hex
     * string throws NumberFormatException, which is not caught here. Key-factory errors are only
     * printed and leave the field unchanged.
     */
    public void setPublicKey(String modulus,String publicExponent){

        RSAPublicKeySpec keySpec = null;
        try {
            KeyFactory keyFactory = null;
            keyFactory = KeyFactory.getInstance("RSA");
            keySpec  = new RSAPublicKeySpec(new BigInteger(modulus,16),
                    new BigInteger(publicExponent,16));
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            this.publicKey= (RSAPublicKey) publicKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes values that are already parsed, as main uses, and handles errors in the same way as
     * the String overload.
     */
    public void setPublicKey(BigInteger modulus,BigInteger publicExponent){
        try {
            KeyFactory keyFactory=KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpec=new RSAPublicKeySpec(modulus,publicExponent);;
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            this.publicKey= (RSAPublicKey) publicKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

}
