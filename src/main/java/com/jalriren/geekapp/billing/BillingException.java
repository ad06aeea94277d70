package com.jalriren.geekapp.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * A BillingException has an associated BillingResult (an error).
 * To get the result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class BillingException extends Exception {
    BillingResult result;

    public BillingException(BillingResult r) {
        this(r, null);
    }
    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the billing result (error) that this exception signals. */
    public BillingResult getResult() { return result; }
}
