/*
 * Runnable that TaskExecutor's pool runs for a BackgroundTask: mode 0 runs doInBackground and
 * posts onPostExecute to the main thread, and any other mode calls onProgressUpdate with params.
 */
package app.async;

public final class TaskRunnable implements Runnable {
    public final BackgroundTask task;
    public final Object[] params;
    public final int mode;

    public TaskRunnable(BackgroundTask task, Object[] params, int mode) {
        this.mode = mode;
        this.task = task;
        this.params = params;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    task.state = 2;
                    final Object result = task.doInBackground(params);
                    // State 3 is set before the post, so onPostExecute finds the task already
                    // finished.
                    task.state = 3;
                    TaskExecutor.instance.mainHandler.post(() -> task.onPostExecute(result));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    task.state = 3;
                    // A failed task still reaches onPostExecute, with no result.
                    TaskExecutor.instance.mainHandler.post(() -> task.onPostExecute(null));
                    return;
                }
            default:
                // Runs on whatever thread runs this runnable and is not posted to the main thread.
                this.task.onProgressUpdate(this.params);
                return;
        }
    }
}
