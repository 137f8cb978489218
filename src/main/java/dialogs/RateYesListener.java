/*
 * Button listener for the rating prompt's yes. It compares the bar's stars with the min_rate
 * preference and, if they are high enough, starts a view intent for the app's store page, built
 * from the package name. It then runs the same closing steps as the no button.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;

/**
 * The rating prompt's yes: with at least min_rate stars (from the remote config) opens the app's
 * store page; then remembers that the app was rated, lets another prompt open again and leaves
 * the screen.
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
        // min_rate defaults to 0 when absent, so any rating, even zero stars, opens the store;
        // with min_rate 4, 3.5 stars skips it and 4 opens it.
        if (bar.getRating() >= PreferenceManager.getDefaultSharedPreferences(activity).getLong("min_rate", 0)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
        // Runs whether or not the store page was opened.
        RateNoListener.answered(activity, editor, dialog);
    }
}
