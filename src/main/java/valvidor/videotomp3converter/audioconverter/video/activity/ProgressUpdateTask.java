/*
 * Applies one progress value to the cutter's views on the UI thread. A value above 99 hides the
 * processing panel, and the progress bar is set whenever it exists. A null convertButton means
 * onCreate has not set up the views, so nothing is touched.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

import android.view.View;
import android.widget.ProgressBar;

public final class ProgressUpdateTask implements Runnable {
    public final ProgressListener listener;
    public final int progress;

    public ProgressUpdateTask(ProgressListener listener, int progress) {
        super();
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public final void run() {
        ActivityVideoCutter3 cutter = listener.cutter;
        if(cutter.convertButton != null) {
            if(progress > 99) {
                cutter.processingLayout.setVisibility(View.INVISIBLE);
            }

            ProgressBar bar = cutter.progressBar;
            if(bar != null) {
                bar.setProgress(progress);
            }
        }
    }
}
