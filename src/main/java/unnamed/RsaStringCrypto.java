/*
 * Turns strings into RSA ciphertext and signatures and back, with keys carried as Base64 text.
 * encrypt URL-encodes the plaintext, cuts its bytes into 100-byte pieces and encrypts each one
 * with PKCS#1 v1.5 padding under a key from decodePublicKey, then Base64-encodes the joined
 * blocks; decrypt reads 128-byte blocks, decrypts each with a key from decodePrivateKey and
 * URL-decodes the joined result. generateKeyPairMap makes a 1024-bit pair whose encodeKey strings
 * are the form both decode methods expect. sign and verify work on the UTF-8 bytes of the content
 * and return null or false when anything throws.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RsaStringCrypto {
    public static final String ALGORITHM_NAME = "";

    /**
     * A 1024-bit key like the one generateKeyPairMap makes has a 128-byte modulus, so PKCS#1 v1.5
     * allows at most 128 - 11 = 117 input bytes per block; 100-byte pieces stay under that, and
     * each piece becomes one 128-byte block, which is the size decrypt reads.
     */
    public static String encrypt(String plain,String pubKey) throws Exception {
        PublicKey key=decodePublicKey(pubKey);
        Cipher cipher=Cipher.getInstance(
                        "RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // URL-encoding leaves only ASCII characters, so the later getBytes() gives the same bytes
        // whatever the platform charset is; "a b" becomes "a+b", and decrypt reverses this with
        // URLDecoder.
        plain= URLEncoder.encode(plain,"utf-8");
        // 对数据分段加密
        ByteArrayInputStream in= new ByteArrayInputStream(plain.getBytes());
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[]buf=new byte[100];
        int ret;
        while((ret=in.read(buf))!=-1){
            byte[]b;
            // A full read uses buf as it is. A short last read is copied into an array of exactly
            // that length so no stale bytes from the previous piece get encrypted; 250 bytes are
            // read as 100, 100 and 50.
            if(100==ret){
                b=buf;
            }else{
                b=new byte[ret];
                for(int i=0;i<ret;i++){
                    b[i]=buf[i];
                }
            }
            // Each piece is encrypted as its own RSA block and the blocks are simply joined, so
            // 250 input bytes give 3 blocks, or 384 bytes with a 1024-bit key.
            out.write(cipher.doFinal(b));
        }
        return Base64.encode(out.toByteArray());
    }

    /**
     * The decoded input is read as 128-byte blocks, matching encrypt's output under a 1024-bit
     * key. A shorter trailing block is passed to the cipher at its actual length.
     */
    public static String decrypt(String cipherText,String privateKeyStr) throws Exception {
        PrivateKey key=decodePrivateKey( privateKeyStr);
        Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        //base64 decode
        ByteArrayInputStream in= new ByteArrayInputStream(Base64.decode(cipherText));
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[]buf =new byte[128];
        int ret;
        while((ret=in.read(buf))!=-1){
            byte[]cipherBlock;
            if(128==ret){
                cipherBlock=buf;
            }else{
                cipherBlock=new byte[ret];
                for(int i=0;i<ret;i++){
                    cipherBlock[i]=buf[i];
                }
            }
            out.write(cipher.doFinal(cipherBlock));
        }
        // The decrypted pieces are joined before URL-decoding, so a percent escape that encrypt
        // split across two 100-byte pieces is whole again when URLDecoder sees it.
        return URLDecoder.decode(new String(out.toByteArray(),"utf-8"),"utf-8");
    }

    /**
     * Decodes the PKCS#8 key in the same way as decodePrivateKey and returns the signature as
     * Base64. Any failure is printed and null is returned, so callers must check for null.
     */
    public static String sign(String content,String privateKeyStr)  {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( Base64.decode(privateKeyStr) );
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            java.security.Signature signature = java.security.Signature
                .getInstance("");

            signature.initSign(priKey);
            signature.update(content.getBytes("utf-8"));

            byte[] signed = signature.sign();

            return Base64.encode(signed);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The public key is read as X.509 Base64, as in decodePublicKey. A false result can mean a
     * non-matching signature or any exception, such as malformed Base64 or a bad key, because both
     * end in false.
     */
    public static boolean verify(String content,String signedStr,String pubKey){
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(pubKey);
            PublicKey pubKeyObj = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            java.security.Signature signature = java.security.Signature
                .getInstance("");

            signature.initVerify(pubKeyObj);
            signature.update(content.getBytes("utf-8"));

            boolean bverify = signature.verify( Base64.decode(signedStr) );
            return bverify;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Expects Base64 of a PKCS#8 DER private key, the form encodeKey produces for an RSA private
     * key.
     */
    public static PrivateKey decodePrivateKey(String privateKeyBase64) throws Exception{
        byte[] buffer= Base64.decode(privateKeyBase64);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo DER key, the form encodeKey produces for an
     * RSA public key.
     */
    public static PublicKey decodePublicKey(String publicKeyBase64) throws Exception{
        byte[] buffer= Base64.decode(publicKeyBase64);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        return keyFactory.generatePublic(keySpec);
    }


    /**
     * getEncoded gives PKCS#8 bytes for an RSA private key and X.509 bytes for a public key, so
     * each output fits the matching decode method.
     */
    public static String encodeKey(Key key)throws Exception{
        return Base64.encode(key.getEncoded());
    }

    /**
     * Each call returns a new HashMap holding a fresh 1024-bit pair under the keys "publicKey" and
     * "privateKey", ready for encrypt/verify and decrypt/sign.
     */
    public static Map<String,String> generateKeyPairMap()throws Exception{
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize( 1024 );
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

        String publicKeyStr=encodeKey(publicKey);
        String privateKeyStr=encodeKey(privateKey);
        Map<String,String>result=new HashMap<String, String>();
        result.put("publicKey", publicKeyStr);
        result.put("privateKey", privateKeyStr);
        return result;
    }



    public static void main(String[]args){
    }

}
