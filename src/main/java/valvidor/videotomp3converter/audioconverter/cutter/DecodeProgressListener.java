/*
 * Forwards SoundFile decode progress to the editor's progress text at most once per second, using
 * the editor's shared lastProgressTime. Its answer to each report is the editor's mActive flag.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

public final class DecodeProgressListener implements SoundFile.ProgressCallback {
    public final AudioEditor editor;

    public DecodeProgressListener(AudioEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean reportProgress(final double progress) {
        long now = System.currentTimeMillis();
        if (now - editor.lastProgressTime > 1000) {
            editor.runOnUiThread(new DecodeProgressRunnable(this, progress));
            editor.lastProgressTime = now;
        }
        return editor.mActive;
    }
}
