package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import valvidor.videotomp3converter.audioconverter.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenAndAsksForStorageBeforeAnAction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isRunning);
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle());
        assertEquals(R.id.home, activity.navHostFragment.getNavController().getCurrentDestination().getId());

        activity.findViewById(R.id.btn_video_to_mp3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(R.id.action_home_to_audio_converter, MyApplication.instance.selectedIndex);

        dialog.findViewById(R.id.allow_button).performClick();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, requested[0]);
    }
}
