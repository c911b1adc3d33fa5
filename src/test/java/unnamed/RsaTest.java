package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Map;
import org.junit.Test;

/**
 * RSA as far as the code's own text lets it: the signature algorithm names and RsaUtil's cipher
 * name and key headers are blank literals, so the calls that need them fail.
 */
public class RsaTest {

    @Test
    public void stringCryptoEncryptsInBlocksAndCannotSign() throws Exception {
        Map<String, String> keys = RsaStringCrypto.generateKeyPairMap();
        String plain = "txn=T-1&amount=150.00&note=" + "receipt for the café ".repeat(8);
        String cipher = RsaStringCrypto.encrypt(plain, keys.get("publicKey"));
        assertEquals(plain, RsaStringCrypto.decrypt(cipher, keys.get("privateKey")));

        assertNull(RsaStringCrypto.sign(plain, keys.get("privateKey")));
        assertFalse(RsaStringCrypto.verify(plain, cipher, keys.get("publicKey")));
    }

    @Test
    public void rsaUtilLoadsKeysButCannotEncrypt() throws Exception {
        RsaUtil generated = new RsaUtil();
        generated.generateKeyPair();
        assertEquals(2048, generated.getPublicKey().getModulus().bitLength());
        String mime = java.util.Base64.getMimeEncoder().encodeToString(generated.getPrivateKey().getEncoded());

        RsaUtil loaded = new RsaUtil();
        loaded.loadPublicKey(Base64.encode(generated.getPublicKey().getEncoded()));
        loaded.loadPrivateKey(new ByteArrayInputStream(
                ("-----BEGIN PRIVATE KEY-----\n" + mime + "\n-----END PRIVATE KEY-----\n").getBytes()));
        assertEquals(generated.getPublicKey(), loaded.getPublicKey());
        assertEquals(generated.getPrivateKey(), loaded.getPrivateKey());

        RsaUtil fromNumbers = new RsaUtil();
        fromNumbers.setPublicKey(generated.getPublicKey().getModulus().toString(16),
                generated.getPublicKey().getPublicExponent().toString(16));
        assertEquals(generated.getPublicKey(), fromNumbers.getPublicKey());

        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, RsaUtil.hexToBytes("0abc"));

        try {
            loaded.encryptWithPublicKey("PIN block".getBytes());
            fail("the blank cipher name has no provider");
        } catch (Exception expected) {
            // as written
        }
    }
}
