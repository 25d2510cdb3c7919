package com.jalrator.barolo.util.premium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it (its purchase JSON).
 */
public class Purchase {
    String itemType;
    public String orderId;
    public String sku;
    public long purchaseTime;
    String token;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.token = o.optString("purchaseToken");
    }
}
