/*
 * Creates the DbHelper that DatabaseManager caches for each job key.
 */
package app.push.config;

import android.content.Context;

public abstract class DbHelperFactory {
       public abstract DbHelper create(Context context, String key);
}
