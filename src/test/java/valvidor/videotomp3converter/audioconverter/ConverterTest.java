/*
 * Drives the video-to-audio screen under Robolectric against a real ten-second clip. The tests
 * check output names, durations and formats, the trim markers, the zoom levels and the dialogs
 * that back opens. Each test builds the screen through start(), which waits until the screen
 * reports that it can seek. Each conversion goes through convert(), which clears outputPath,
 * clicks Convert and blocks until the job service has finished. The @Before method makes the clip
 * and resolves the output folder; a test that needs a longer video replaces the video field before
 * calling start().
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.audiolist.VidcutResultSheet;
import app.storage.AppDirectories;
import app.util.ActivityUtils;
import app.videoutil.MediaUtils;
import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoToAudio;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    /**
     * Clip handed to the activity as EXTRA_VIDEO_PATH; a test may replace it before start() so
     * that the screen opens a different file.
     */
    private File video;
    /**
     * Folder the screen writes into, used to check the full path of the first conversion.
     */
    private File outputs;

    @Before
    public void video() throws Exception {
        TestMedia.host();
        // Ten seconds long, so the marker arithmetic below works in 10 000 ms: a marker fraction f
        // is f × 10 000 ms.
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 10);
        // Resolved with the same call the app uses, so the expected folder matches wherever
        // ActivityUtils puts it on this device.
        outputs = new File(ActivityUtils.resolvePath(112, AppDirectories.videoToAudioFolder));
    }

    private ActivityVideoToAudio start() throws InterruptedException {
        // Set before setup() runs, so the activity already sees this value while it starts.
        MyApplication.instance.counter = 2;
        ActivityVideoToAudio activity = Robolectric.buildActivity(ActivityVideoToAudio.class,
                new Intent().putExtra(MediaUtils.EXTRA_VIDEO_PATH, video.getAbsolutePath())).setup().get();
        // Blocks until seekAllowed is true, so the player is ready before markers move or Convert
        // is clicked.
        TestMedia.await(() -> activity.seekAllowed);
        return activity;
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly, with the position passed as both position and id, so
        // the activity reacts now rather than on a later layout pass.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** Clicks Convert and waits for the success dialog; answers the new file. */
    private File convert(ActivityVideoToAudio activity) throws InterruptedException {
        // Cleared first so that the wait below can't see an earlier conversion's path and return
        // too soon.
        activity.outputPath = null;
        activity.findViewById(R.id.convert).performClick();
        // The supplier gives null until a new outputPath is set and then the job service, so
        // awaitJobDone only watches the job this click started.
        TestMedia.awaitJobDone(() -> activity.outputPath == null ? null : activity.cmdService);
        return new File(activity.outputPath);
    }

    @Test
    public void convertsTheWholeVideoOrASelectionToMp3AndAac() throws Exception {
        ActivityVideoToAudio activity = start();
        Spinner format = activity.findViewById(R.id.format_spinner);
        Spinner bitrate = activity.findViewById(R.id.bit_rate_spinner);
        // Two formats, MP3 at position 0 and AAC at 1 as the later assertions show, and ten
        // bitrates.
        assertEquals(2, format.getAdapter().getCount());
        assertEquals(10, bitrate.getAdapter().getCount());

        File whole = convert(activity);
        // With the default choices the whole 10 s comes out as 320 kbps MP3 named after the clip,
        // within 300 ms.
        assertEquals(new File(outputs, "clip_320kbps.mp3"), whole);
        assertEquals(10_000, TestMedia.durationMs(whole), 300);

        // The success dialog's Send opens a chooser.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this dialog the negative button is Send; idling the looper lets the posted chooser
        // start reach the shadow.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        done.dismiss();

        // Bitrate position 7 makes the name end in _high_quality instead of a kbps figure.
        choose(bitrate, 7);
        assertTrue(convert(activity).getName().endsWith("_high_quality.mp3"));
        choose(format, 1);
        // Only a non-empty .aac file is required here; its duration isn't checked.
        File aac = convert(activity);
        assertTrue(aac.getName().endsWith(".aac"));
        assertTrue(aac.length() > 0);

        // The markers set 2.0-5.0 s.
        choose(format, 0);
        choose(bitrate, 0);
        // Worked example: 0.2 → 2 000 ms and 0.5 → 5 000 ms, so (0.5 − 0.2) × 10 000 = 3 000 ms,
        // shown as 00:03.000 and about the length of the file.
        activity.timeline.delegate.onLeftProgressChanged(0.2f);
        activity.timeline.delegate.onRightProgressChanged(0.5f);
        assertEquals("00:03.000", activity.trimLengthText.getText().toString());
        assertEquals(3_000, TestMedia.durationMs(convert(activity)), 300);

        // One second or less is refused.
        activity.timeline.delegate.onRightProgressChanged(0.3f);
        activity.findViewById(R.id.convert).performClick();
        assertEquals(activity.getString(R.string.filesmal), ShadowToast.getTextOfLatestToast());

        // The output sheet lists the folder this screen writes to.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_output));
        ShadowLooper.idleMainLooper();
        // Found by its fragment tag once idling has run the transaction that shows it.
        VidcutResultSheet sheet = (VidcutResultSheet) activity.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        // Four files: the whole MP3, the _high_quality MP3, the AAC and the 3 s MP3.
        TestMedia.await(() -> sheet.adapter.files != null && sheet.adapter.files.size() == 4);
        sheet.dismiss();

        // Back asks about the changed selection first, then offers the rating prompt once, while
        // connected (the host's networks, named as a device names them).
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Each network's type name is rewritten by reflection from its type, so code matching on
        // WIFI or MOBILE names finds a connection.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // Yes with at least min_rate stars opens the app's store page and closes the screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("min_rate", 4).commit();
        // Cleared so that the store intent read below is the first start after this point and not
        // the earlier chooser.
        shadowOf(activity).clearNextStartedActivities();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only brings up the changed-selection dialog, which is dismissed;
        // answerRating presses back again to get the rating prompt.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowDialog.getLatestDialog().dismiss();
        answerRating(activity, 4);
        // isBusy was raised while the prompt showed and is down again after yes.
        assertFalse(MyApplication.instance.isBusy);
        assertTrue(activity.isFinishing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        // With fewer stars, yes only closes.
        activity.getSharedPreferences("all_media_converter_rating", 0).edit().putBoolean("app_rated", false).commit();
        answerRating(activity, 3);
        // 3 stars is below min_rate 4, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Back shows the rating prompt; yes with the given stars marks the app rated. */
    private static void answerRating(ActivityVideoToAudio activity, int stars) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The prompt raises the shared isBusy flag while it is up.
        assertTrue(MyApplication.instance.isBusy);
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) prompt.findViewById(R.id.rate_rating)).setRating(stars);
        prompt.findViewById(R.id.btn_yup).performClick();
        // Yes marks the app rated whatever the star count.
        assertTrue(activity.getSharedPreferences("all_media_converter_rating", 0).getBoolean("app_rated", false));
    }

    @Test
    public void zoomingOutFromTheThirdLevelReturnsToTheSecondWithItsTimes() throws Exception {
        ActivityVideoToAudio activity = start();
        activity.timeline.delegate.onLeftProgressChanged(0.2f);
        activity.timeline.delegate.onRightProgressChanged(0.8f);
        // The first zoom arrives as a touch at the button's centre and the second as performClick,
        // so both input paths are covered.
        TestMedia.touchCentre(activity, activity.zoomInButton, 0);
        assertEquals("2x", activity.zoomIndicator.getText().toString());
        // 2x fits the window to the markers: 0.2 to 0.8 of 10 s is 2.0 to 8.0 s, a width of 6 000
        // ms.
        assertEquals(6_000, activity.timeline.visibleDuration);
        activity.timeline.delegate.onLeftProgressChanged(0.25f);
        activity.timeline.delegate.onRightProgressChanged(0.5f);
        activity.findViewById(R.id.button_zoom_in).performClick();
        // At 2x, markers 0.25 to 0.5 of the 6 s window span 1.5 s, which becomes the 3x window.
        assertEquals(1_500, activity.timeline.visibleDuration);
        assertEquals("3x", activity.zoomIndicator.getText().toString());

        activity.findViewById(R.id.button_zoom_out).performClick();
        // Zooming out restores the saved 2x window, offset and marker fractions rather than values
        // recomputed from the 3x window.
        assertEquals(6_000, activity.timeline.visibleDuration);
        assertEquals(2_000, activity.timeline.startOffset);
        assertEquals(0.25f, activity.timeline.leftProgress, 0.001f);
        assertEquals(0.5f, activity.timeline.rightProgress, 0.001f);
        // The start marker at 0.1 of the 2.0-8.0 s window is at 2.6 s.
        activity.timeline.delegate.onLeftProgressChanged(0.1f);
        assertEquals(2_600, activity.startTimeMillis);
        // A nudge moves it within that window: 2.7 s is 0.7 s into the 6 s.
        activity.findViewById(R.id.btn_rpt_left_max).performClick();
        assertEquals(2_700, activity.startTimeMillis);
        // The nudge is 100 ms, and 0.7 / 6 ≈ 0.1167 is the new left fraction.
        assertEquals(0.7f / 6, activity.timeline.leftProgress, 0.001f);
    }

    @Test
    public void timesKeepTheirMillisecondsAndBackDuringAJobAsksAndCancelStopsIt() throws Exception {
        // A 600 s clip keeps the conversion running long enough for back to arrive mid-job.
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/long.mp4"), 600);
        ActivityVideoToAudio activity = start();
        // 75 005 ms is shown as minutes, seconds and three-digit milliseconds: 01:15.005.
        assertEquals("01:15.005", activity.formatTime(75_005));

        activity.findViewById(R.id.convert).performClick();
        // Waits for a running process so that back takes the in-job branch.
        TestMedia.await(() -> activity.cmdService != null && activity.cmdService.getIsProcessRunning());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("the screen stays while it asks", activity.isFinishing());
        // The negative button cancels; the test then waits for the process to stop and checks that
        // it ended short of 100% progress.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestMedia.await(() -> !activity.cmdService.getIsProcessRunning());
        assertTrue(activity.cmdService.getProgress() < 100);
    }
}
