/*
 * Queues SQLite work as DbJob objects and runs it on a single background thread, with one DbHelper
 * per job key. addJob binds a job to the helper for its key, appends it to pendingJobs and
 * schedules a FlushJob through ScheduledJobManager. When that flush fires, the queued jobs are
 * sent to runJob or runBatch. runBatch wraps all jobs that share a key in one BatchJob, so they
 * run as one executor task. A DbHelperFactory must be present before any job is added or run.
 */
package app.push.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.push.config.online.OnlineConfig;

import com.xiaomi.push.ht;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DatabaseManager {
    /**
     * Lazily created singleton; the Context passed on the first getInstance call is the one kept,
     * and Contexts passed later are ignored.
     */
    private static volatile DatabaseManager instance;
    /**
     * Helpers cached by job key; addJob and runJob look up and create under a lock on this map, so
     * one key yields one helper there.
     */
    private final HashMap<String, DbHelper> dbHelpers = new HashMap<>();
    /**
     * Jobs waiting for the next FlushJob; guarded by locking the list itself, as FlushJob does
     * through getPendingJobs.
     */
    private final ArrayList<DbJob> pendingJobs = new ArrayList<>();
    private Context context;
    /**
     * Builds a DbHelper for a key; addJob, runJob and runBatch throw IllegalStateException while
     * this is null.
     */
    private DbHelperFactory factory;
    //执行io操作的线程池
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static class DeleteJob extends DbJob {
        public String[] whereArgs;
        private String whereClause;

        public DeleteJob(String key, String whereClause, String[] whereArgs) {
            super(key);
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
        }

        @Override
        public void perform(Context context, SQLiteDatabase db) {
            db.delete(this.tableName, this.whereClause, this.whereArgs);
        }
    }

    public static class InsertJob extends DbJob {
        private ContentValues values;

        public InsertJob(String key, ContentValues values) {
            super(key);
            this.values = values;
        }

        @Override
        public void perform(Context context, SQLiteDatabase db) {
            db.insert(this.tableName, null, this.values);
        }
    }

    /**
     * Reads rows from the bound table, turns each cursor row into a T through readRow and passes
     * the collected list to handleResults.
     */
    public static abstract class QueryJob<T> extends DbJob {
        private List<String> columns;
        private String groupBy;
        private String having;
        /**
         * Row cap; zero or a negative value means no LIMIT clause.
         */
        private int limit;
        private String orderBy;
        private List<T> results = new ArrayList<>();
        private String selection;
        private String[] selectionArgs;

        public abstract void handleResults(Context context, List<T> list);

        public abstract T readRow(Context context, Cursor cursor);

        public QueryJob(String key, List<String> columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
            super(key);
            this.columns = columns;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
            this.limit = limit;
        }

        @Override
        public void perform(Context context, SQLiteDatabase db) {
            // Cleared first so a job performed more than once does not carry rows from an earlier
            // run; the same list object is handed to handleResults each time.
            this.results.clear();
            String[] projection = null;
            // A null or empty column list leaves projection null, which selects all columns.
            if (this.columns != null && this.columns.size() > 0) {
                projection = new String[this.columns.size()];
                this.columns.toArray(projection);
            }
            // The limit becomes text for the LIMIT clause: 20 gives "20", while 0 gives null and
            // no limit.
            Cursor cursor = db.query(this.tableName, projection, this.selection, this.selectionArgs, this.groupBy, this.having, this.orderBy, this.limit > 0 ? String.valueOf(this.limit) : null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        T row = readRow(context, cursor);
                        // Rows for which readRow returns null are skipped, so the list may be
                        // shorter than the cursor's row count.
                        if (row != null) {
                            this.results.add(row);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Still called when the cursor is null or empty, in which case the list is empty.
            handleResults(context, this.results);
        }

        /**
         * Queries only need a readable database, unlike the writable one the base getDatabase
         * returns.
         */
        @Override
        public SQLiteDatabase getDatabase() {
            return this.dbHelper.getReadableDatabase();
        }
    }

    /**
     * Base unit of work: bind attaches a helper, table name and Context, run takes the per-path
     * file lock, and subclasses put their SQL in perform.
     */
    public static abstract class DbJob implements Runnable {
        public DbHelper dbHelper = null;
        /**
         * Held weakly so a queued job does not keep the Context alive; if it is collected before
         * run, the job does nothing.
         */
        private WeakReference<Context> contextRef;
        /**
         * Selects the DbHelper and is also read as a file path; its parent directory holds the
         * lock file.
         */
        private String key;
        private DbJob parent;
        private Random random = new Random();
        private int retryCount = 0;
        public String tableName;

        public abstract void perform(Context context, SQLiteDatabase db);

        public DbJob(String key) {
            this.key = key;
        }

        /**
         * A parent job, if set, is queued with getExtra's value before this job's own onPrepare
         * hook runs.
         */
        public void prepare(Context context) {
            DbJob parent = this.parent;
            if (parent != null) {
                parent.submit(context, getExtra());
            }
            onPrepare(context);
        }

        public void onPrepare(Context context) {
        }

        /**
         * The extra argument is not used here; the job is queued through addJob for the next
         * flush.
         */
        public void submit(Context context, Object extra) {
            DatabaseManager.getInstance(context).addJob(this);
        }

        public void bind(DbHelper dbHelper, Context context) {
            this.dbHelper = dbHelper;
            this.tableName = dbHelper.getTableName();
            this.contextRef = new WeakReference<>(context);
        }

        public void setParent(DbJob parent) {
            this.parent = parent;
        }

        public Object getExtra() {
            return null;
        }

        /**
         * True when the helper, table name or Context reference is missing; runBatch binds only
         * such jobs and leaves bound ones as they are.
         */
        public boolean needsBind() {
            return this.dbHelper == null || TextUtils.isEmpty(this.tableName) || this.contextRef == null;
        }

        public String getKey() {
            return this.key;
        }

        public SQLiteDatabase getDatabase() {
            return this.dbHelper.getWritableDatabase();
        }

        /**
         * Returns quietly when the job was never bound, when the Context is gone or has no files
         * directory, when there is no helper, or when the key is empty.
         */
        @Override
        public final void run() {
            WeakReference<Context> reference = this.contextRef;
            if (reference == null) {
                return;
            }
            Context context = reference.get();
            if (context != null && context.getFilesDir() != null && this.dbHelper != null && !TextUtils.isEmpty(this.key)) {
                // The lock file sits beside the key's file, named by LockNames from its absolute
                // path, and DotStatsWriteTask is passed to FileLockUtils.runWithFileLock with it.
                File file = new File(this.key);
                FileLockUtils.runWithFileLock(context, new File(file.getParentFile(), LockNames.forPath(file.getAbsolutePath())), new DotStatsWriteTask(this, context));
            }
        }
    }

    /**
     * Groups jobs sharing one key so runBatch can submit them as a single executor task.
     */
    public static class BatchJob extends DbJob {
        private ArrayList<DbJob> jobs = new ArrayList<>();

        public BatchJob(String key, ArrayList<DbJob> jobs) {
            super(key);
            // The list is copied, so clearing the caller's list afterwards, as FlushJob does,
            // leaves this batch intact.
            this.jobs.addAll(jobs);
        }

        /**
         * Prepares the batch's own parent first, then each child in list order; null children are
         * skipped.
         */
        @Override
        public final void prepare(Context context) {
            super.prepare(context);
            Iterator it = this.jobs.iterator();
            while (it.hasNext()) {
                DbJob dbJob = (DbJob) it.next();
                if (dbJob != null) {
                    dbJob.prepare(context);
                }
            }
        }

        /**
         * Children perform in insertion order against the one database handle the batch was given.
         */
        @Override
        public void perform(Context context, SQLiteDatabase db) {
            Iterator it = this.jobs.iterator();
            while (it.hasNext()) {
                DbJob dbJob = (DbJob) it.next();
                if (dbJob != null) {
                    dbJob.perform(context, db);
                }
            }
        }
    }


    /**
     * Double-checked locking on the volatile field; only the first caller's Context is stored.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list, not a copy; callers must synchronize on it, as FlushJob does.
     */
    public static ArrayList getPendingJobs(DatabaseManager databaseManager) {
        return databaseManager.pendingJobs;
    }

    private DbHelper getDbHelper(String key) {
        DbHelper dbHelper = this.dbHelpers.get(key);
        if (dbHelper == null) {
            synchronized (this.dbHelpers) {
                if (dbHelper == null) {
                    dbHelper = this.factory.create(this.context, key);
                    this.dbHelpers.put(key, dbHelper);
                }
            }
        }
        return dbHelper;
    }

    /**
     * Silently drops the runnable once the executor is shut down.
     */
    public void execute(Runnable runnable) {
        if (!this.executor.isShutdown()) {
            this.executor.execute(runnable);
        }
    }
    
     /**
      * Queues a job for the next flush instead of running it at once. A null job is ignored, and
      * once the executor is shut down the job is dropped without being bound.
      */
     public void addJob(DbJob dbJob) {
        if (dbJob == null) {
            return;
        }
        if (this.factory == null) {
            throw new IllegalStateException("should exec init method first!");
        }
        String key = dbJob.getKey();
        DbHelper dbHelper;
        // Lookup and creation happen under one lock, so two threads adding jobs for a new key
        // share one helper.
        synchronized (this.dbHelpers) {
            dbHelper = this.dbHelpers.get(key);
            if (dbHelper == null) {
                dbHelper = this.factory.create(this.context, key);
                this.dbHelpers.put(key, dbHelper);
            }
        }
        if (!this.executor.isShutdown()) {
            dbJob.bind(dbHelper, this.context);
            // Adding and scheduling under the list lock means a FlushJob running at the same time
            // either drains this job or runs after it has been added.
            synchronized (this.pendingJobs) {
                this.pendingJobs.add(dbJob);
                scheduleFlush();
            }
        }
    }
    private void scheduleFlush() {
        // The delay is the online config value under ht.StatDataProcessFrequency's key, or 5 when
        // that value is unset.
        ScheduledJobManager.getInstance(this.context).schedule(new FlushJob(this), OnlineConfig.getInstance(this.context).getIntValue(ht.StatDataProcessFrequency.a(), 5));
    }

     /**
      * Splits jobs by key and submits one BatchJob per key. For A(k1), B(k2), C(k1) this yields a
      * k1 batch [A, C] and a k2 batch [B]. Order within a key is kept, but order between keys
      * follows HashMap iteration and is not fixed.
      */
     public void runBatch(ArrayList<DbJob> jobs) {
        if (this.factory == null) {
            throw new IllegalStateException("should exec setDbHelperFactory method first!");
        }
        HashMap jobsByKey = new HashMap();
        if (!this.executor.isShutdown()) {
            Iterator it = jobs.iterator();
            while (it.hasNext()) {
                DbJob dbJob = (DbJob) it.next();
                // Jobs already bound keep their helper; unbound ones get the cached or newly
                // created helper for their key.
                if (dbJob.needsBind()) {
                    dbJob.bind(getDbHelper(dbJob.getKey()), this.context);
                }
                ArrayList group = (ArrayList) jobsByKey.get(dbJob.getKey());
                if (group == null) {
                    group = new ArrayList();
                    jobsByKey.put(dbJob.getKey(), group);
                }
                group.add(dbJob);
            }
            for (String key : (Set<String>) jobsByKey.keySet()) {
                ArrayList group = (ArrayList) jobsByKey.get(key);
                if (group != null && group.size() > 0) {
                    BatchJob batchJob = new BatchJob(key, group);
                    // The batch takes the helper and table name of its first job.
                    batchJob.bind(((DbJob) group.get(0)).dbHelper, this.context);
                    this.executor.execute(batchJob);
                }
            }
        }
    }
     /**
      * Same helper lookup as addJob, but the job goes straight to the executor instead of waiting
      * for a flush.
      */
     public void runJob(DbJob dbJob) {
        if (dbJob == null) {
            return;
        }
        if (this.factory == null) {
            throw new IllegalStateException("should exec init method first!");
        }
        String key = dbJob.getKey();
        DbHelper dbHelper;
        synchronized (this.dbHelpers) {
            dbHelper = this.dbHelpers.get(key);
            if (dbHelper == null) {
                dbHelper = this.factory.create(this.context, key);
                this.dbHelpers.put(key, dbHelper);
            }
        }
        if (!this.executor.isShutdown()) {
            dbJob.bind(dbHelper, this.context);
            execute(dbJob);
        }
    }

     /**
      * Creates and caches the helper for the key if none exists yet.
      */
     public String getTableName(String key) {
        return getDbHelper(key).getTableName();
    }
}
