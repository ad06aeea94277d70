/*
 * Lazily creates one static map from API feature to timestamped value, shared across the process;
 * entries stay until removed.
 */
package com.jalriren.geekapp.data.cache;

import com.jalriren.geekapp.constants.ApiFeature;

import java.util.HashMap;
import java.util.Map;

public class FeatureCache {
    private static Map<ApiFeature, TimedValue> cache;

    public static Map<ApiFeature, TimedValue> getCache() {
        if(cache == null) {
            cache = new HashMap<ApiFeature, TimedValue>();
        }
        return cache;
    }
}
