/*
 * Tests the delete, rename and permission flows against two one-second MP3 files in Music that are
 * created and indexed before each test. MediaUtils.startFileOperation starts the delete screen
 * from MainActivity, and the test then builds that screen from the intent it started. On the
 * default SDK the delete goes through a system IntentSender request; with SDK_INT forced to 29 it
 * goes through the app's own dialog. A Heard subscriber on the default EventBus records every
 * String event, so tests can assert that filedel or fileren is posted once on success and nothing
 * more on failure.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.actions.MediaUtils;
import app.storage.FileUtils;
import valvidor.videotomp3converter.audioconverter.FileOperation.Acitivity.SafPermissionActivity;
import valvidor.videotomp3converter.audioconverter.activity.Activity_permission;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    /** What the lists hear on EventBus. */
    public static final class Heard {
        /**
         * Events in arrival order; JUnit makes a new test instance, and so a new list, for each
         * test.
         */
        public final List<String> events = new ArrayList<>();

        /**
         * Receives every String posted to the default bus while it is registered.
         */
        @Subscribe
        public void on(String event) {
            events.add(event);
        }
    }

    private final Heard heard = new Heard();
    private File one, two;
    /**
     * MediaStore ids for one and two, in that order, looked up by path.
     */
    private long[] ids;
    private MainActivity main;

    @Before
    public void files() throws Exception {
        TestMedia.host();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        one = TestMedia.audio(new File(music, "one.mp3"), 1);
        two = TestMedia.audio(new File(music, "two.mp3"), 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ids = MediaUtils.queryIdsByPaths(main, new ArrayList<>(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath())), 112);
        EventBus.getDefault().register(heard);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(heard);
    }

    private fayalaccess2 deleteScreen() {
        MediaUtils.startFileOperation(main, ids, 112);
        // The screen is built from the very intent main started, so it gets the same ids and
        // extras.
        return Robolectric.buildActivity(fayalaccess2.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void deleteAsksTheSystemForExactlyThoseIdsAndHandlesItsAnswer() {
        fayalaccess2 screen = deleteScreen();
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        // Sending the request starts the system confirmation, whose EXTRA_URI_LIST must be exactly
        // the two audio content URIs built from ids, in order.
        request.send();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        List<Uri> asked = confirm.getParcelableArrayListExtra(MediaStore.EXTRA_URI_LIST);
        assertEquals(Arrays.asList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[0]),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[1])), asked);
        // RESULT_OK posts filedel once and closes the screen.
        screen.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("filedel"), heard.events);
        assertTrue(screen.isFinishing());

        fayalaccess2 cancelled = deleteScreen();
        // RESULT_CANCELED shows the failed toast and closes the screen without posting, so the
        // list still holds one event.
        cancelled.onActivityResult(shadowOf(cancelled).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(cancelled.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
        assertEquals(1, heard.events.size());
    }

    @Test
    public void belowApi30TheAppsOwnDialogDeletesTheFilesAndTheirRows() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forced to 29 to take the app's own dialog path, then restored in finally so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            fayalaccess2 screen = deleteScreen();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The test waits for the screen to finish before it checks the files.
            TestMedia.await(screen::isFinishing);
            assertFalse(one.exists() || two.exists());
            // The MediaStore row is gone too, so the path lookup finds no id.
            assertEquals(0, MediaUtils.queryIdsByPaths(main, new ArrayList<>(Arrays.asList(one.getAbsolutePath())), 112).length);
            assertEquals(Arrays.asList("filedel"), heard.events);

            // A locked file stays, and the screen says the delete failed.
            File locked = TestMedia.audio(new File(one.getParentFile(), "locked.mp3"), 1);
            ids = MediaUtils.queryIdsByPaths(main, new ArrayList<>(Arrays.asList(locked.getAbsolutePath())), 112);
            // chattr +i makes the file immutable so that its delete fails; exit code 0 shows the
            // host applied the flag.
            assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getAbsolutePath()).start().waitFor());
            try {
                fayalaccess2 failed = deleteScreen();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestMedia.await(failed::isFinishing);
                assertTrue(locked.exists());
                assertEquals(main.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
                // Still one event: the failed delete posted nothing.
                assertEquals(1, heard.events.size());
            } finally {
                // Cleared in finally so the file can be removed later even if an assertion fails.
                new ProcessBuilder("chattr", "-i", locked.getAbsolutePath()).start().waitFor();
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void rename(File file, String name) {
        // Opens the rename dialog for the path, types the new base name and confirms; idling then
        // runs whatever the confirm posted.
        FileUtils.showRenameDialog(main, file.getAbsolutePath());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameRenamesOnDiskAndWaitsForAccessWhereItHasNone() {
        rename(one, "first");
        // The extension is kept, so first becomes first.mp3.
        assertTrue(new File(one.getParentFile(), "first.mp3").exists());
        assertEquals(Arrays.asList("fileren"), heard.events);

        // "locked" is a file, so nothing can be written below it: the rename asks for access.
        File locked = new File(two.getParentFile(), "locked");
        // A plain file named locked, so nothing named locked/two can be created beneath it.
        assertTrue(writeEmpty(locked));
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "documents";
        picker.activityInfo.name = "Picker";
        // Registering a resolver for ACTION_OPEN_DOCUMENT_TREE makes the package manager report an
        // activity that can handle the folder picker.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(tree, picker);
        rename(two, "locked/two");
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The failed rename hands off to SafPermissionActivity and leaves two.mp3 where it was.
        assertEquals(SafPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(two.exists());

        ActivityController<SafPermissionActivity> access = Robolectric.buildActivity(SafPermissionActivity.class, ask).setup();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The request started for a result is the picker; its intent is reused when the result is
        // delivered.
        Intent picked = shadowOf(access.get()).getNextStartedActivityForResult().intent;
        // The user picks the folder; now it can be written.
        assertTrue(locked.delete() && locked.mkdir());
        // RESULT_OK with a tree URI closes the access screen; once it is destroyed and the looper
        // idles, the pending rename has moved two.mp3 into locked.
        shadowOf(access.get()).receiveResult(picked, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        assertTrue(access.get().isFinishing());
        access.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(locked, "two.mp3").exists());
    }

    /**
     * Answers false both when the file already exists and when creating it throws.
     */
    private static boolean writeEmpty(File file) {
        try {
            return file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void thePermissionScreenOpensWriteSettingsOrAsksForStorageThenStartsTheApp() {
        // With what_permission 2423 the screen shows a dialog whose positive button opens write
        // settings for this package.
        Activity_permission settings = Robolectric.buildActivity(Activity_permission.class,
                new Intent().putExtra("what_permission", 2423)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:" + settings.getPackageName(), opened.getDataString());

        // Storage read access is denied first, so the 2424 screen has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity_permission storage = Robolectric.buildActivity(Activity_permission.class,
                new Intent().putExtra("what_permission", 2424)).setup().get();
        String[] asked = shadowOf(storage).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // A granted result for request 2424 makes the screen start MainActivity and finish.
        storage.onRequestPermissionsResult(2424, asked, new int[]{PackageManager.PERMISSION_GRANTED, 0, 0});
        assertEquals(MainActivity.class.getName(), shadowOf(storage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(storage.isFinishing());
    }
}
