/*
 * Deferred task that stores one string under a key in a named shared preferences file when run, so
 * the write can be handed to another thread or queue.
 */
package app.push.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceWriter implements Runnable {
    public final PushContext context;
    public final String prefsName;
    public final String key;
    public final String value;

    public PreferenceWriter(PushContext context, String prefsName, String key, String value) {
        this.context = context;
        this.prefsName = prefsName;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        // Multi-process mode makes the file reload when opened if another process changed it.
        SharedPreferences.Editor edit = PushContext.getContext(this.context).getSharedPreferences(this.prefsName, Context.MODE_MULTI_PROCESS).edit();
        edit.putString(this.key, this.value);
        // commit blocks until the write to disk finishes, so run belongs off the main thread.
        edit.commit();
    }
}
