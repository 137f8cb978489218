/*
 * Button listener for the rating prompt's no. Its static answered method is shared with
 * RateYesListener, so both answers end the prompt the same way: set app_rated, clear the
 * application-wide isBusy flag, dismiss the dialog and finish the activity.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import valvidor.videotomp3converter.audioconverter.MyApplication;

/**
 * The rating prompt's no: asks no more (app_rated), lets another prompt open again and leaves
 * the screen.
 */
public final class RateNoListener implements View.OnClickListener {
    public final Activity activity;
    public final Dialog dialog;
    public final SharedPreferences.Editor editor;
    public final SharedPreferences rating;

    public RateNoListener(Activity activity, Dialog dialog, SharedPreferences.Editor editor, SharedPreferences rating) {
        this.activity = activity;
        this.dialog = dialog;
        this.editor = editor;
        this.rating = rating;
    }

    @Override
    public final void onClick(View view) {
        answered(activity, editor, dialog);
    }

    /** Either answer: no more prompts, another prompt may open, and the screen closes. */
    static void answered(Activity activity, SharedPreferences.Editor editor, Dialog dialog) {
        // apply writes in the background, so finishing the activity right after does not wait for
        // the disk.
        editor.putBoolean("app_rated", true).apply();
        // isBusy lives on the single MyApplication instance, so clearing it here affects every
        // screen.
        MyApplication.instance.isBusy = false;
        dialog.dismiss();
        activity.finish();
    }
}
