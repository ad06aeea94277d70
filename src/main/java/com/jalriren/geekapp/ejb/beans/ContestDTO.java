package com.jalriren.geekapp.ejb.beans;

/**
 * The contest winner; an empty one is sent to ask for it.
 */
public class ContestDTO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
