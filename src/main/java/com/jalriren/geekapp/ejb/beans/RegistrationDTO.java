/*
 * Mutable bean with a getter and a setter per field; all three fields are text and start as null.
 */
package com.jalriren.geekapp.ejb.beans;

/**
 * Registration request: the user's email and UUID, and the push token.
 */
public class RegistrationDTO {
    private String email;
    private String userUUID;
    /**
     * StartTest expects the server to store this value as the token that InstanceID issues for the
     * app's GCM sender id.
     */
    private String gcmRegId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }
}
