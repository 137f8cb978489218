/*
 * Exercises the video cutter screen with the same pattern as the converter tests: a ten-second
 * clip is made before each test. start() builds the activity and waits for userScrubbing, and
 * cut() clicks Convert and waits for the job to finish. The tests check where cuts land and how
 * repeated names are numbered, the success dialog's play and send buttons, and the minimum-length
 * toast. They also check the times kept across zoom levels, the seek buttons with their 200 ms
 * press filter, and the dialog back shows during a running cut.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.audiolist.VidcutResultSheet;
import app.storage.AppDirectories;
import app.videoutil.MediaUtils;
import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoCutter3;

@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    private File video;

    @Before
    public void video() throws Exception {
        TestMedia.host();
        // Ten seconds, so a marker fraction f is f × 10 000 ms throughout.
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 10);
    }

    private ActivityVideoCutter3 start() throws InterruptedException {
        // Set before the activity is built, so its setup already sees the value.
        MyApplication.instance.counter = 1;
        ActivityVideoCutter3 activity = Robolectric.buildActivity(ActivityVideoCutter3.class,
                new Intent().putExtra(MediaUtils.EXTRA_VIDEO_PATH, video.getAbsolutePath())).setup().get();
        // userScrubbing is the ready signal awaited before any marker moves.
        TestMedia.await(() -> activity.userScrubbing);
        return activity;
    }

    private File cut(ActivityVideoCutter3 activity) throws InterruptedException {
        // Reset so that the wait below can't return the previous cut's path.
        activity.outputPath = null;
        activity.findViewById(R.id.convert).performClick();
        TestMedia.awaitJobDone(() -> activity.outputPath == null ? null : activity.cmdService);
        return new File(activity.outputPath);
    }

    @Test
    public void cutsTheRangeIntoTheCutVideoFolder() throws Exception {
        ActivityVideoCutter3 activity = start();
        activity.timelineView.delegate.onLeftProgressChanged(0.2f);
        activity.timelineView.delegate.onRightProgressChanged(0.6f);
        File first = cut(activity);
        // Markers 0.2 to 0.6 cut 2.0 to 6.0 s, about 4 s within 500 ms, saved under the source's
        // name in the cutter folder.
        assertEquals(new File(AppDirectories.getVideoCutterDir(), "clip.mp4"), first);
        assertEquals(4_000, TestMedia.durationMs(first), 500);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive plays the cut: it starts a class ending in VideoActivity and puts the file's
        // path first in cachedItems.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("VideoActivity"));
        assertEquals(first.getAbsolutePath(), MyApplication.instance.cachedItems.get(0));
        // Negative shares the cut through a chooser.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        done.dismiss();

        // Cutting the same clip again gives 1_clip.mp4, since clip.mp4 is already taken.
        assertEquals("1_clip.mp4", cut(activity).getName());

        // Left is still 0.2, so 0.3 leaves 1.0 s and Convert is refused with the filesmal toast.
        activity.timelineView.delegate.onRightProgressChanged(0.3f);
        activity.findViewById(R.id.convert).performClick();
        assertEquals(activity.getString(R.string.filesmal), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_output));
        ShadowLooper.idleMainLooper();
        VidcutResultSheet sheet = (VidcutResultSheet) activity.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        // Two files: clip.mp4 and 1_clip.mp4.
        TestMedia.await(() -> sheet.adapter.files != null && sheet.adapter.files.size() == 2);
    }

    @Test
    public void zoomingInTwiceAndOutOnceKeepsTheTimesOfTheLevelReturnedTo() throws Exception {
        ActivityVideoCutter3 activity = start();
        activity.timelineView.delegate.onLeftProgressChanged(0.2f);
        activity.timelineView.delegate.onRightProgressChanged(0.8f);
        // Zoom to 2x over 2.0 to 8.0 s, then to 3x over 0.25 to 0.5 of that window and back out,
        // so the markers are again fractions of the 6 s window starting at 2.0 s.
        TestMedia.touchCentre(activity, activity.zoomInButton, 0);
        assertEquals("2x", activity.zoomIndicator.getText().toString());
        activity.timelineView.delegate.onLeftProgressChanged(0.25f);
        activity.timelineView.delegate.onRightProgressChanged(0.5f);
        activity.findViewById(R.id.button_zoom_in).performClick();
        activity.findViewById(R.id.button_zoom_out).performClick();
        // The start marker at 0.1 of the 2.0-8.0 s window is at 2.6 s.
        activity.timelineView.delegate.onLeftProgressChanged(0.1f);
        assertEquals(2_600, activity.startTime);
        // A nudge moves it within that window: 2.7 s is 0.7 s into the 6 s.
        activity.findViewById(R.id.btn_rpt_left_max).performClick();
        assertEquals(2_700, activity.startTime);
        assertEquals(0.7f / 6, activity.timelineView.leftProgress, 0.001f);
    }

    @Test
    public void theRewindAndForwardButtonsSeekAndBackDuringACutAsks() throws Exception {
        // The long clip keeps the cut running when back arrives and leaves room for a 10 s forward
        // jump.
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/long.mp4"), 600);
        ActivityVideoCutter3 activity = start();
        assertEquals("01:15.005", activity.formatTime(75_005));
        // A press within 200 ms of the last one is dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(R.id.ffwd_imgbtn).performClick();
        // Forward jumps from 0 to 10 s and rewind brings it back to 0, each within 100 ms.
        assertEquals(10_000, activity.videoView.player.getCurrentPosition(), 100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(R.id.rew_imgbtn).performClick();
        assertEquals(0, activity.videoView.player.getCurrentPosition(), 100);

        activity.findViewById(R.id.convert).performClick();
        TestMedia.await(() -> activity.cmdService != null && activity.cmdService.getIsProcessRunning());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The screen stays open while the dialog asks; its negative button cancels, and the test
        // waits for the process to stop.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestMedia.await(() -> !activity.cmdService.getIsProcessRunning());
    }
}
