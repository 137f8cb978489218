/*
 * Covers the output screen reached from the main activity's output-folder button. Its pager shows
 * the audio cutter folder at tab 0, the video cutter clips at tab 1 and the converted audio at tab
 * 2. The tests also cover each row's menu actions, the audio player those actions open, and
 * multi-select actions on the clip tab. The @Before method writes files with a controlled
 * timestamp so newest-first order is known. Tabs are found by their pager fragment tag, and
 * asynchronous lists are awaited before anything is asserted.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import app.audiolist.AudioListAdapter;
import app.audiolist.AudioListFragment;
import app.audiolist.AudioSelectionFragment;
import app.storage.AppDirectories;
import app.util.ActivityUtils;
import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;
import valvidor.videotomp3converter.audioconverter.cutter.AudioEditor;
import valvidor.videotomp3converter.audioconverter.sakalam.ResultFragment;

@RunWith(RobolectricTestRunner.class)
public class OutputTabsTest {
    private File older, newer, converted, clipA, clipB;

    @Before
    public void outputs() throws Exception {
        TestMedia.host();
        File cut = AppDirectories.getAudioCutterDir();
        older = TestMedia.audio(new File(cut, "older.mp3"), 2);
        // A fixed, much earlier modification time makes older.mp3 sort after every file written
        // during the test, whatever the write order.
        older.setLastModified(1_000_000_000L);
        newer = TestMedia.audio(new File(cut, "newer.mp3"), 3);
        // The one converted file, in the folder resolved from 112 and
        // AppDirectories.videoToAudioFolder, for tab 2.
        converted = TestMedia.audio(new File(ActivityUtils.resolvePath(112, AppDirectories.videoToAudioFolder), "song_320kbps.mp3"), 2);
        clipA = TestMedia.video(new File(AppDirectories.getVideoCutterDir(), "a.mp4"), 1);
        clipB = TestMedia.video(new File(AppDirectories.getVideoCutterDir(), "b.mp4"), 1);
    }

    private static ResultFragment open(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_output_folder).performClick();
        // The result screen appears after navigation, so the test waits until it is the nav host's
        // primary fragment.
        TestMedia.await(() -> activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof ResultFragment);
        return (ResultFragment) activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static Fragment tab(ResultFragment result, int position) throws InterruptedException {
        ViewPager pager = result.getView().findViewById(R.id.viewpager);
        // Switching without animation and then idling lets the pager adapter attach the tab's
        // fragment at once.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        // The tag follows the pager adapter's android:switcher:<pager id>:<position> form; it
        // gives null if that tab was never created.
        return result.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static RecyclerView rows(Fragment tab) {
        RecyclerView rows = tab.getView().findViewById(R.id.rv);
        // Rows exist as child views only after measure and layout; the 720x1280 area leaves room
        // for every row used here.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        return rows;
    }

    /** Picks an item of the row's menu: the menu hands the row's file and the item on so. */
    private static void menu(RecyclerView rows, int row, int item) {
        AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
        ArrayList<String> files = new ArrayList<>();
        // The menu action gets a one-element list holding the row's path and the item's menu id.
        files.add(adapter.files.get(row));
        app.actions.MediaUtils.dispatchAction(adapter.context, files, item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachTabListsItsFolderNewestFirstAndTheRowMenuActsOnTheFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResultFragment result = open(activity);
        AudioListFragment cut = (AudioListFragment) tab(result, 0);
        TestMedia.await(() -> cut.dataLoaded);
        // newer.mp3 comes before older.mp3, since the list is newest first.
        assertEquals(newer.getAbsolutePath(), cut.adapter.files.get(0));
        assertEquals(older.getAbsolutePath(), cut.adapter.files.get(1));
        AudioListFragment converts = (AudioListFragment) tab(result, 2);
        TestMedia.await(() -> converts.dataLoaded && converts.adapter.files.size() == 1);
        assertEquals(converted.getAbsolutePath(), converts.adapter.files.get(0));

        // Pull to refresh reads the folder again.
        tab(result, 0);
        File third = TestMedia.audio(new File(AppDirectories.getAudioCutterDir(), "third.mp3"), 1);
        SwipeRefreshLayout swipe = cut.getView().findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestMedia.await(() -> cut.adapter.files.size() == 3);
        // The list is now third, newer, older, so row 2 below is older.mp3.
        assertEquals(third.getAbsolutePath(), cut.adapter.files.get(0));
        RecyclerView rows = rows(cut);

        menu(rows, 2, R.id.action_details);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The details text must hold the title label, the base name and the full path.
        assertTrue(details.contains(activity.getString(R.string.title)) && details.contains("older"));
        assertTrue(details.contains(older.getAbsolutePath()));

        menu(rows, 2, R.id.action_playsel);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheriyaPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), play.getStringExtra(AppDirectories.KEY_PATH));

        menu(rows, 2, R.id.action_cut);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), edit.getStringExtra("url"));

        menu(rows, 2, R.id.action_send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI, not a file URI.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Ringtone: asks for write-settings first, then sets it once granted.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With write-settings denied, the ringtone action must show its dialog and also start an
        // activity carrying what_permission 2423.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(rows, 2, R.id.action_setringtone);
        AlertDialog ringtone = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2423, shadowOf(activity).getNextStartedActivity().getIntExtra("what_permission", 0));
        ringtone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming while still denied sets no ringtone.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, the same dialog's button sets older.mp3, found again through its media id.
        ringtone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertEquals(older.getAbsolutePath(), app.actions.MediaUtils.getPathById(activity, Long.parseLong(set.getLastPathSegment())));

        menu(rows, 2, R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("renamed");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File renamed = new File(older.getParentFile(), "renamed.mp3");
        assertTrue(renamed.exists());
        TestMedia.await(() -> cut.adapter.files.contains(renamed.getAbsolutePath()));

        // Delete asks the system (fayalaccess2); once it deleted the file, "filedel" reloads.
        menu(rows(cut), 2, R.id.action_delete);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(fayalaccess2.class.getName(), delete.getComponent().getClassName());
        // The delete request goes to fayalaccess2 with oprtn 502.
        assertEquals(502, delete.getIntExtra("oprtn", 0));
        // The started activity is not run here, so the test deletes the file itself and posts
        // "filedel" on the default EventBus, which reloads the list from 3 rows to 2.
        assertTrue(renamed.delete());
        EventBus.getDefault().post("filedel");
        TestMedia.await(() -> cut.adapter.files.size() == 2);
    }

    @Test
    public void theAudioPlayerPlaysItsFileAndItsButtonsActOnIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // playFile starts CheriyaPlayer, and the player is then built from that very intent.
        app.actions.MediaUtils.playFile(main, older.getAbsolutePath());
        CheriyaPlayer player = Robolectric.buildActivity(CheriyaPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The player starts playing on launch, and its play button pauses it.
        assertTrue(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.play_imgbtn).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        // A positive trackId shows the player found a media id for the file.
        assertTrue(player.trackId > 0);

        player.findViewById(R.id.btn_edit).performClick();
        // Edit passes the path as "url", as the row's cut action does.
        assertEquals(older.getAbsolutePath(), shadowOf(player).getNextStartedActivity().getStringExtra("url"));
        player.findViewById(R.id.btn_send).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());
        player.findViewById(R.id.btn_delete).performClick();
        assertEquals(fayalaccess2.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCutVideoTabPlaysAVideoAndActsOnTheChosenOnes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioSelectionFragment videos = (AudioSelectionFragment) tab(open(activity), 1);
        // Waits for both clips of the video cutter folder.
        TestMedia.await(() -> videos.dataLoaded && videos.adapter.getItemCount() == 2);
        RecyclerView rows = rows(videos);
        rows.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("VideoActivity"));
        assertEquals(1, play.getIntExtra("currentpos", -1));
        // The tapped row's index goes out as currentpos, and MyApplication.instance.cachedItems
        // holds the clip list, so index 1 is b.mp4.
        assertEquals(clipB.getAbsolutePath(), MyApplication.instance.cachedItems.get(1));

        // A long click starts selection, after which a tap adds a row to the selection instead of
        // playing it.
        rows.getChildAt(0).performLongClick();
        rows.getChildAt(1).performClick();
        assertEquals(2, videos.adapter.getSelectedItems().size());
        // The action callback is called directly with a menu item of the wanted id.
        videos.actionCallback.onActionItemClicked(videos.actionMode, new RoboMenuItem(R.id.action_send));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Finishing the action clears actionMode, so the next long click starts a new selection.
        assertFalse("the action ends the selection", videos.actionMode != null);

        rows.getChildAt(0).performLongClick();
        videos.actionCallback.onActionItemClicked(videos.actionMode, new RoboMenuItem(R.id.action_delete));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        // Delete of one selected clip starts an intent of type 113 with one id in "items".
        assertEquals(113, delete.getIntExtra("type", 0));
        assertEquals(1, delete.getLongArrayExtra("items").length);
    }
}
