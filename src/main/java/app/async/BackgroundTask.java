/*
 * execute runs onPreExecute on the caller's thread, then TaskRunnable runs doInBackground on
 * TaskExecutor's pool and posts onPostExecute to the main thread.
 */
package app.async;

public abstract class BackgroundTask<INPUT, PROGRESS, OUTPUT> {
    public boolean cancelled;
    /**
     * 1 when built, 2 while doInBackground runs, 3 after it returns or throws.
     */
    public int state;

    public abstract OUTPUT doInBackground(INPUT... params);

    public BackgroundTask() {
        this.state = 1;
        this.cancelled = false;
    }

    public final void execute(Object... params) {
        onPreExecute();
        TaskExecutor.instance.executor.execute(new TaskRunnable(this, params, 0));
    }

    public void onPreExecute() {
    }

    public void onProgressUpdate(PROGRESS... values) {
    }

    public void onPostExecute(OUTPUT output) {
    }
}
