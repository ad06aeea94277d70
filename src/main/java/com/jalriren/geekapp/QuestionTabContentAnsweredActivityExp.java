/*
 * Reads the sku, the question text and the amount from the intent, then starts billing setup. A
 * purchase passes through a chain of callbacks. launchPurchaseFlow starts the buy screen, and its
 * result reaches BillingHelper through onActivityResult. purchaseFinishedListener checks the sku
 * and asks for the inventory. inventoryListener consumes this sku's owned purchase.
 * consumeFinishedListener records the question id in the AUTH preferences and closes the screen. A
 * failure at any step shows "Purchase Failed" and ends the chain. The helper is disposed in
 * onDestroy.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.geekapp.billing.BillingHelper;
import com.jalriren.geekapp.billing.BillingResult;
import com.jalriren.geekapp.billing.Inventory;
import com.jalriren.geekapp.billing.Purchase;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;

import java.util.HashSet;
import java.util.Set;

/**
 * An answered question not yet paid for: shows the question and its amount, and buys the answer's
 * in-app "sku". Once the purchase is consumed the question's id joins the PAID_QUESTION_ID set,
 * and FeedbackFragment then opens AnswerActivity for it.
 */
public class QuestionTabContentAnsweredActivityExp extends Activity {
    private static final String TAG = QuestionTabContentAnsweredActivityExp.class.getSimpleName();
    BillingHelper billingHelper;
    /**
     * The sku to buy. It is compared with the sku of the finished purchase and used to find the
     * purchase in the inventory.
     */
    String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_answered_exp);

        sku = getIntent().getStringExtra("sku");
        ((TextView) findViewById(R.id.questionTV)).setText(getIntent().getStringExtra("question"));
        ((TextView) findViewById(R.id.amountTV)).setText(getIntent().getStringExtra("amount"));

        billingHelper = new BillingHelper(this, getString(R.string.inapp_public_key));
        // Setup runs asynchronously and its result is only logged. A buy tap before setup succeeds
        // fails in launchPurchaseFlow's setup check and shows "Purchase Failed".
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(TAG, "In-app Billing setup finished: " + result.getMessage());
            }
        });

        findViewById(R.id.buyAnswerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 10001 returns through onActivityResult, where BillingHelper matches
                // it to this flow. The last argument is passed to the service as the purchase's
                // extra data.
                billingHelper.launchPurchaseFlow(QuestionTabContentAnsweredActivityExp.this,
                        sku, 10001, purchaseFinishedListener, "answerpaymenttoken");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns false for results that don't belong to its pending purchase
        // flow, and only those reach the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void purchaseFailed() {
        Toast.makeText(this, "Purchase Failed", Toast.LENGTH_SHORT).show();
    }

    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // A failed result comes with a null purchase. The failure test comes first so that ||
            // short-circuits before getSku is called.
            if (result.isFailure() || !purchase.getSku().equals(sku)) {
                purchaseFailed();
                return;
            }
            // The purchase is not consumed directly here. The one consumed is looked up again in
            // the freshly queried, signature-checked inventory.
            billingHelper.queryInventoryAsync(inventoryListener);
        }
    };

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryReceived(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                purchaseFailed();
                return;
            }
            // getPurchase returns null when the sku is not owned, and consumeAsync then reports a
            // "Nothing to consume" failure.
            billingHelper.consumeAsync(inventory.getPurchase(sku), consumeFinishedListener);
        }
    };

    BillingHelper.ConsumeFinishedListener consumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            if (result.isSuccess()) {
                SharedPreferences prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);
                // A copy: the set getStringSet returns must not be changed.
                Set<String> paidIds = new HashSet<String>(prefs.getStringSet(
                        PrefKey.PAID_QUESTION_ID.getKey(), new HashSet<String>()));
                // The id is read as a long, with 0 when the extra is missing, and stored as a
                // decimal string. For example, 42 is stored as "42".
                paidIds.add(String.valueOf(getIntent().getLongExtra("questionId", 0)));
                // commit writes synchronously, so the set is saved before finish closes the
                // screen.
                prefs.edit().putStringSet(PrefKey.PAID_QUESTION_ID.getKey(), paidIds).commit();

                Toast.makeText(getApplicationContext(), "Payment successful. Answer unlocked",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                purchaseFailed();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose unbinds the billing service and drops any pending purchase listener.
        billingHelper.dispose();
    }
}
