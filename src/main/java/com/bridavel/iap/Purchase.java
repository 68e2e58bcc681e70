package com.bridavel.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, parsed from the store's purchase JSON. */
public class Purchase {

    private final String mSku;

    Purchase(String json) throws JSONException {
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
