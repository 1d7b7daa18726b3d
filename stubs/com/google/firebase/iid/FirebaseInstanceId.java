package com.google.firebase.iid;

import java.util.UUID;

/**
 * Plain stand-in for the Firebase instance id client (no served version has
 * FirebaseInstanceIdService and all need Play services): the token is made here, once per process,
 * instead of by the push service.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
