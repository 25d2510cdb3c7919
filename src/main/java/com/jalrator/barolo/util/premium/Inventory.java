/*
 * Holds SKU details and purchases in two maps keyed by SKU string. Lookups read the purchase map:
 * one by SKU, one collecting the SKUs of purchases whose item type matches.
 */
package com.jalrator.barolo.util.premium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() { }

    public final Purchase getPurchase(String sku) {
        // Returns null when no purchase is stored for the SKU.
        return this.purchaseMap.get(sku);
    }

    /**
     * Builds a new list in the map's iteration order, so the order of SKUs is unspecified; an
     * empty list means no purchases of that type.
     */
    final List<String> getSkusOfType(String skuType) {
        List<String> skuList = new ArrayList<>();
        for (Purchase purchase : this.purchaseMap.values()) {
            if (purchase.itemType.equals(skuType)) {
                skuList.add(purchase.sku);
            }
        }
        return skuList;
    }
}
