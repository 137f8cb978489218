/*
 * Custom view that draws the per-frame gains of a SoundFile and converts between pixels, frames
 * and time. setSoundFile copies the gains and the timing and sets initialized; until then
 * numFrames is 0 and nothing is drawn. selectionStart, selectionEnd, offset and playbackPos are
 * public pixel positions set by the owner, and zooming rescales the first three. Touches pass to
 * the WaveformListener, and every draw ends with onWaveformDraw.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The waveform of a SoundFile: one line a pixel, the selection (selectionStart..selectionEnd)
 * lit, the play position marked. Positions are pixels at the current zoom level: a frame is
 * zoomFactors[zoomLevel] pixels wide, and zooming in lowers zoomLevel. Touches go to the listener.
 */
public class EditorGraph extends View {
    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float velocityX);

        void onWaveformDraw();
    }

    /**
     * Pixels per frame at each level; index 0 is the most zoomed in, and the default level 2 maps
     * one frame to one pixel.
     */
    public final double[] zoomFactors = {4.0, 2.0, 1.0, 0.5, 0.25};
    public final int numZoomLevels = zoomFactors.length;
    public int zoomLevel = 2;
    public int sampleRate = 44100;
    public int samplesPerFrame = 1152;
    public boolean initialized;
    public int selectionStart, selectionEnd, offset;
    public int playbackPos = -1;
    public WaveformListener listener;
    private int[] gains = new int[0];
    private int numFrames;
    private float density = 1f;
    private final Paint wavePaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint playPaint = new Paint();
    private final GestureDetector flingDetector;

    public EditorGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.rgb(120, 120, 130));
        selectedPaint.setColor(Color.rgb(60, 170, 240));
        playPaint.setColor(Color.rgb(250, 200, 0));
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // listener is non-null here because onTouchEvent only feeds the detector after
                // checking it.
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
    }

    public void setSoundFile(SoundFile soundFile) {
        gains = soundFile.getFrameGains();
        numFrames = soundFile.getNumFrames();
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        initialized = true;
        invalidate();
    }

    public void setDensity(float density) {
        this.density = density;
    }

    /** The waveform's length in pixels. */
    public int maxPos() {
        // Truncated: for example, 1,001 frames at factor 0.25 give 250 pixels.
        return (int) (numFrames * zoomFactors[zoomLevel]);
    }

    public void zoomIn() {
        if (zoomLevel > 0) {
            setZoomLevel(zoomLevel - 1);
        }
    }

    public void zoomOut() {
        if (zoomLevel < numZoomLevels - 1) {
            setZoomLevel(zoomLevel + 1);
        }
    }

    /** Rescales the selection and the offset, so they keep their times. */
    private void setZoomLevel(int level) {
        // Ratio of new to old pixels per frame: going from level 2 to level 1 doubles every
        // position, so a selection of 300..500 becomes 600..1000. Zooming out truncates, so 301
        // becomes 150 and returns as 300.
        double scale = zoomFactors[level] / zoomFactors[zoomLevel];
        selectionStart = (int) (selectionStart * scale);
        selectionEnd = (int) (selectionEnd * scale);
        offset = (int) (offset * scale);
        // Set only after scaling, because the ratio needs the old level.
        zoomLevel = level;
        invalidate();
    }

    public double pixelsToSeconds(int pixels) {
        // Pixels divided by the factor give frames; times samplesPerFrame over sampleRate that
        // gives seconds. For example, 100 pixels at level 2, 1152 samples and 44100 Hz come to
        // about 2.612 s.
        return pixels * (double) samplesPerFrame / (sampleRate * zoomFactors[zoomLevel]);
    }

    public int pixelsToMillisecs(int pixels) {
        // Adds 0.5 before truncating, so it rounds to the nearest millisecond: 2612 for the
        // 100-pixel example.
        return (int) (pixelsToSeconds(pixels) * 1000 + 0.5);
    }

    public int secondsToFrames(double seconds) {
        // Same rounding, and the result is in frames, whatever the zoom: 1 s at 44100 Hz and 1152
        // samples gives 38.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, every touch is consumed and ignored. When the detector handles an
        // event, such as the up that ends a fling, the listener gets onWaveformFling instead of
        // onWaveformTouchEnd.
        if (listener == null || flingDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Column x shows the frame under pixel offset + x, drawn mirrored around the vertical
        // middle.
        int middle = getMeasuredHeight() / 2;
        double factor = zoomFactors[zoomLevel];
        for (int x = 0; x < getMeasuredWidth(); x++) {
            int pixel = offset + x;
            // At factor 0.25, pixel 10 is frame 40, so each column samples every fourth frame; at
            // factor 4, pixels 40 to 43 all show frame 10.
            int frame = (int) (pixel / factor);
            // Stops at the last frame, so a short file leaves the right side blank.
            if (frame >= numFrames) {
                break;
            }
            // A gain runs up to 255; the line spans that share of half the height.
            float half = Math.max(density, gains[frame] * (middle - 2 * density) / 255f);
            // Half-open: the pixel at selectionStart is lit, and the one at selectionEnd is not.
            Paint paint = pixel >= selectionStart && pixel < selectionEnd ? selectedPaint : wavePaint;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
            if (pixel == playbackPos) {
                canvas.drawLine(x, 0, x, getMeasuredHeight(), playPaint);
            }
        }
        if (listener != null) {
            listener.onWaveformDraw();
        }
    }
}
