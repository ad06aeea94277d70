/*
 * Checked exception carrying only an optional message, with no billing result.
 */
package com.jalriren.geekapp.billing;

public class SimpleBillingException extends Exception {
    public SimpleBillingException() 
    {
    	super();
    }
    public SimpleBillingException(String message) 
    {
    	super(message);
    }
}
