package com.jalriren.geekapp.constants;

/**
 * Static details that represent the app state
 * */
public class AppState {
    /**
     * These static fields are shared across the process and return to these defaults whenever it
     * restarts.
     */
    public static long onlineUsers = 0;
    public static boolean enabled = false;
}
