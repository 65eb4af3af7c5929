/*
 * Checks purchase signature verification against a key pair generated in the test. Data signed
 * with the private key passes against the Base64 public key, and any change to the data, the
 * signature or the key gives false. A key string that is valid Base64 but is not a key ends in an
 * IOException instead.
 */
package com.norvetix.android.qrad.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void verifiesOnlyDataSignedWithTheKeysPartner() throws Exception {
        // A new key pair is made on every run, so the test holds no fixed key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"premium\"}";
        // For the first assertion to pass, the verifier must use this algorithm and the UTF-8
        // bytes of the data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, data, signature));
        // The same signature over changed data fails, so the content is checked and not just the
        // format.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data.replace("premium", "basic"), signature));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data, "not base64 !"));
        // An empty key gives false, while the malformed non-empty key in the next test throws.
        assertFalse(PurchaseVerifier.verifyPurchase("", data, signature));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data, ""));
    }

    @Test(expected = IOException.class)
    public void aMalformedKeyIsAnIOException() throws Exception {
        PurchaseVerifier.verifyPurchase("bm90IGEga2V5", "{}", "c2lnbmF0dXJl");
    }
}
