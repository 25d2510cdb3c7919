package com.jalrator.barolo.util.premium;

/**
 * Store details of one sku, as kept in an Inventory.
 */
public class SkuDetails {
}
