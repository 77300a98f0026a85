/*
 * Obtains the device's Firebase Cloud Messaging token and posts it, with the stored user id and
 * auth token, to a check-in endpoint on a background thread. register requests the token
 * asynchronously and passes it to upload on success; upload can also be called directly with a
 * known token. Outcomes are only logged.
 */
package com.fentezo;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PushTokenUploader {
    /**
     * Only static methods are used, so construction is blocked.
     */
    private PushTokenUploader() {}

    public static void register(Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task or a null token stops here after a warning, so upload never receives
            // null from this path.
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.w("EpaPush", "Unable to get FCM token", task.getException());
                return;
            }
            upload(context, task.getResult());
        });
    }

    public static void upload(Context context, String token) {
        AppDatabase db = AppDatabase.get(context);
        // Both credentials are read on the caller's thread before the worker starts, and the
        // worker uses these captured values; both must be non-null because isEmpty is called on
        // them.
        final String userId = db.userId();
        final String authToken = db.token();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://portal.example/checkin").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // An empty string means the credential is absent, and then it goes in neither the
                // cookie nor the header.
                if (!authToken.isEmpty()) {
                    connection.setRequestProperty("Cookie", "cookkey=" + authToken);
                    connection.setRequestProperty("X-User-Token", authToken);
                }
                if (!userId.isEmpty()) {
                    connection.setRequestProperty("X-User-Id", userId);
                }
                JSONObject payload = new JSONObject();
                payload.put("device_token", token);
                if (!userId.isEmpty()) payload.put("user_id", userId);
                // The length is the UTF-8 byte count, not the character count, because
                // fixed-length streaming must match the bytes written exactly.
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                // Reading the code sends the request; the status is only logged and the response
                // body is never read.
                int code = connection.getResponseCode();
                Log.i("EpaPush", "Token registration response: " + code);
            } catch (Exception e) {
                Log.w("EpaPush", "Token registration failed", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "epa-fcm-register").start();
    }
}
