/*
 * Single-letter server status codes; the GCM tasks compare SUCCESS's code case-insensitively.
 */
package com.jalriren.geekapp.constants;

public enum ResponseStatus {
    SUCCESS("S"), FAILURE("F");

    private String code;

    private ResponseStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
