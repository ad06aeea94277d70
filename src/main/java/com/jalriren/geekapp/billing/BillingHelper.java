/*
 * Wraps the in-app billing service's binder. startSetup binds the service and marks setup done
 * only when it supports in-app products. launchPurchaseFlow starts the buy screen and stores the
 * request code and listener, which handleActivityResult matches and clears. queryInventoryAsync
 * and consumeAsync each make their service call on a new thread and post the result back through a
 * main-looper Handler. launchPurchaseFlow, queryInventoryAsync and consumeAsync first check
 * setupDone, so they fail with BILLING_UNAVAILABLE before setup succeeds or after dispose.
 * failure() turns exceptions into BillingResults, so listeners get a result, not a throw.
 */
package com.jalriren.geekapp.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Buys and consumes in-app products through Google Play's in-app billing
 * service (version 3). Every purchase's signature is checked against the
 * app's public key. Listeners are called on the main thread.
 */
public class BillingHelper {
    // Response codes of the billing service
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;

    /**
     * API is the service version passed to every call, and INAPP is the product type every call
     * uses.
     */
    static final int API = 3;
    static final String INAPP = "inapp";

    final Context ctx;
    final String publicKey;
    /**
     * Worker threads post their callbacks through this handler, so listeners run on the main
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the connection callbacks write it on the main thread and the worker threads
     * read it.
     */
    volatile IInAppBillingService service;
    ServiceConnection connection;
    boolean bound;
    volatile boolean setupDone;
    /**
     * The request code and listener of the pending purchase flow. A non-null listener means a flow
     * is waiting for its result.
     */
    int requestCode;
    PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context ctx, String base64PublicKey) {
        this.ctx = ctx;
        this.publicKey = base64PublicKey;
    }

    /** Binds the billing service and asks whether it sells in-app products. */
    public void startSetup(final SetupFinishedListener l) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null interface is treated as BILLING_UNAVAILABLE below, so no call is made on
                // it.
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult r;
                try {
                    int response = service == null ? BILLING_UNAVAILABLE
                            : service.isBillingSupported(API, ctx.getPackageName(), INAPP);
                    r = new BillingResult(response, response == OK ? "Setup successful"
                            : "In-app billing not supported");
                } catch (Exception e) {
                    r = failure(e);
                }
                // Setup counts as done only when the service answers OK. Any other answer leaves
                // the later calls failing in checkSetup.
                setupDone = r.isSuccess();
                l.onSetupFinished(r);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                // Clearing both makes later calls fail in checkSetup, not call a dead service.
                setupDone = false;
            }
        };
        // The service query comes first, and && short-circuits, so bindService is attempted only
        // when some service handles the intent.
        bound = !ctx.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // When binding fails, the listener is called synchronously inside startSetup, before it
        // returns.
        if (!bound) {
            l.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /** Starts the service's buy screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            PurchaseFinishedListener l, String extraData) {
        try {
            checkSetup();
            Bundle buy = service.getBuyIntent(API, ctx.getPackageName(), sku, INAPP, extraData);
            // responseOf treats a bundle without a response code as OK and a null bundle as ERROR.
            int response = responseOf(buy);
            if (response != OK) {
                throw new BillingException(response, "Unable to buy item");
            }
            PendingIntent pi = buy.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // The request code and listener are stored only after the buy screen has started. If
            // anything throws first, the listener gets the failure at once and no flow is left
            // pending.
            this.requestCode = requestCode;
            purchaseListener = l;
        } catch (Exception e) {
            // A failed flow always reports a null purchase.
            l.onPurchaseFinished(failure(e), null);
        }
    }

    /** Returns false if the result is not that of a purchase flow this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is pending, are left to the
        // caller.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        PurchaseFinishedListener l = purchaseListener;
        // The listener is cleared before it is called, so each flow reports once. A repeated
        // result with the same code then returns false.
        purchaseListener = null;
        try {
            // A non-OK result code, such as a cancel, becomes USER_CANCELED without reading data.
            // A null data gives responseOf(null), which is ERROR.
            int response = resultCode != Activity.RESULT_OK ? USER_CANCELED
                    : responseOf(data == null ? null : data.getExtras());
            if (response != OK) {
                throw new BillingException(response, "Purchase not completed");
            }
            // data is non-null here, because a null data gives ERROR above and throws.
            Purchase p = verified(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            l.onPurchaseFinished(new BillingResult(OK, "Purchase successful"), p);
        } catch (BillingException e) {
            l.onPurchaseFinished(e.getResult(), null);
        }
        return true;
    }

    /** Reads the app's owned purchases off the main thread. */
    public void queryInventoryAsync(final InventoryListener l) {
        new Thread(() -> {
            Inventory inv = new Inventory();
            BillingResult r;
            try {
                checkSetup();
                Bundle b = service.getPurchases(API, ctx.getPackageName(), INAPP, null);
                int response = responseOf(b);
                if (response != OK) {
                    throw new BillingException(response, "Unable to query purchases");
                }
                ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: purchase i is checked against signature i. One
                // unverifiable entry ends the loop, and the listener then gets a failure with the
                // purchases verified so far.
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = verified(data.get(i), signatures.get(i));
                    // Purchases are keyed by sku, so a later entry with the same sku replaces an
                    // earlier one.
                    inv.purchases.put(p.getSku(), p);
                }
                r = new BillingResult(OK, "Inventory refresh successful");
            } catch (Exception e) {
                r = failure(e);
            }
            // r is assigned in several branches, so it is copied into a final local that the
            // lambda can capture.
            BillingResult result = r;
            handler.post(() -> l.onInventoryReceived(result, inv));
        }).start();
    }

    /** Consumes a purchase off the main thread, so that its sku can be bought again. */
    public void consumeAsync(final Purchase p, final ConsumeFinishedListener l) {
        new Thread(() -> {
            BillingResult r;
            try {
                checkSetup();
                // The null check sits inside the try, so a missing purchase reaches the listener
                // as a failure, not as an exception.
                if (p == null) {
                    throw new BillingException(ERROR, "Nothing to consume");
                }
                // The purchase token names the purchase to consume.
                int response = service.consumePurchase(API, ctx.getPackageName(), p.getToken());
                r = new BillingResult(response, response == OK ? "Consumed" : "Unable to consume");
            } catch (Exception e) {
                r = failure(e);
            }
            BillingResult result = r;
            // The purchase goes back as it was passed in, which may be null.
            handler.post(() -> l.onConsumeFinished(p, result));
        }).start();
    }

    /**
     * Unbinds only while bound and resets the flags, so a second call does not unbind again.
     */
    public void dispose() {
        if (bound) {
            ctx.unbindService(connection);
            bound = false;
        }
        setupDone = false;
        service = null;
        purchaseListener = null;
    }

    void checkSetup() throws BillingException {
        if (!setupDone) {
            throw new BillingException(BILLING_UNAVAILABLE, "Billing is not set up");
        }
    }

    /** A bundle without a response code means OK; no bundle at all is an error. */
    static int responseOf(Bundle b) {
        // For example, a bundle whose RESPONSE_CODE is 1 gives 1, a bundle without that key gives
        // OK (0), and a null bundle gives ERROR (6). The Number cast reads the code whether it is
        // stored as an Integer or a Long.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return b == null ? ERROR : o == null ? OK : ((Number) o).intValue();
    }

    static BillingResult failure(Exception e) {
        // A BillingException keeps its own response code and message. Any other exception, such as
        // a remote call failure, becomes ERROR with the exception's text in the message.
        return e instanceof BillingException ? ((BillingException) e).getResult()
                : new BillingResult(ERROR, "Billing error: " + e);
    }

    /** Returns the purchase in the data if the signature matches the public key, else fails. */
    Purchase verified(String data, String signature) throws BillingException {
        try {
            // Checks an SHA1withRSA signature over the UTF-8 bytes of the data, using the base64
            // X.509-encoded public key.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            s.update(data.getBytes("UTF-8"));
            if (s.verify(Base64.decode(signature, Base64.DEFAULT))) {
                JSONObject o = new JSONObject(data);
                // productId becomes the sku and purchaseToken the token. A missing field throws,
                // and the catch below turns that into a verification failure.
                return new Purchase(o.getString("productId"), o.getString("purchaseToken"));
            }
        } catch (Exception e) {
            // an undecodable key, signature or purchase is not verified either
        }
        // Reached on a signature mismatch and on any exception above.
        throw new BillingException(ERROR, "Signature verification failed");
    }
}
