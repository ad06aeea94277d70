/*
 * Question states with numeric codes 0 and 2, which are not their ordinals.
 */
package com.jalriren.geekapp.constants;

public enum QuestionStatus {
    PENDING(0), ANSWERED(2);

    private QuestionStatus(int code) {
        this.code = code;
    }

    private int code;

    public int getCode() {
        return code;
    }
}
