/*
 * Signals a finished rename to EventBus subscribers, then closes the given activity.
 */
package app.actions;

import org.greenrobot.eventbus.EventBus;

import valvidor.videotomp3converter.audioconverter.activity.fayalaccess;

/**
 * After a rename: tells the lists ("fileren") and closes the screen.
 */
public final class RefreshRunnable implements Runnable {
    public final fayalaccess activity;

    public RefreshRunnable(fayalaccess activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The event is a plain String, so only subscribers whose handler takes a String receive
        // it.
        EventBus.getDefault().post("fileren");
        activity.finish();
    }
}
