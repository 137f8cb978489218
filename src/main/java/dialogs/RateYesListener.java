package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RatingBar;

/**
 * The rating prompt's yes: remembers that the app was rated, lets another prompt open again and
 * leaves the screen.
 */
public final class RateYesListener implements View.OnClickListener {
    public final Activity activity;
    public final SharedPreferences.Editor editor;
    public final RatingBar bar;
    public final Dialog dialog;

    public RateYesListener(Activity activity, SharedPreferences.Editor editor, RatingBar bar, Dialog dialog) {
        this.activity = activity;
        this.editor = editor;
        this.bar = bar;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        RateNoListener.answered(activity, editor, dialog);
    }
}
