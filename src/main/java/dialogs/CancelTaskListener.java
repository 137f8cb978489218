/*
 * Dialog button listener shared by two screens. Each constructor captures its activity in a
 * Supplier, so the activity's cmdService is read when the button is clicked, not when the dialog
 * is built, and that service is then stopped.
 */
package dialogs;

import android.content.DialogInterface;

import com.admob.ads.CmdService;

import java.util.function.Supplier;

import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoCutter3;
import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoToAudio;

/**
 * "Cancel the running job?" answered yes: stops the screen's ffmpeg job.
 */
public final class CancelTaskListener implements DialogInterface.OnClickListener {
    private final Supplier<CmdService> service;

    public CancelTaskListener(ActivityVideoToAudio activity) {
        this.service = () -> activity.cmdService;
    }

    public CancelTaskListener(ActivityVideoCutter3 activity) {
        this.service = () -> activity.cmdService;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CmdService cmdService = service.get();
        // A null service means there is no job to stop, and the click does nothing.
        if (cmdService != null) {
            cmdService.stop();
        }
    }
}
