/*
 * Names each server operation and the feature string sent for it; the GCM tasks put GCM's endpoint
 * into the request body while posting to the single server_url resource.
 */
package com.jalriren.geekapp.constants;

public enum ApiFeature {
    GCM("gcm_update"), REGISTRATION("register"),
    LOGIN("login"), GET_HOME_DATA("load_home"), GET_NEWS("load_news"),
    GET_HOW_TOS("load_howtos"), GET_HOW_TOS_CAT("load_howtos_cat"), GET_NOTIFICATIONS("load_notif"),
    ASK_QUESTION("ask_question"), LOAD_QUESTION_DATA("load_question_data"),
    LOAD_GENERAL_CONFIG("load_general_config"), LOAD_CONTEST_WINNER("load_contest_winner"), GET_VIP_CONTENTS("load_vip_contents");

    private ApiFeature(String endpoint) {
        this.endpoint = endpoint;
    }

    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }
}
