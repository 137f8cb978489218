/*
 * Shows CmdService progress percent in the editor's progress view on the UI thread. Mode 683,
 * where the source is converted before editing, uses the loading label, and other modes use the
 * progress label. Nothing happens when progressView is null.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import valvidor.videotomp3converter.audioconverter.R;

public final class ProgressUpdateRunnable implements Runnable {
    public final ProgressListener listener;
    public final int progress;

    public ProgressUpdateRunnable(ProgressListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {

        if (listener.editor.progressView != null) {
            if (listener.editor.editMode == 683)
                listener.editor.progressView.setText(listener.editor.getString(R.string.loading) + "(" + progress + "%)");
            else
                listener.editor.progressView.setText(listener.editor.getString(R.string.progres) + "(" + progress + "%)");
        }
    }
}
