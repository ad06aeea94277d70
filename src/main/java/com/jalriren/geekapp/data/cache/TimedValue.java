/*
 * Pairs a value with the time in milliseconds at which it was wrapped.
 */
package com.jalriren.geekapp.data.cache;

public class TimedValue<T> {
    public TimedValue(T value) {
        this.value = value;
    }

    private long timestamp;
    private T value;

    public long getTimestamp() {
        return timestamp;
    }

    public T getValue() {
        return value;
    }

    {
        // This initializer runs before the constructor body, stamping every instance.
        timestamp = System.currentTimeMillis();
    }
}
