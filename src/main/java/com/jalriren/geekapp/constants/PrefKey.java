/*
 * Keys for values kept in SharedPreferences, each mapped to the string actually written; the first
 * four are lower-case while the rest repeat the constant name, so the stored spelling must come
 * from getKey.
 */
package com.jalriren.geekapp.constants;

public enum PrefKey {
    IS_REGISTERED("is_registered"), USER_UUID("user_uuid"), GCM_TOKEN("gcm_token"),BRIEFING_DONE("briefing_done"),
    SHOW_BOTTOM_AD_EXP("SHOW_BOTTOM_AD_EXP"), SHOW_BOTTOM_AD_LISTS("SHOW_BOTTOM_AD_LISTS"), SHOW_FULLSCREEN_AD("SHOW_FULLSCREEN_AD"),
    ENABLE_RATING_LOGIC("ENABLE_RATING_LOGIC"), ENABLE_SHARING_LOGIC("ENABLE_SHARING_LOGIC"), RATING_DONE("RATING_DONE"), SHARING_DONE("SHARING_DONE"),
    HOWTO_COUNT("HOWTO_COUNT"), PAID_QUESTION_ID("PAID_QUESTION_ID"),
    VIP_ACCESS_UNLOCKED("VIP_ACCESS_UNLOCKED"), PREMIUM_SKU("PREMIUM_SKU"), PREMIUM_TEXT("PREMIUM_TEXT"),UNLOCK_VIP("UNLOCK_VIP"),
    DAYS_TILL_INSTALL("DAYS_TILL_INSTALL"), DAYS_LEFT("DAYS_LEFT"), ENABLE_DAY_UNLOCK("ENABLE_DAY_UNLOCK"), DAY_UNLOCK_TEXT("DAY_UNLOCK_TEXT");
    private PrefKey(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return key;
    }

    /**
     * Case-insensitive lookup that returns the canonical stored spelling: "USER_UUID" gives
     * "user_uuid"; a null or unknown key gives null, because equalsIgnoreCase(null) is false.
     */
    public static String fromKey(String key) {
        for (PrefKey prefKey : PrefKey.values()) {
            if (prefKey.key.equalsIgnoreCase(key)) {
                return prefKey.getKey();
            }
        }
        return null;
    }
}
