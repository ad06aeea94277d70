package com.jalriren.geekapp.network.dto;

/**
 * Reply envelope: a ResponseStatus code and the untyped payload.
 */
public class GenericRespDTO {
    private String statusCode;
    private Object obj;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
