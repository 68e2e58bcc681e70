/*
 * Wraps an IabHelper for one premium in-app product. The constructor starts billing setup
 * asynchronously. On success it checks premium status, stores the result in App and calls
 * recreateIfNecessary on the owning activity, so the context passed in must be an ActivityMap.
 * purchase() starts the buy flow, and the hosting activity must pass its results to
 * handleActivityResult for the purchase listener to fire. After destroyService() the helper is
 * null, and the other methods can no longer be used.
 */
package com.bridavel.gta5.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridavel.gta5.map.utils.Settings;
import com.bridavel.iap.IabException;
import com.bridavel.iap.IabHelper;
import com.bridavel.iap.IabResult;
import com.bridavel.iap.Inventory;
import com.bridavel.iap.Purchase;

import timber.log.Timber;

public class BillingHelper {

    // SKUS
    private static final String SKU_PREMIUM = "premium";

    // Upgrade
    private Settings mSettings;
    private IabHelper mHelper;

    // The context
    private Context mContext;

    public BillingHelper(Context context) {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mSettings = Settings.get();

        mContext = context;

        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Timber.w("In-app Billing setup failed: " + result);
                } else {
                    Timber.d("In-app Billing is set up OK");

                    // Premium status is queried only once setup succeeds; after a failed setup App
                    // keeps its current value.
                    App.setPremium(checkForPremium());

                    ((ActivityMap) mContext).recreateIfNecessary();
                }
            }
        });
    }

    /**
     * Returns true at once when Settings already records premium. Otherwise it queries owned
     * purchases without SKU details and checks whether the premium SKU is among them. A failed
     * query returns false and leaves Settings untouched.
     */
    public boolean checkForPremium() {
        Timber.d("Checking for premium...");

        if (!mSettings.isPremium()) {
            // Not premium until the query confirms a purchase
            boolean premium = false;

            try {
                Inventory inv = mHelper.queryInventory(false, null);
                premium = inv.hasPurchase(SKU_PREMIUM);
                // Saved even when false, so Settings matches the latest successful query.
                mSettings.savePremium(premium);

                Timber.d("isPremium: " + mSettings.isPremium());

            } catch (IabException e) {
                e.printStackTrace();
                premium = false;
            }

            return premium;
        }

        return true;
    }

    public void destroyService() {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    // MAKE PURCHASE
    public void purchase(Activity activity) {
        // The activity's onActivityResult gets back request code 10001 and must pass it to
        // handleActivityResult; the empty string is the developer payload.
        mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, 10001, mPurchaseFinishedListener, "");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the helper and returns what the helper reports.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // CALLBACK WHEN PURCHASE IS FINISHED
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // isFailure is checked first, so getSku is reached only on a non-failed result;
            // anything else leaves premium status unchanged.
            if (!result.isFailure() && purchase.getSku().equals(SKU_PREMIUM)) {
                mSettings.savePremium(true);
                // App takes the value read back from Settings, not a literal true.
                App.setPremium(mSettings.isPremium());
                ((ActivityMap) mContext).recreateIfNecessary();
            }
        }
    };
}
