/*
 * Runs one DbJob's perform inside a single SQLite transaction, which is marked successful only if
 * perform returns normally. Any exception is logged rather than thrown. The finally block ends the
 * transaction, closes the job's helper and then calls job.prepare(context) on every path. That
 * includes failures and the early return for a null or closed database.
 */
package app.push.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.push.common.utils.logger.Logger;

public class DotStatsWriteTask implements Runnable {

    public final DatabaseManager.DbJob job;
    public final Context context;

    public DotStatsWriteTask(DatabaseManager.DbJob job, Context context) {
        this.job = job;
        this.context = context;
    }

    @Override
    public void run() {
        SQLiteDatabase db = null;
        try {
            db = job.getDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            job.perform(context, db);
            db.setTransactionSuccessful();
        } catch (Exception error) {
            Logger.error(error);
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
                if (job.dbHelper != null) {
                    job.dbHelper.close();
                }
            } catch (Exception inner) {
                Logger.error(inner);
            }
            job.prepare(context);
        }
    }

}
