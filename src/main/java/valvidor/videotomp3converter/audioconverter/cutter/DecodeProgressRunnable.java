/*
 * Runs on the UI thread to show decode progress as the loading label with a whole percentage; the
 * cast truncates, so 0.427 becomes "(42%)".
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import valvidor.videotomp3converter.audioconverter.R;

public final class DecodeProgressRunnable implements
        Runnable {
    public final DecodeProgressListener listener;
    public final double progress;

    public DecodeProgressRunnable(
            DecodeProgressListener listener,
            double progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
     listener.editor.progressView.setText(listener.editor.getString(R.string.loading)+ "("+((int) (progress * 100))+"%)");

    }
}
