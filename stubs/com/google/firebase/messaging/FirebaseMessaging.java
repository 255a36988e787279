// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google's push service can't be had
// here, so there is nothing to subscribe a topic with; the call only lets the app's code run.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
