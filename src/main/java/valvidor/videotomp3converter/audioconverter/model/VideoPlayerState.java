/*
 * Holds two plain values with no checks of their own, the video's filename and an int position,
 * which callers set and read; a new instance starts with null and 0.
 */
package valvidor.videotomp3converter.audioconverter.model;

/**
 * The extract screen's video: its file and the position to return to.
 */
public class VideoPlayerState {
    private String filename;
    private int currentTime;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }
}
