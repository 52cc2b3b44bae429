// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), not served. With no push
// service on the host, the instance id and token are random values kept for the process until
// deleteInstanceId().
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        final String currentId = id;
        final String currentToken = token;
        // The id and token are made locally with no network call, and the result is complete at
        // once, unlike Firebase, which gets them from its servers.
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
    }

    public synchronized String getId() {
        return getInstanceId().getResult().getId();
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
