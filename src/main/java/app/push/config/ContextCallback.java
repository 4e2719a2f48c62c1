/*
 * Start and stop hooks, each handed an Android Context.
 */
package app.push.config;

import android.content.Context;

public interface ContextCallback {
    void onStart(Context context);

    void onStop(Context context);
}
