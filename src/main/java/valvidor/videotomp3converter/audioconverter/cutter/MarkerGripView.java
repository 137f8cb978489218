/*
 * Focusable image view that reports drags in raw screen x and nudges from the left and right keys.
 * All actual movement is left to the MarkerListener, and with no listener touches get plain
 * image-view handling.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A selection marker: drags and the left and right keys go to the listener.
 */
public class MarkerGripView extends AppCompatImageView {
    public interface MarkerListener {
        void onMarkerTouchStart(MarkerGripView marker, float x);

        void onMarkerTouchMove(MarkerGripView marker, float x);

        void onMarkerTouchEnd(MarkerGripView marker);

        /** A key moved the marker by pixels, to the left when negative. */
        void onMarkerNudge(MarkerGripView marker, int pixels);
    }

    public MarkerListener listener;
    private int keyRepeats;

    public MarkerGripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so it can receive key events; a touch also requests focus, so the keys act on
        // the marker touched last.
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        requestFocus();
        // Raw coordinates: the marker moves under the finger.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerTouchEnd(this);
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key speeds up: 1 pixel, then more the longer it repeats.
        keyRepeats++;
        // The square root of the presses so far, rounded down: 1 for presses 1 to 3, 2 for 4 to 8,
        // and 3 for 9 to 15.
        int step = (int) Math.sqrt(keyRepeats);
        if (listener != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            listener.onMarkerNudge(this, -step);
            return true;
        }
        if (listener != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.onMarkerNudge(this, step);
            return true;
        }
        // Other keys still raise the count, and any key-up resets it, so the next press starts
        // again at step 1.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyRepeats = 0;
        return super.onKeyUp(keyCode, event);
    }
}
