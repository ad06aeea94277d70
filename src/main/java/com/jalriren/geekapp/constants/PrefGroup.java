/*
 * Names of SharedPreferences files; the GCM services open AUTH in private mode.
 */
package com.jalriren.geekapp.constants;

public enum PrefGroup {
    AUTH("auth"), HOW_TOS_PROGRESS("HOW_TOS_PROGRESS");

    private PrefGroup(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return key;
    }

}
