/*
 * Stand-in for the phone maker's identifier service (MSA SDK), a device service: it answers each
 * device with one random OAID, kept in its own preferences so that later calls give the same one.
 */
package msa;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/**
 * Calls back at once with a random OAID, made on the first call and kept in preferences for later
 * calls.
 */
public final class IdentifierService {
    public interface Callback {
        void onOaid(String oaid);
    }

    public static void request(Context context, Callback callback) {
        SharedPreferences store = context.getSharedPreferences("msa.identifier", Context.MODE_PRIVATE);
        String oaid = store.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            store.edit().putString("oaid", oaid).apply();
        }
        callback.onOaid(oaid);
    }
}
