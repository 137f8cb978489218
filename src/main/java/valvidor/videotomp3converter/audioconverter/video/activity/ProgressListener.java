/*
 * Receives progress reports from the command service and hands each one to a ProgressUpdateTask
 * through the cutter's runOnUiThread, so the views are only touched on the main thread.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

import com.admob.ads.CmdService;

public final class ProgressListener implements CmdService.EventListener {
    public final ActivityVideoCutter3 cutter;

    public ProgressListener(ActivityVideoCutter3 cutter) {
        super();
        this.cutter = cutter;
    }

    @Override
    public final void onProgress(int progress) {
        this.cutter.runOnUiThread(new ProgressUpdateTask(this, progress));
    }
}
