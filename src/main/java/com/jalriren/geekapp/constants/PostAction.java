/*
 * Actions after a post, each with a fixed integer value from 0 to 2.
 */
package com.jalriren.geekapp.constants;

public enum PostAction {
    NO_ACTION(0), ASK_FOR_REVIEW(1), ASK_FOR_SHARING(2);

    private int value;

    private PostAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
