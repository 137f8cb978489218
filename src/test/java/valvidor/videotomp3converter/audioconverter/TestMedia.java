/*
 * Helpers shared by the Robolectric tests. host() clears external storage and FileProvider's
 * cache, registers the MediaStore provider and the bound ffmpeg service, fixes MediaPlayer
 * durations and grants storage permissions, so it must run at the start of each test's setup,
 * before any media file is made. video() and audio() write real files by running the machine's
 * ffmpeg through run(), which throws if ffmpeg exits non-zero. await() and awaitJobDone() pump the
 * main looper until a condition holds, touchCentre() sends a drag or tap through the activity's
 * window, and durationMs() reads a length through Probe.
 */
package valvidor.videotomp3converter.audioconverter;

import android.Manifest;
import android.content.ComponentName;
import android.os.Environment;

import androidx.core.content.FileProvider;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.admob.ads.CmdService;

import host.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Makes real media files for the tests with Debian's ffmpeg, and sets up the host. */
public final class TestMedia {

    /**
     * The host's part: an empty external storage, the MediaStore stand-in, binding that reaches the
     * ffmpeg service, and a storage grant.
     */
    public static void host() {
        // Robolectric keeps one external storage folder for the tests of a class, and
        // FileProvider keeps the folders it resolved from an earlier test.
        for (File file : Environment.getExternalStorageDirectory().listFiles()) {
            // Only the children are deleted, so the storage root itself stays; files left by an
            // earlier test would otherwise show up as extra folders or videos and break the counts
            // the tests check.
            app.storage.FileUtils.deleteRecursively(file);
        }
        // The field is private, so reflection replaces it; with an empty map FileProvider resolves
        // its roots afresh against the cleared storage on its next use.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // MediaStore URIs the app queries, inserts into or deletes from now reach
        // host.MediaStoreProvider under the MediaStore authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The service is created through its lifecycle, and its binder is registered for this
        // component name, so every bindService from the app gets this same instance.
        CmdService service = Robolectric.setupService(CmdService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CmdService.class), service.onBind(null));
        // Robolectric's MediaPlayer plays any file given its media info; 20 s here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));
        // Both grants are given up front, so checks for reading and writing external storage pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The main looper's clock moves with the real one, so delayed posts run too.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            // Each round moves the looper 20 ms and sleeps 20 ms of real time so background
            // threads can progress; 1500 rounds give up after about 30 s of sleeping.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A last idle runs what the final round posted; the assertion then fails the test if the
        // condition still does not hold.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** A video with a test picture (320x240) and a tone, of the given length. */
    public static File video(File file, int seconds) throws Exception {
        // Two lavfi inputs, a 10 fps test pattern and a 440 Hz sine, are encoded as MPEG-4 with
        // AAC; -shortest ends the file with the shorter input, so for seconds = 3 both streams
        // last about 3 s.
        return run(file, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-shortest",
                "-c:v", "mpeg4", "-c:a", "aac");
    }

    /** An audio file (mp3 or wav by its name) with a tone, of the given length. */
    public static File audio(File file, int seconds) throws Exception {
        // Only the sine input is given, so the file has no video stream and ffmpeg picks the audio
        // format from the extension; sound.mp4 in the list tests is an mp4 with sound only.
        return run(file, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
    }

    /** Waits until the screen's ffmpeg job has ended and its result dialog shows. */
    public static void awaitJobDone(java.util.function.Supplier<CmdService> service) throws InterruptedException {
        // The supplier is read on every check, since the service may be bound only after the wait
        // begins; the job counts as done once no process runs and the latest dialog is a showing
        // AppCompat AlertDialog.
        await(() -> service.get() != null && !service.get().getIsProcessRunning()
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A finger put on the centre of the view, given to the window where a finger would give it,
     * moved by moveBy pixels and lifted; with 0 it is a tap.
     */
    public static void touchCentre(android.app.Activity activity, android.view.View view, float moveBy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the top-left in window coordinates; adding half the size gives
        // the centre, e.g. a 100x40 view at (10, 200) is touched at (60, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // All three events share the down time; the move comes 20 ms and the lift 50 ms after it,
        // both shifted by moveBy along x only.
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, x + moveBy, y, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x + moveBy, y, 0));
        // Runs whatever the gesture posted, such as click handlers, before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Duration of a media file in milliseconds, as ffprobe reads it. */
    public static long durationMs(File file) {
        return com.admob.ads.Probe.durationMs(com.admob.ads.Probe.run(file.getAbsolutePath()));
    }

    /**
     * The command is ffmpeg -y -v error, then args, then the output path: four fixed words plus
     * the final slot make args.length + 5, so audio()'s four arguments give nine words.
     */
    private static File run(File file, String... args) throws Exception {
        // Folders such as DCIM/Camera are made first, since ffmpeg does not create missing
        // folders.
        file.getParentFile().mkdirs();
        String[] command = new String[args.length + 5];
        command[0] = "ffmpeg";
        // -y overwrites a file left from an earlier run and -v error limits ffmpeg's output to
        // errors.
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        command[command.length - 1] = file.getAbsolutePath();
        // inheritIO sends those errors to the test console; waitFor blocks until ffmpeg exits.
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A failed run stops the caller here instead of letting a test work on a missing or broken
        // file.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + file);
        }
        return file;
    }
}
