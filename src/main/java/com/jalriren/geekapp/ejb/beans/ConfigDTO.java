/*
 * Plain holder of a name and a value. Both are null until set, and the accessors do no checks or
 * conversion.
 */
package com.jalriren.geekapp.ejb.beans;

/**
 * One named configuration value sent by the server.
 */
public class ConfigDTO {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
