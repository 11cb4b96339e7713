package app.near;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.nearby.KeystoreCipher;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * Small values kept in SharedPreferences, each sealed with the keystore cipher under one key alias.
 * <p>
 * A value that cannot be read is only deleted when the cipher reports it as unrecoverable.
 */
public final class SecureStore {
    public static final SecureStore INSTANCE = new SecureStore();

    private SecureStore() {
    }

    private final SharedPreferences prefs(Context context) {
        // All values share one file, so clear removes every one of them.
        return context.getSharedPreferences("near_secure_v1", Context.MODE_PRIVATE);
    }

    public final void put(Context context, String key, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            // The same alias is used by get and clear. Values sealed under one alias are opened
            // with that alias.
            prefs(context).edit()
                    .putString(key, KeystoreCipher.INSTANCE.seal("near.store.wrap.v1", StringsKt.encodeToByteArray(value)))
                    .apply();
        } catch (Exception e) {
            // The failure is only logged. The caller is not told, and any earlier stored value
            // stays unchanged.
            Log.e("SecureStore", "could not persist " + key + ": " + e.getMessage());
        }
    }

    public final String get(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        String sealed = prefs(context).getString(key, null);
        // Absent, unreadable and dropped values all come back as null.
        if (sealed == null) {
            return null;
        }
        try {
            return StringsKt.decodeToString(KeystoreCipher.INSTANCE.openWithRetry("near.store.wrap.v1", sealed));
        } catch (Exception e) {
            // Only a value the cipher classifies as unrecoverable is dropped; anything else is kept.
            if (!KeystoreCipher.INSTANCE.isUnrecoverable(e)) {
                Log.w("SecureStore", "value for " + key + " unreadable for now, kept: " + e.getMessage());
                return null;
            }
            Log.w("SecureStore", "dropping unreadable value for " + key + ": " + e.getMessage());
            // Once removed, the next get returns null straight away from the missing entry.
            prefs(context).edit().remove(key).apply();
            return null;
        }
    }

    public final void remove(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        prefs(context).edit().remove(key).apply();
    }

    /** Clears every stored value and deletes the wrapping key. */
    public final void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        prefs(context).edit().clear().apply();
        KeystoreCipher.INSTANCE.deleteKey("near.store.wrap.v1");
    }
}
