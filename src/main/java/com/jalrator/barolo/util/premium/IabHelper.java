package com.jalrator.barolo.util.premium;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): setup, purchase flow, owned items and
 * consumption. Results come back through the listeners on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    private final Context context;
    private final String publicKey;
    private IInAppBillingService service;
    private boolean setupDone = false;
    private boolean asyncInProgress = false;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * base64PublicKey is the store's licence key of the app.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESC.length) return RESPONSE_DESC[code];
        switch (code) {
            case IABHELPER_BAD_RESPONSE:
                return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED:
                return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return code + ":User cancelled";
            default:
                return code + ":Unknown";
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        this.service = new IInAppBillingService(this.context);
        int response = this.service.isBillingSupported(API_VERSION, this.context.getPackageName(), ITEM_TYPE_INAPP);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            this.service = null;
            listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            return;
        }
        this.setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    private void flagStartAsync() throws IabAsyncInProgressException {
        if (this.asyncInProgress) throw new IabAsyncInProgressException("Another async operation is in progress.");
        this.asyncInProgress = true;
    }

    public void flagEndAsync() {
        this.asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (!this.setupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Billing is not set up."), null);
            return;
        }
        flagStartAsync();
        Bundle buyIntentBundle = this.service.getBuyIntent(API_VERSION, this.context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        this.purchasingItemType = ITEM_TYPE_INAPP;
        this.purchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Takes the store's answer to the purchase flow; false when the result is not one of ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) return false;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                if (verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    purchase = new Purchase(this.purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(response, "Problem purchasing item.");
        }
        if (this.purchaseListener != null) this.purchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Whether signature is the store's SHA1withRSA signature of data under the licence key
     * (base64 X.509); an empty or unreadable key verifies nothing.
     */
    private boolean verifyPurchase(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.publicKey, Base64.DEFAULT))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * The items the user owns and has not consumed yet, those whose signature verifies.
     */
    public Inventory queryInventory() throws IabException {
        if (!this.setupDone) throw new IabException(IABHELPER_BAD_RESPONSE, "Billing is not set up.");
        Bundle owned = this.service.getPurchases(API_VERSION, this.context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory.");
        Inventory inventory = new Inventory();
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        try {
            for (int i = 0; i < purchaseData.size(); i++) {
                if (!verifyPurchase(purchaseData.get(i), signatures.get(i))) continue;
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i));
                inventory.purchaseMap.put(purchase.sku, purchase);
            }
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.", e);
        }
        return inventory;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int response = service == null ? IABHELPER_BAD_RESPONSE
                        : service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, new IabResult(response,
                                response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.sku : "Error consuming sku " + purchase.sku));
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        this.setupDone = false;
        this.service = null;
        this.purchaseListener = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
