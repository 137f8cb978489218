/*
 * Shows the shared storage-access dialog for a fayalaccess activity.
 */
package app.actions;

import valvidor.videotomp3converter.audioconverter.activity.fayalaccess;

/**
 * As ShowDeleteErrorRunnable, for the path-based screen.
 */
public final class ShowErrorRunnable implements Runnable {
    public final fayalaccess activity;

    public ShowErrorRunnable(fayalaccess activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The user's choice either reaches this activity's onActivityResult or finishes the
        // activity.
        ShowDeleteErrorRunnable.askForTree(activity);
    }
}
