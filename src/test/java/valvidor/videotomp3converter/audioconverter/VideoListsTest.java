/*
 * Robolectric tests of the folder list, the per-folder video list and the search screen, driven
 * through the real activities and fragments over three videos made by ffmpeg. Setup writes two
 * videos into Movies and one into DCIM/Camera with different lengths and modification times, so
 * each sort order gives a known sequence. Each test waits on the fragments' loaded flags and
 * adapter contents through TestMedia.await, lays the RecyclerView out by hand to get rows it can
 * click, and then checks the Intent the screen starts or the files on disk.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.async.TaskExecutor;
import app.model.FolderEntry;
import app.video.ui.VideoListMenuListener;
import app.videoutil.MediaUtils;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;
import valvidor.videotomp3converter.audioconverter.video.activity.VideoSrchActivity;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;
import valvidor.videotomp3converter.audioconverter.video.sakalam.sak_all_folder1;
import valvidor.videotomp3converter.audioconverter.video.sakalam.sak_search;
import valvidor.videotomp3converter.audioconverter.video.sakalam.sak_vid_details;

@RunWith(RobolectricTestRunner.class)
public class VideoListsTest {
    /**
     * Folders the assertions check paths and renames against.
     */
    private File movies, camera;

    @Before
    public void videos() throws Exception {
        TestMedia.host();
        File root = Environment.getExternalStorageDirectory();
        movies = new File(root, "Movies");
        camera = new File(root, "DCIM/Camera");
        // Modification times rise from b_long through a_short to cam, and the lengths are 3, 1 and
        // 2 s, so name, date and size orders of the Movies files differ.
        TestMedia.video(new File(movies, "b_long.mp4"), 3).setLastModified(1_000_000_000L);
        TestMedia.video(new File(movies, "a_short.mp4"), 1).setLastModified(2_000_000_000L);
        TestMedia.video(new File(camera, "cam.mp4"), 2).setLastModified(3_000_000_000L);
    }

    /**
     * Each folder is written as its name followed by its video count, space separated, e.g.
     * Camera1 Movies2, so one string comparison checks both order and counts.
     */
    private static String names(sak_all_folder1 fragment) {
        StringBuilder names = new StringBuilder();
        for (FolderEntry entry : fragment.adapter.folders) {
            names.append(entry.folder.getName()).append(entry.folder.getVideoCount()).append(' ');
        }
        return names.toString().trim();
    }

    /** The fragment the navigation host shows once it is of the given type. */
    private static Fragment shown(MainActivity activity, Class<?> type) throws InterruptedException {
        // Navigation finishes later, so this waits until the primary navigation fragment has the
        // wanted type; callers cast the result to that type.
        TestMedia.await(() -> type.isInstance(activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment()));
        return activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * With no parent to size it, measuring with 0 (an UNSPECIFIED spec) and laying out at a fixed
     * 720x1280 makes the list bind and attach its visible rows, so getChildAt returns them.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @Test
    public void foldersSortOpenAVideoOfAFolderInTheChosenTool() throws Exception {
        // setup() runs create, start and resume, so the buttons can be clicked at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_video_to_mp3).performClick();
        sak_all_folder1 folders = (sak_all_folder1) shown(activity, sak_all_folder1.class);
        // The list fills in on a background load; the first order is the same as the date order
        // checked below.
        TestMedia.await(() -> folders.dataLoaded && folders.adapter.folders.size() == 2);
        assertEquals("Camera1 Movies2", names(folders));

        // Sorting by count puts Movies, with two videos, ahead of Camera with one; the sort also
        // ends after the call returns, hence the awaits.
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.action_count));
        TestMedia.await(() -> names(folders).equals("Movies2 Camera1"));
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.action_date));
        TestMedia.await(() -> names(folders).equals("Camera1 Movies2"));

        // A long press starts multi-select with the row chosen.
        RecyclerView list = laidOut(folders.getView().findViewById(R.id.recyclerview));
        // Child 1 is Movies again, since the date sort restored Camera1 Movies2.
        list.getChildAt(1).performLongClick();
        assertNotNull(folders.actionMode);
        assertTrue(folders.adapter.selection.get(1));
        folders.actionMode.finish();

        // A tap opens the videos of the folder; sorting works there too.
        list.getChildAt(1).performClick();
        // Tapping Movies opens the list of its two videos.
        sak_vid_details details = (sak_vid_details) shown(activity, sak_vid_details.class);
        TestMedia.await(() -> details.dataLoaded && details.adapter.getItemCount() == 2);
        // a_short.mp4 is first by both name and date, so the size sort below has to reverse the
        // order.
        assertEquals("a_short.mp4", details.adapter.mediaList.get(0).fileName);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_size));
        // The 3 s b_long.mp4 is the larger file and leads the size order.
        TestMedia.await(() -> details.adapter.mediaList.get(0).fileName.equals("b_long.mp4"));

        // The folders were reached through the video-to-mp3 button, so tapping b_long.mp4 must
        // start ActivityVideoToAudio with that file's absolute path.
        laidOut(details.recyclerView).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoToAudio",
                started.getComponent().getClassName());
        assertEquals(new File(movies, "b_long.mp4").getAbsolutePath(), started.getStringExtra(MediaUtils.EXTRA_VIDEO_PATH));
    }

    @Test
    public void searchMatchesPartOfThePathAndIgnoresOneLetter() throws Exception {
        // The tap on a result below is expected to open ActivityVideoCutter3 with the counter set
        // to 1.
        MyApplication.instance.counter = 1;
        VideoSrchActivity activity = Robolectric.buildActivity(VideoSrchActivity.class).setup().get();
        sak_search search = (sak_search) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        TestMedia.await(() -> search.listLoaded);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is inflated after setup, so the test waits for the search item before
        // taking its SearchView.
        TestMedia.await(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // dcim matches cam.mp4 only through the DCIM folder in its path; false sets the text
        // without submitting it.
        view.setQuery("dcim", false);
        TestMedia.await(() -> search.adapter.getItemCount() == 1);
        // m would match all three paths through .mp4, yet once searchTask.state reads 3 the list
        // still holds the one earlier result.
        view.setQuery("m", false);
        TestMedia.await(() -> search.searchTask.state == 3);
        assertEquals(1, search.adapter.getItemCount());

        // A tap opens the video cutter, as the counter says.
        laidOut(search.recyclerView).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoCutter3",
                started.getComponent().getClassName());

        // Send from the row menu: a chooser with the file's content URI.
        new VideoListMenuListener(search.adapter, 0).onMenuItemClick(new RoboMenuItem(R.id.action_send));
        // The send intent is wrapped in a chooser; its stream is a content URI, not a file URI,
        // whose path ends with the file name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("cam.mp4"));

        // Delete from the row menu: once the system has deleted the file, the search runs again
        // on the files as they are now.
        new VideoListMenuListener(search.adapter, 0).onMenuItemClick(new RoboMenuItem(R.id.action_delete));
        // Delete starts fayalaccess2; built from that intent, it asks for the system's
        // confirmation through an IntentSender, whose request code is answered below.
        fayalaccess2 confirm = Robolectric.buildActivity(fayalaccess2.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The test removes the file itself, as the system would on the user's consent.
        assertTrue(new File(camera, "cam.mp4").delete());
        // A RESULT_OK under the request's own code reports the delete done, after which the list
        // must drop to zero rows.
        confirm.onActivityResult(shadowOf(confirm).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        TestMedia.await(() -> search.adapter.getItemCount() == 0);
    }

    @Test
    public void searchLoadsItsVideosWhenTheScreenTurnsDuringTheLoad() throws Exception {
        // The shared pool's four threads wait until the screen has turned, so the turn falls
        // inside the load.
        CountDownLatch turned = new CountDownLatch(1);
        // Each task blocks one pool thread on the latch, so the search screen's queued load cannot
        // start before the latch opens.
        for (int i = 0; i < 4; i++) {
            TaskExecutor.instance.executor.submit(() -> {
                turned.await();
                return null;
            });
        }
        ActivityController<VideoSrchActivity> controller;
        // The finally opens the latch even if setup or recreate throws, so the shared pool's
        // threads are not left blocked for later tests.
        try {
            controller = Robolectric.buildActivity(VideoSrchActivity.class).setup();
            // The load has not finished before the turn.
            assertFalse(((sak_search) controller.get().getSupportFragmentManager().findFragmentById(R.id.content)).listLoaded);
            // recreate destroys and rebuilds the activity, so the fragment looked up afterwards is
            // a new instance that must still get all three videos.
            controller.recreate();
        } finally {
            turned.countDown();
        }
        sak_search search = (sak_search) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
        TestMedia.await(() -> search.listLoaded && search.mediaList.size() == 3);
    }

    @Test
    public void aRowShowingAnotherVideoKeepsThatVideosLengthAndSize() throws Exception {
        // An mp4 with sound only: the length of its row is read when the row shows.
        File sound = TestMedia.audio(new File(camera, "sound.mp4"), 1);
        // Items are built from paths and handed to the adapter directly, without a search.
        MediaWrapper cam = new MediaWrapper(new File(camera, "cam.mp4").getAbsolutePath());
        MediaWrapper soundItem = new MediaWrapper(sound.getAbsolutePath());
        VideoSrchActivity activity = Robolectric.buildActivity(VideoSrchActivity.class).setup().get();
        sak_search search = (sak_search) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The first layout binds row 0 to the sound file, which starts a background read of its
        // length.
        search.adapter.setMediaList(new ArrayList<>(Arrays.asList(soundItem, cam)));
        laidOut(search.recyclerView);
        // New results put the other video in that row before the sound's length arrives.
        search.adapter.setMediaList(new ArrayList<>(Arrays.asList(cam, soundItem)));
        // Row 0 is rebound to cam.mp4 while the sound file's read is still running.
        View row = laidOut(search.recyclerView).getChildAt(0);
        // The metadata cache is keyed by the path's hashCode, so this waits for the late result of
        // the sound file.
        TestMedia.await(() -> search.adapter.metadataCache.containsKey(sound.getAbsolutePath().hashCode()));
        // The row still shows cam.mp4's own data: its 2 s length as 0:02 and its 320x240 size, not
        // the sound file's values.
        assertEquals("0:02", ((TextView) row.findViewById(R.id.txt_duration)).getText().toString());
        assertEquals("320x240", ((TextView) row.findViewById(R.id.txt_resolution)).getText().toString());

        // An item survives Java serialization, its uri included.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The item is written to bytes and read back; the copy's uri must equal the original's.
        new ObjectOutputStream(bytes).writeObject(cam);
        MediaWrapper copy = (MediaWrapper) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(cam.uri, copy.uri);
    }

    @Test
    public void renamingAFolderFromItsMenuRenamesItOnDisk() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The video cutter button leads to the same folder list.
        activity.findViewById(R.id.btn_video_cutter).performClick();
        sak_all_folder1 folders = (sak_all_folder1) shown(activity, sak_all_folder1.class);
        TestMedia.await(() -> folders.dataLoaded && folders.adapter.folders.size() == 2);
        RecyclerView list = laidOut(folders.getView().findViewById(R.id.recyclerview));
        // Row 0 is Camera in the default order; its menu icon opens a PopupMenu, and the rename
        // item is handed straight to that menu's listener.
        list.getChildAt(0).findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Holiday");
        // The positive button applies the name Holiday typed into the dialog's text field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The folder is renamed in place under DCIM: its video now sits in DCIM/Holiday and the
        // Camera folder is gone.
        assertTrue(new File(camera.getParentFile(), "Holiday/cam.mp4").exists());
        assertTrue(!camera.exists());
    }
}
