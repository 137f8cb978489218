/*
 * Receives CmdService progress and posts it to the UI thread at most once per second, sharing the
 * editor's lastProgressTime throttle with DecodeProgressListener.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import com.admob.ads.CmdService;

public final class ProgressListener implements CmdService.EventListener {

    public final AudioEditor editor;

    public ProgressListener(AudioEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onProgress(int progress) {
        long now = System.currentTimeMillis();
        if (now - editor.lastProgressTime > 1000) {

            editor.runOnUiThread(new ProgressUpdateRunnable(this, progress));
            editor.lastProgressTime = now;
        }
    }
}
