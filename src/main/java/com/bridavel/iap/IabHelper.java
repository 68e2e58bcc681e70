/*
 * Wraps the billing service bound over a service connection. startSetup binds and asks whether
 * in-app billing v3 is supported, and only a zero answer sets mSetupDone, which queryInventory and
 * launchPurchaseFlow require. queryInventory pages through owned purchases. launchPurchaseFlow
 * opens the store's purchase screen and remembers the request code and listener, which
 * handleActivityResult consumes when the result returns. Each purchase must verify against the
 * public key before it becomes a Purchase. dispose unbinds and clears all state, and setup
 * callbacks that arrive after it are ignored.
 */
package com.bridavel.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play in-app billing (API v3) through IInAppBillingService.
 * Purchases count only when their JSON verifies against the app's public key.
 */
public class IabHelper {

    /**
     * The API version and item type are passed with every service call.
     */
    private static final int API = 3;
    private static final String INAPP = "inapp";
    /**
     * The service's code for billing unavailable, also reused for local failures before or during
     * setup.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * These negative codes are produced here, not by the service, so they never collide with the
     * service's codes 0 to 8 listed in getResponseDesc.
     */
    private static final int ERR_REMOTE = -1001;
    private static final int ERR_BAD_RESPONSE = -1002;
    private static final int ERR_VERIFICATION = -1003;
    private static final int ERR_SEND_INTENT = -1004;
    private static final int ERR_USER_CANCELLED = -1005;
    private static final int ERR_UNKNOWN_RESULT = -1006;
    private static final int ERR_UNKNOWN = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Set on connection and cleared on disconnect or dispose; it is only used after mSetupDone is
     * true.
     */
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    private boolean mSetupDone;
    /**
     * Set together with mPurchaseListener when a purchase screen opens; a non-null listener means
     * one purchase is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so binding through it holds no activity;
        // the given context is used when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If nothing resolves the bind intent, failure is reported at once and synchronously,
        // without binding.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service not found"));
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // dispose or a later startSetup replaces mConnection, so a connection from an
                // earlier call reports nothing and leaves the state untouched.
                if (mConnection != this) return; // disposed meanwhile
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Stays at BILLING_UNAVAILABLE if the binder yields no interface.
                int response = BILLING_UNAVAILABLE;
                if (mService != null) {
                    try {
                        response = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
                    } catch (RemoteException e) {
                        response = ERR_REMOTE;
                    }
                }
                // Only a zero reply counts as success; any other code, including ERR_REMOTE, is
                // passed to the listener unchanged.
                mSetupDone = response == 0;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup done" : "In-app billing v3 not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail with "Billing not set up" until startSetup runs again.
                mService = null;
                mSetupDone = false;
            }
        };
        // Stored before bindService because the connected callback compares itself against
        // mConnection.
        mConnection = connection;
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Could not bind billing service"));
        }
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Call only after the setup listener has received code 0; otherwise this throws instead of
        // touching mService.
        if (!mSetupDone) throw new IabException(new IabResult(BILLING_UNAVAILABLE, "Billing not set up"));
        Inventory inventory = new Inventory();
        // Null asks for the first page. Each reply may carry a continuation token for the next
        // page, and the loop stops when the token is null or empty.
        String token = null;
        try {
            do {
                Bundle bundle = mService.getPurchases(API, mContext.getPackageName(), INAPP, token);
                int response = responseCode(bundle);
                if (response != 0) throw new IabException(new IabResult(response, "Could not get purchases"));
                ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> sigs = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Purchase data and signatures are matched by index, so lists of different lengths
                // are rejected as a whole.
                if (data == null || sigs == null || data.size() != sigs.size()) {
                    throw new IabException(new IabResult(ERR_BAD_RESPONSE, "Incomplete purchase lists"));
                }
                for (int i = 0; i < data.size(); i++) {
                    // A purchase whose signature fails is left out silently rather than failing
                    // the query; a later purchase with the same SKU replaces an earlier one in the
                    // inventory.
                    if (verify(data.get(i), sigs.get(i))) inventory.addPurchase(new Purchase(data.get(i)));
                }
                token = bundle.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
        } catch (RemoteException e) {
            throw new IabException(new IabResult(ERR_REMOTE, "Billing service call failed"));
        } catch (JSONException e) {
            throw new IabException(new IabResult(ERR_BAD_RESPONSE, "Unreadable purchase data"));
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Unlike queryInventory, this method reports failures through the listener and never
        // throws.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing not set up"), null);
            return;
        }
        IabResult failure;
        try {
            Bundle bundle = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, payload);
            int response = responseCode(bundle);
            // A zero response without BUY_INTENT falls through to ERR_BAD_RESPONSE.
            PendingIntent buyIntent = response == 0 ? (PendingIntent) bundle.getParcelable("BUY_INTENT") : null;
            if (buyIntent != null) {
                // Stored before the screen opens so that handleActivityResult can match the result
                // to this listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response != 0 ? response : ERR_BAD_RESPONSE, "Could not start purchase");
        } catch (RemoteException e) {
            failure = new IabResult(ERR_REMOTE, "Billing service call failed");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(ERR_SEND_INTENT, "Could not open purchase screen");
        }
        // This also clears any pending listener, so an earlier unfinished purchase is no longer
        // matched.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result belongs elsewhere; a result with the same
        // request code but no purchase pending is also passed on.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback so each purchase is reported once and the callback may start
        // another purchase.
        mPurchaseListener = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String sig = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Only consulted for RESULT_OK; a missing RESPONSE_CODE extra reads as 0.
        int response = data == null ? ERR_BAD_RESPONSE : responseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // The checks run in the order cancelled, unexpected result code, service error, missing
        // data, signature, parse, and the first match wins; purchase stays null except on success.
        // For example, RESULT_OK with RESPONSE_CODE 7 gives code 7 and "Purchase failed".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(ERR_USER_CANCELLED, "Purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(ERR_UNKNOWN_RESULT, "Unexpected result code " + resultCode);
        } else if (response != 0) {
            result = new IabResult(response, "Purchase failed");
        } else if (json == null || sig == null) {
            result = new IabResult(ERR_UNKNOWN, "Purchase data missing");
        } else if (!verify(json, sig)) {
            result = new IabResult(ERR_VERIFICATION, "Purchase signature did not verify");
        } else {
            try {
                purchase = new Purchase(json);
                result = new IabResult(0, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(ERR_BAD_RESPONSE, "Unreadable purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        // Unbinds only when a bind succeeded; clearing mConnection afterwards makes a
        // still-pending connected callback ignore itself.
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Codes 0 to 8 are the service's and the negative ones are this class's; any other code is
     * described with its number.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 2: return "Network down / service unavailable";
            case 3: return "Billing unavailable for this version or account";
            case 4: return "Item not available for purchase";
            case 5: return "Developer error: bad request to billing";
            case 6: return "Fatal billing error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case ERR_REMOTE: return "Billing service call failed";
            case ERR_BAD_RESPONSE: return "Bad response from billing";
            case ERR_VERIFICATION: return "Purchase verification failed";
            case ERR_SEND_INTENT: return "Could not send purchase intent";
            case ERR_USER_CANCELLED: return "User cancelled the purchase";
            case ERR_UNKNOWN_RESULT: return "Unknown purchase result";
            case ERR_UNKNOWN: return "Unknown error";
            default: return "Unknown response code " + code;
        }
    }

    /** RESPONSE_CODE of a billing bundle; absent means OK, a non-number means a bad response. */
    private static int responseCode(Bundle bundle) {
        // For example, a Bundle holding RESPONSE_CODE as Long 7 gives 7, one holding the String
        // "0" gives ERR_BAD_RESPONSE, and one without the key gives 0.
        if (bundle == null) return ERR_BAD_RESPONSE;
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) return 0;
        return code instanceof Number ? ((Number) code).intValue() : ERR_BAD_RESPONSE;
    }

    /** True only if the signature is a valid SHA1withRSA signature of the JSON under the public key. */
    private boolean verify(String json, String signature) {
        try {
            // The key is decoded on every call. Any failure, such as malformed Base64, a bad key,
            // or a null JSON or signature, makes the purchase count as unverified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(json.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
