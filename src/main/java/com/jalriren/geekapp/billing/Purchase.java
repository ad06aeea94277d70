package com.jalriren.geekapp.billing;

/** An in-app purchase, read from the billing service's signed purchase data. */
public class Purchase {
    final String sku;
    final String token;

    Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }
}
