package com.jalriren.geekapp.network.dto;

/**
 * Request envelope: the ApiFeature endpoint and the request object sent with it.
 */
public class GenericDTO {
    private String feature;
    private Object obj;

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
