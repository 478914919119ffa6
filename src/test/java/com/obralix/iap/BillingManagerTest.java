/*
 * Checks BillingManager and Security against purchases signed with an RSA key pair that is
 * generated once for the class. A purchase is JSON signed with the private key, and the licence
 * key is the base64 form of the public key, so Security can verify it. The billing client's
 * handPurchase places a purchase in the store, and the manager reports each outcome as an
 * IapHelper line "onPurchaseUpdated code sku payload". The helpers wait on those lines, read the
 * payload back and list what the store still holds. The tests cover replay on connect, the
 * purchase flow's answers, consume and acknowledge, and the signature rules.
 */
package com.obralix.iap;

import static com.talbevia.gameutils.TestSupport.countLogged;
import static com.talbevia.gameutils.TestSupport.idleUntil;
import static com.talbevia.gameutils.TestSupport.idleUntilLogged;
import static com.talbevia.gameutils.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Generating a 2048-bit key is slow, so it is done once, and every purchase and the licence
     * key share it.
     */
    private static final KeyPair keys = newKeys();
    /**
     * getEncoded on an RSA public key gives X.509 SubjectPublicKeyInfo bytes, which is the form
     * Security decodes with X509EncodedKeySpec.
     */
    private static final String licenseKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Boolean> acks = new ArrayList<>();
    private BillingManager manager;

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A field initialiser cannot throw checked exceptions, so a missing RSA provider is
            // rethrown as an error that fails the class.
            throw new AssertionError(e);
        }
    }

    private static String sign(String data) throws Exception {
        // This is the same algorithm and the same UTF-8 bytes that Security.verifyPurchase checks,
        // so signatures made here verify there.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String purchaseJson(String sku, boolean acknowledged) throws Exception {
        // The token is derived from the sku, so a test can name it directly, as with tok-box;
        // purchaseState 0 is a completed purchase.
        return new JSONObject().put("productId", sku).put("purchaseToken", "tok-" + sku)
                .put("purchaseState", 0).put("acknowledged", acknowledged).toString();
    }

    /** A purchase signed by this test's key. */
    private static Purchase signed(String sku, boolean acknowledged) throws Exception {
        String json = purchaseJson(sku, acknowledged);
        // The signature covers this exact JSON string, so any change to the text makes
        // verification fail.
        return new Purchase(json, sign(json));
    }

    private void connect(String... skus) {
        // Each sku ends in a dash and a digit; here -0 entries end up consumed, and -1 entries
        // stay held once they are acknowledged.
        manager = new BillingManager(act, licenseKey, List.of(skus));
        // Connection and the details query are both done once the manager has logged details
        // response 0.
        idleUntil(() -> countLogged("BillingManager", "SkuDetails response: 0") > 0);
    }

    private static List<String> heldSkus() {
        List<String> skus = new ArrayList<>();
        // A new client sees the same held purchases, and "+ack" lets the assertions tell
        // held-and-acknowledged from merely held.
        for (Purchase p : BillingClient.newBuilder(null).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            skus.add(p.getSku() + (p.isAcknowledged() ? "+ack" : ""));
        }
        return skus;
    }

    private static String reported(int code, String sku) {
        // Returns the payload after the first matching prefix, or null when there is no such
        // report; an empty string means a report with no payload.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("IapHelper").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("onPurchaseUpdated " + code + " " + sku + " "))
                .findFirst().map(m -> m.substring(("onPurchaseUpdated " + code + " " + sku + " ").length())).orElse(null);
    }

    @After
    public void tearDown() {
        // A test that destroys the manager itself sets it to null, so it is not destroyed a second
        // time here.
        if (manager != null) manager.destroy();
    }

    @Test
    public void connectionGivesDetailsAndReplaysOwnedPurchases() throws Exception {
        // These purchases are in the store before connection, so they can only reach the game
        // through the replay done on connect.
        BillingClient.handPurchase(signed("gold", false));
        BillingClient.handPurchase(signed("gems", true));
        connect("gold-0", "gems-0");

        // Details are listed by the bare product id, without the dash suffix.
        assertTrue(logged("IapHelper", "onSkuDetailsResponse 0 [{\"productId\":\"gold\",\"type\":\"inapp\"}, {\"productId\":\"gems\",\"type\":\"inapp\"}]"));
        JSONObject gold = new JSONObject(reported(0, "gold"));
        assertEquals("tok-gold", gold.getString("purchaseToken"));
        assertEquals(purchaseJson("gold", false), gold.getString("originalJson"));
        // The acknowledged consumable is consumed so it can be bought again.
        idleUntil(() -> !heldSkus().contains("gems+ack"));
    }

    @Test
    public void purchaseFlowAnswers() throws Exception {
        BillingClient.handPurchase(signed("vip", true));
        connect("coin-0", "vip-1");

        // An sku outside the manager's list is answered with code 4 and an empty payload.
        manager.initiatePurchaseFlow("unknown");
        assertEquals("", reported(4, "unknown"));

        manager.initiatePurchaseFlow("vip");
        // Buying the already held vip is answered with code 9 and the held purchase's JSON.
        assertEquals("tok-vip", new JSONObject(reported(9, "vip")).getString("purchaseToken"));

        manager.initiatePurchaseFlow("coin");
        idleUntilLogged("IapHelper", "onPurchaseUpdated 1 coin ");
        manager.initiatePurchaseFlow("coin");
        manager.resume();
        // Two flows followed by a resume leave exactly two code 1 reports for coin, checked
        // without running the looper.
        assertEquals(2, countLogged("IapHelper", "onPurchaseUpdated 1 coin "));

        BillingClient.handPurchase(signed("coin", false));
        // A purchase that arrives after connection is verified and reported with code 0.
        idleUntil(() -> reported(0, "coin") != null);
        String json = purchaseJson("coin", false);
        assertEquals(json, new JSONObject(reported(0, "coin")).getString("originalJson"));

        // coin2's JSON carries coin's signature, so verification fails and the manager reports
        // code 5.
        BillingClient.handPurchase(new Purchase(purchaseJson("coin2", false), sign(json)));
        idleUntilLogged("IapHelper", "onPurchaseUpdated 5 coin2 ");
    }

    @Test
    public void consumeAndAcknowledgeDropTokenOnlyOnOk() throws Exception {
        connect("pack-0", "pro-1", "box-0");
        BillingClient.handPurchase(signed("pack", false));
        BillingClient.handPurchase(signed("pro", false));
        BillingClient.handPurchase(signed("box", false));
        // box is handed in last, and the wait is for its report.
        idleUntil(() -> reported(0, "box") != null);

        manager.ackPurchase("pack", acks::add);
        // A null callback is accepted; only pack's result is collected.
        manager.ackPurchase("pro", null);
        idleUntil(() -> acks.size() == 1);
        assertEquals(List.of(true), acks);
        assertFalse(heldSkus().contains("pack"));
        // The consumable pack is gone from the store, while pro is acknowledged and still held.
        assertTrue(heldSkus().contains("pro+ack"));

        // The store no longer holds box: consuming fails and the token is kept for a retry.
        BillingClient.newBuilder(null).build().consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken("tok-box").build(), (result, token) -> { });
        manager.ackPurchase("box", acks::add);
        idleUntil(() -> acks.size() == 2);
        manager.ackPurchase("box", acks::add);
        idleUntil(() -> acks.size() == 3);
        // Both box attempts answer false, because the store no longer holds the purchase.
        assertEquals(List.of(true, false, false), acks);

        manager.destroy();
        manager.initiatePurchaseFlow("pack");
        // After destroy, even a known sku is answered with code 4 and an empty payload.
        assertEquals("", reported(4, "pack"));
        // The manager is already destroyed, so tearDown must skip it.
        manager = null;
    }

    @Test
    public void verifyPurchaseRules() throws Exception {
        String json = purchaseJson("x", false);
        String sig = sign(json);
        assertTrue(Security.verifyPurchase(licenseKey, json, sig));
        // Changing the data breaks the signature, so the result is false rather than an exception.
        assertFalse(Security.verifyPurchase(licenseKey, json.replace("x", "y"), sig));
        // A well-formed base64 value that is not a signature of this data gives false.
        assertFalse(Security.verifyPurchase(licenseKey, json, "bm35DRCon6ymryK4qSWg"));
        // Empty input is rejected before the key is parsed, so an empty key gives false and no
        // exception.
        assertFalse(Security.verifyPurchase("", json, sig));
        assertFalse(Security.verifyPurchase(licenseKey, json, ""));
        // A key that decodes but is not a valid X.509 key surfaces as IOException, not as false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", json, sig));
    }
}
