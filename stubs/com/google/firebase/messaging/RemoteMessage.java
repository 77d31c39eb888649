// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). Not the real library.
// Answers: a data holder over a Bundle as FCM delivers it: "from" is the sender, every other plain
// string entry (not google.*/gcm.* and not collapse_key/message_type) is a data pair.
// A run or test builds one with new RemoteMessage(bundle).
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    @Nullable
    public String getFrom() {
        return bundle.getString("from");
    }

    @NonNull
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String
                        && !key.equals("from")
                        && !key.equals("collapse_key")
                        && !key.equals("message_type")
                        && !key.startsWith("google.")
                        && !key.startsWith("gcm.")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
