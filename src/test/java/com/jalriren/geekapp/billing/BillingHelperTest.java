/*
 * Tests BillingHelper against PaidService, a billing service object bound through Robolectric's
 * shadows, with a new RSA key pair per test whose public key the helper is given. The callbacks
 * write into the fields result and purchase, so each step sets result to null, acts, and reads it
 * afterwards. bound registers the service and completes setup, buy runs one purchase flow and
 * feeds back a signed result, and key and sign produce the Base64 key and signatures the helper
 * verifies.
 */
package com.jalriren.geekapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.jalriren.geekapp.R;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * The request code given to launchPurchaseFlow; a result with any other code is not handled.
     */
    static final int REQUEST = 99875852;
    /**
     * Purchase JSON whose sku "vip" and token "tok" the tests expect back from Purchase.
     */
    static final String DATA = "{\"productId\":\"vip\",\"purchaseToken\":\"tok\"}";

    Application app;
    Activity activity;
    KeyPair keys;
    PaidService service = new PaidService();
    BillingResult result;
    Purchase purchase;

    /** A billing service set up by the test only: it sells anything and consumes what it is given. */
    class PaidService extends IInAppBillingService.Stub {
        Bundle owned = new Bundle();
        String consumed;

        /**
         * Returns 0 for every query, which lets bound's setup succeed.
         */
        public int isBillingSupported(int api, String pkg, String type) {
            return 0;
        }

        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // An empty immutable PendingIntent; the tests never fire it and answer through
            // handleActivityResult instead.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * Returns whatever the test put into owned, which is empty by default.
         */
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            return owned;
        }

        public int consumePurchase(int api, String pkg, String token) {
            // Records the token so the test can check which purchase was consumed.
            consumed = token;
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    public void withoutPlayStoreSetupAndPurchaseFail() {
        BillingHelper helper = new BillingHelper(app, app.getString(R.string.inapp_public_key));
        helper.startSetup(r -> result = r);
        // With no billing service to resolve, setup reports response 3 and the purchase flow then
        // fails at once.
        assertEquals(3, result.getResponse());
        result = null;
        helper.launchPurchaseFlow(activity, "vip", REQUEST, this::purchased, "x");
        assertTrue(result.isFailure());
        assertNull(purchase);
        // A result for a flow that never started is not handled.
        assertFalse(helper.handleActivityResult(REQUEST, Activity.RESULT_OK, paid(DATA, sign(keys, DATA))));
    }

    @Test
    public void onlyAPurchaseSignedWithTheAppKeyIsPaid() throws Exception {
        BillingHelper helper = bound(key(keys));
        // A signature made with another key is reported as 6.
        assertEquals(6, buy(helper, DATA, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), DATA)));
        // Data changed after signing also gives 6, because the signature no longer matches.
        assertEquals(6, buy(helper, DATA.replace("tok", "tok2"), sign(keys, DATA)));
        helper.launchPurchaseFlow(activity, "vip", REQUEST, this::purchased, "x");
        assertFalse(helper.handleActivityResult(REQUEST + 1, Activity.RESULT_OK, paid(DATA, sign(keys, DATA))));
        // A cancelled result is still handled, and it is reported as 1.
        assertTrue(helper.handleActivityResult(REQUEST, Activity.RESULT_CANCELED, null));
        assertEquals(1, result.getResponse());
        // Only data signed with the key the helper holds succeeds, and the resulting Purchase
        // gives back DATA's sku and token.
        assertEquals(0, buy(helper, DATA, sign(keys, DATA)));
        assertEquals("vip", purchase.getSku());
        assertEquals("tok", purchase.getToken());
        // A helper built with the app's own key rejects a signature made with the test key.
        assertEquals(6, buy(bound(app.getString(R.string.inapp_public_key)), DATA, sign(keys, DATA)));
    }

    @Test
    public void ownedPurchaseIsQueriedAndConsumed() throws Exception {
        BillingHelper helper = bound(key(keys));
        // The two lists are parallel: signature i signs data entry i.
        service.owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(DATA)));
        service.owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(sign(keys, DATA))));
        Inventory[] inventory = new Inventory[1];
        result = null;
        helper.queryInventoryAsync((r, inv) -> {
            result = r;
            inventory[0] = inv;
        });
        // The callbacks arrive later, so await polls until result is set.
        await();
        assertTrue(result.isSuccess());
        result = null;
        helper.consumeAsync(inventory[0].getPurchase("vip"), (p, r) -> result = r);
        await();
        assertTrue(result.isSuccess());
        assertEquals("tok", service.consumed);
    }

    void purchased(BillingResult r, Purchase p) {
        result = r;
        purchase = p;
    }

    BillingHelper bound(String key) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        // Registering the bind intent and the service with the shadows lets the helper's bind
        // reach PaidService.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
        BillingHelper helper = new BillingHelper(app, key);
        helper.startSetup(r -> result = r);
        // Idling delivers the service connection, after which setup reports its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
        return helper;
    }

    /** Buys through the helper with the service's answer; returns the reported response. */
    int buy(BillingHelper helper, String data, String signature) {
        result = null;
        helper.launchPurchaseFlow(activity, "vip", REQUEST, this::purchased, "x");
        // Launching reports nothing yet; the response comes only with the activity result.
        assertNull(result);
        assertTrue(helper.handleActivityResult(REQUEST, Activity.RESULT_OK, paid(data, signature)));
        return result.getResponse();
    }

    static Intent paid(String data, String signature) {
        // A result intent with response code 0 and the given data and signature as extras.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    static String key(KeyPair pair) {
        // Base64 of the public key's X.509 encoding.
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    static String sign(KeyPair pair, String data) {
        try {
            // SHA1withRSA over the UTF-8 bytes, Base64-encoded, matching the key form key()
            // produces.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(pair.getPrivate());
            s.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            // Checked exceptions become test failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    void await() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds in all, idling the main looper each round
        // so posted callbacks run, and stopping as soon as result is set.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
