/*
 * Exercises screens reached outside the navigation graph. ExtractAudio converts a video through
 * VideoToAudioService to VBR MP3, CBR MP3 and AAC, and reports a broken input. Activity_trimmed's
 * per-file options play, share, set as ringtone, rename and delete. CopyService copies and moves
 * files into a folder. Each test writes real media files and waits on background work with
 * TestMedia.await, then judges the outcome by started intents, dialogs, toasts and files on disk.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.storage.AppDirectories;
import valvidor.videotomp3converter.audioconverter.FileOperation.service.CopyService;
import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;
import valvidor.videotomp3converter.audioconverter.activity.ExtractAudio;
import valvidor.videotomp3converter.audioconverter.activity.ShowDialogueActivity;
import valvidor.videotomp3converter.audioconverter.cutter.Activity_trimmed;
import valvidor.videotomp3converter.audioconverter.service.VideoToAudioService;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Before
    public void host() {
        // Runs before every test, so each one starts from what TestMedia.host() prepares.
        TestMedia.host();
    }

    /** Clicks Extract and answers the file that the finished dialog names. */
    private static File extract(ExtractAudio screen) throws InterruptedException {
        // Each call clicks once and must see exactly one new started activity: the peek waits for
        // it, and getNextStartedActivity consumes it so the next call waits for a fresh one.
        screen.findViewById(R.id.extract_button).performClick();
        TestMedia.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent done = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowDialogueActivity.class.getName(), done.getComponent().getClassName());
        ShowDialogueActivity dialog = Robolectric.buildActivity(ShowDialogueActivity.class, done).setup().get();
        String shown = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The path shown in the dialog must equal the file_path extra, so the returned File is the
        // one the screen reports.
        assertEquals(done.getStringExtra("file_path"), shown);
        dialog.finish();
        return new File(shown);
    }

    /** Held here, as the system holds a bound service; its binder only refers to it weakly. */
    private VideoToAudioService service;

    /** The host's part: the video's duration for the platform's retriever, and the service. */
    private void extractService(File video, String durationMs) {
        // The retriever only returns metadata registered for a path, so the duration is given per
        // file, as a string of milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        service = Robolectric.setupService(VideoToAudioService.class);
        // Any bindService for VideoToAudioService now connects to the binder of the service held
        // in the field, so the screen and the test share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), VideoToAudioService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), VideoToAudioService.class), service.onBind(null));
    }

    @Test
    public void extractConvertsThroughTheServiceToMp3AndAac() throws Exception {
        File video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 3);
        extractService(video, "3000");

        ExtractAudio screen = Robolectric.buildActivity(ExtractAudio.class,
                new Intent().putExtra("videofilename", video.getAbsolutePath())).setup().get();
        // Lets posted startup work, such as the service connection, run before Extract is clicked.
        ShadowLooper.idleMainLooper();
        // The output folder comes from ActivityUtils.resolvePath with 112 and
        // AppDirectories.videoToAudioFolder; all expected files are named under it.
        File folder = new File(app.util.ActivityUtils.resolvePath(112, AppDirectories.videoToAudioFolder));

        // With the default choices the result is a VBR MP3 named clip_high_quality.mp3, about 3000
        // ms long within 200 ms.
        File vbr = extract(screen);
        assertEquals(new File(folder, "clip_high_quality.mp3").getAbsolutePath(), vbr.getAbsolutePath());
        assertEquals(3_000, TestMedia.durationMs(vbr), 200);

        ((RadioGroup) screen.findViewById(R.id.encoding)).check(R.id.cbr);
        // Checking cbr turns the name into the base name plus _320kbps, here clip_320kbps.mp3.
        assertEquals("clip_320kbps.mp3", extract(screen).getName());

        ((RadioGroup) screen.findViewById(R.id.format)).check(R.id.aac);
        // With aac chosen, the name is the base name plus .aac, and the file must not be empty.
        File aac = extract(screen);
        assertEquals("clip.aac", aac.getName());
        assertTrue(aac.length() > 0);
    }

    @Test
    public void aFailedExtractSaysSoAndItsProgressStops() throws Exception {
        File damaged = new File(Environment.getExternalStorageDirectory(), "Movies/damaged.mp4");
        damaged.getParentFile().mkdirs();
        // The file holds plain text bytes, so there is no stream to decode.
        Files.write(damaged.toPath(), "no video here".getBytes());
        // A minute long, so its progress would still tick for 15 s.
        extractService(damaged, "60000");
        ExtractAudio screen = Robolectric.buildActivity(ExtractAudio.class,
                new Intent().putExtra("videofilename", damaged.getAbsolutePath())).setup().get();
        screen.findViewById(R.id.extract_button).performClick();
        // Failure is seen only as a toast with R.string.failed, polled until it appears.
        TestMedia.await(() -> screen.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        // No result dialog may be started for a failed extract.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Moves the main-looper clock on 2 s so pending progress ticks run; the service must
        // already have left the foreground.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Taps a row to open its options dialog, then picks the option at that index; the tests use 0
     * play, 1 share, 2 ringtone, 3 rename and 4 delete.
     */
    private static void choose(Activity_trimmed screen, int row, int option) {
        ListView list = screen.findViewById(R.id.Listview_artist);
        list.performItemClick(null, row, row);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTrimmedListActsOnTheChosenFile() throws Exception {
        File cut = AppDirectories.getAudioCutterDir();
        File song = TestMedia.audio(new File(cut, "song.mp3"), 1);
        Activity_trimmed screen = Robolectric.buildActivity(Activity_trimmed.class).setup().get();
        ListView list = screen.findViewById(R.id.Listview_artist);
        // The list fills asynchronously from the audio cutter folder, so the test waits until the
        // adapter holds exactly the one song.
        TestMedia.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        choose(screen, 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(CheriyaPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), play.getStringExtra(AppDirectories.KEY_PATH));

        choose(screen, 0, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("audio/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        choose(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI ends in a media id, which MediaUtils.getPathById must map back to the
        // song's path.
        assertEquals(song.getAbsolutePath(), app.actions.MediaUtils.getPathById(screen, Long.parseLong(ringtone.getLastPathSegment())));

        choose(screen, 0, 3);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("tune.mp3");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File tune = new File(cut, "tune.mp3");
        assertTrue(tune.exists());
        // The screen's audioFiles array is reloaded and must then hold only the renamed file.
        TestMedia.await(() -> screen.audioFiles.length == 1 && screen.audioFiles[0].equals(tune));

        choose(screen, 0, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tune.exists());
    }

    @Test
    public void theCopyServiceCopiesAndMovesFilesIntoAFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File a = TestMedia.audio(new File(root, "from/a.mp3"), 1);
        File b = TestMedia.audio(new File(root, "from/b.mp3"), 1);
        File copies = new File(root, "copies"), moved = new File(root, "moved");
        // The target folder travels as the intent's data URI and the sources as a string-list
        // extra.
        ArrayList<String> files = new ArrayList<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()));

        Robolectric.buildService(CopyService.class, new Intent("com.uplayer.action.COPY", Uri.fromFile(copies))
                .putStringArrayListExtra("com.uplayer.action.FILES", files)).create().startCommand(0, 1);
        // Waiting on b.mp3 reaching the source's length, not just existing, makes sure the copy
        // has finished writing.
        TestMedia.await(() -> new File(copies, "a.mp3").exists() && new File(copies, "b.mp3").length() == b.length());
        // Copying leaves the sources in place, so the same list can then be moved.
        assertTrue(a.exists() && b.exists());

        Robolectric.buildService(CopyService.class, new Intent("com.uplayer.action.MOVE", Uri.fromFile(moved))
                .putStringArrayListExtra("com.uplayer.action.FILES", files)).create().startCommand(0, 2);
        // Moving removes the sources once they are written into the moved folder.
        TestMedia.await(() -> !a.exists() && !b.exists());
        assertTrue(new File(moved, "a.mp3").exists() && new File(moved, "b.mp3").exists());
    }
}
