/*
 * Drains DatabaseManager's pending queue when ScheduledJobManager fires it: several jobs go to
 * runBatch, and a single job goes to runJob.
 */
package app.push.config;

public class FlushJob extends ScheduledJobManager.Job {
    public final DatabaseManager manager;

     public FlushJob(DatabaseManager databaseManager) {
        this.manager = databaseManager;
    }

     /**
      * Every FlushJob reports this same fixed id.
      */
     @Override
     public int getJobId() {
        return 100957;
    }

      @Override
      public void run() {
        // The pending list stays locked through submission and clear, so addJob cannot slip a job
        // in between and lose it; an empty list does nothing.
        synchronized (DatabaseManager.getPendingJobs(this.manager)) {
            if (DatabaseManager.getPendingJobs(this.manager).size() > 0) {
                if (DatabaseManager.getPendingJobs(this.manager).size() > 1) {
                    this.manager.runBatch(DatabaseManager.getPendingJobs(this.manager));
                } else {
                    this.manager.runJob((DatabaseManager.DbJob) DatabaseManager.getPendingJobs(this.manager).get(0));
                }
                DatabaseManager.getPendingJobs(this.manager).clear();
                System.gc();
            }
        }
    }
}
