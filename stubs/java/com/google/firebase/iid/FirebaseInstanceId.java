package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance-ID service. The registry serves com.google.firebase:firebase-iid,
 * but it needs a configured FirebaseApp and Google's servers, which this machine can't reach, so
 * this stands in for it: getInstanceId() completes a real play-services-tasks Task with an id kept
 * for the process and a fresh token, both made on this machine.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() {
        String token = id + ":" + UUID.randomUUID();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() { return id; }

            @Override
            public String getToken() { return token; }
        });
    }
}
