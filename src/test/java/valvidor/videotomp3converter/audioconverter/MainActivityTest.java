/*
 * Drives the main activity through its first user path. Launch must land on the home destination
 * with the app name as the toolbar title. A tap on the video-to-MP3 button shows a storage dialog
 * and stores the chosen navigation action in MyApplication.instance.selectedIndex. The dialog's
 * allow button then requests the permission. Order matters: the permission result carries only
 * FragmentHome.REQUEST_STORAGE, so the destination it opens has to come from the action stored
 * before the request.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.storage.AppDirectories;

import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.sakalam.FragmentHome;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenAndAsksForStorageBeforeAnAction() {
        // setup() takes the activity through create, start and resume, so the static isRunning
        // flag and the toolbar title are already set when they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isRunning);
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle());
        assertEquals(R.id.home, activity.navHostFragment.getNavController().getCurrentDestination().getId());

        activity.findViewById(R.id.btn_video_to_mp3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(R.id.action_home_to_audio_converter, MyApplication.instance.selectedIndex);

        dialog.findViewById(R.id.allow_button).performClick();
        // Only the first requested permission is checked here; the whole array is granted and
        // handed back below.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, requested[0]);

        // The grant goes on with the kept action: the video folders, in mode 2.
        shadowOf(activity.getApplication()).grantPermissions(requested);
        // The shadow only records the permission request, so the result is delivered by hand to
        // the nav host's first child, the home fragment.
        Fragment home = activity.navHostFragment.getChildFragmentManager().getFragments().get(0);
        home.onRequestPermissionsResult(FragmentHome.REQUEST_STORAGE, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Navigation after the grant is posted to the main looper, so the looper must be idled
        // before the current destination is read.
        ShadowLooper.idleMainLooper();
        NavController nav = activity.navHostFragment.getNavController();
        assertEquals(R.id.video_folders, nav.getCurrentDestination().getId());
        // The mode travels in the video_folders back-stack entry's arguments under
        // AppDirectories.KEY_MODE.
        assertEquals(2, nav.getBackStackEntry(R.id.video_folders).getArguments().getInt(AppDirectories.KEY_MODE));
    }
}
