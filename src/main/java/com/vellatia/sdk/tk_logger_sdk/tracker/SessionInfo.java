/*
 * Builds the identifiers attached to events. The customer user id is generated once and kept in
 * shared preferences across launches. The session id is new for each instance and combines that id
 * with the current time.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.content.Context;
import android.text.TextUtils;

import java.util.Random;

import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.util.Alphabet;

public class SessionInfo {
    public final String customerUserId;
    public final String sessionId;
    public final TrackerSdk sdk;

    public SessionInfo(final TrackerSdk sdk) {
        this.sdk = sdk;
        this.customerUserId = this.loadOrCreateCustomerUserId();
        // A customer id X created at 1000 ms gives the session id X_1000, so two instances differ
        // only when the clock has moved.
        this.sessionId = this.customerUserId + "_" + System.currentTimeMillis();
    }

    // the id is made of the app id, the creation time and 8 random characters
    public final String loadOrCreateCustomerUserId() {
        final Context context = this.sdk.context;
        // The preferences object lives in a static field on the manager and is created lazily
        // here, so it exists before the first read.
        if (SharedPreferencesManager.defaultPrefs == null) {
            SharedPreferencesManager.defaultPrefs = context.getSharedPreferences("com.vellatia.sdk.shared", Context.MODE_PRIVATE);
        }
        String id = SharedPreferencesManager.getWithDefault("com.vellatia.sdk.customer_user_id", null, String.class, SharedPreferencesManager.defaultPrefs);
        // A missing or empty stored value both lead to generating a new id.
        if (TextUtils.isEmpty(id)) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.sdk.deviceInfo.getAppInfo().packageName);
            sb.append("_");
            sb.append(System.currentTimeMillis());
            sb.append("_");
            final StringBuilder randomPart = new StringBuilder();
            final Random random = new Random();
            for (int i = 0; i < 8; ++i) {
                // Each character is drawn uniformly from Alphabet.chars with a new unseeded
                // Random.
                randomPart.append(Alphabet.chars[random.nextInt(Alphabet.chars.length)]);
            }
            sb.append(randomPart);
            id = sb.toString();
            if (SharedPreferencesManager.defaultPrefs == null) {
                SharedPreferencesManager.defaultPrefs = context.getSharedPreferences("com.vellatia.sdk.shared", Context.MODE_PRIVATE);
            }
            // The id is written back so later launches read it instead of generating another one.
            SharedPreferencesManager.putValue("com.vellatia.sdk.customer_user_id", id, SharedPreferencesManager.defaultPrefs, null);
        }
        return id;
    }
}
