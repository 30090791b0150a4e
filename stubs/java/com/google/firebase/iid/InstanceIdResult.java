package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): the instance id and its push token. */
public interface InstanceIdResult {
    String getId();
    String getToken();
}
