/*
 * SoundFile progress callback that ignores the progress value and always returns true.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

public final class AlwaysContinueCallback implements SoundFile.ProgressCallback {
    @Override
    public boolean reportProgress(double fractionComplete) {
        return true;
    }
}
