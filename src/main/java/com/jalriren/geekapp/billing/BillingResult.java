package com.jalriren.geekapp.billing;

/**
 * Result of an in-app billing operation: the billing service's response
 * code (0 is success) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == BillingHelper.OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
