// Stand-in for Firebase Cloud Messaging's FirebaseInstanceId: the real one gets its token from
// Google's servers through Google Play services, which can't be had here. It makes one random
// token, keeps it, and hands it out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
