package com.jalriren.geekapp.billing;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases the billing service holds for this app, by sku. */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Returns the purchase of the sku, or null if it is not owned. */
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
