/*
 * Turns a long press into a stream of repeatListener calls. The long-click handler posts a
 * runnable that calls the listener and posts itself again after repeatInterval, and onTouchEvent
 * removes it when the finger lifts or the gesture is cancelled. The long click returns true, so no
 * ordinary click follows a held press.
 */
package valvidor.videotomp3converter.audioconverter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that, while held, tells its repeatListener again every repeatInterval
 * milliseconds; a short tap is an ordinary click.
 */
public class RepeatingImageButton extends AppCompatImageButton {
    public interface RepeatListener {
        void onRepeatClick(View view);
    }

    public RepeatListener repeatListener;
    public long repeatInterval = 100;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (repeatListener != null) {
                repeatListener.onRepeatClick(RepeatingImageButton.this);
            }
            // repeatInterval is read on each pass, so a change applies from the next repeat; held
            // for 1 s at the default 100 ms, the listener runs about ten times.
            postDelayed(this, repeatInterval);
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A long press starts the repeats; they stop when the finger lifts.
        setOnLongClickListener(v -> {
            post(repeat);
            return true;
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeat);
        }
        return super.onTouchEvent(event);
    }
}
