/*
 * Drives the audio cutter under Robolectric with generated media, a 20 s song.mp3 and a 4 s
 * voice.wav in the Music folder, which TestMedia makes fresh before each test. The tests cover the
 * list screen reached from MainActivity, opening AudioEditor from a share intent, and the editor's
 * markers, scrolling, zoom, playback and saving. Many steps finish asynchronously, so
 * TestMedia.await waits for each condition before it is asserted.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.audiolist.VidcutResultSheet;
import app.storage.AppDirectories;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.cutter.AudioEditor;
import valvidor.videotomp3converter.audioconverter.cutter.EditorGraph;
import valvidor.videotomp3converter.audioconverter.sakalam.AudtioCutterFrag;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterTest {
    private File mp3;

    @Before
    public void audio() throws Exception {
        TestMedia.host();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        mp3 = TestMedia.audio(new File(music, "song.mp3"), 20);
        TestMedia.audio(new File(music, "voice.wav"), 4);
    }

    /**
     * Joins the adapter's filtered titles in display order with single spaces, so an order is
     * asserted as one string such as "song voice".
     */
    private static String titles(AudtioCutterFrag fragment) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            titles.append(fragment.adapter.filteredItems.get(i).title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void listsSearchesSortsAndOpensTheEditor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_audio_cutter).performClick();
        TestMedia.await(() -> activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof AudtioCutterFrag);
        AudtioCutterFrag list = (AudtioCutterFrag) activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        TestMedia.await(() -> list.dataLoaded && list.adapter.getItemCount() == 2);

        RecyclerView rows = list.getView().findViewById(R.id.recyclerview);
        // Measuring and laying out by hand at 720 x 1280 creates the row views the asserts read.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        View row = rows.getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
        // The order before sorting is not fixed, so either file may come first.
        assertTrue(title.equals("song") || title.equals("voice"));
        // Durations read as m:ss, so 20 s shows 0:20 and 4 s shows 0:04.
        assertTrue(((TextView) row.findViewById(R.id.txt_duration)).getText().toString().matches("0:(20|04)"));
        assertTrue(((TextView) row.findViewById(R.id.txt_size)).getText().toString().endsWith("KB"));

        // The wav (4 s) is the larger file, the mp3 (20 s) the longer one.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_size));
        // The expected order follows the direction flag read after the click, so the assert holds
        // whichever way the sort runs.
        assertEquals(list.sortBySizeAsc ? "song voice" : "voice song", titles(list));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_duration));
        assertEquals(list.sortByDurationAsc ? "voice song" : "song voice", titles(list));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet, hence the wait.
        TestMedia.await(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("voi", false);
        TestMedia.await(() -> titles(list).equals("voice"));

        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        // The list has changed, so the rows are laid out again before the first one, now voice, is
        // clicked.
        rows.getChildAt(0).performClick();
        // The shadow records the started intent instead of launching it, so its target and extras
        // can be checked.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("voice", editor.getStringExtra("title"));
    }

    @Test
    public void anAudioFileSentFromAnotherAppOpensInTheEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long id = app.actions.MediaUtils.queryIdsByPaths(main, new java.util.ArrayList<>(java.util.Arrays.asList(mp3.getAbsolutePath())), 112)[0];
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM,
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        // The manifest must route an audio ACTION_SEND to AudioEditor.
        assertEquals(AudioEditor.class.getName(), main.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, send).setup().get();
        // The editor turns the shared content uri back into the file path and takes the title from
        // the name without its extension.
        assertEquals(mp3.getAbsolutePath(), editor.mFilename);
        assertEquals("song", editor.title);
        // mEndPos turns positive once the waveform has loaded.
        TestMedia.await(() -> editor.mEndPos > 0);
    }

    @Test
    public void aWavSelectionIsSavedAsAWavFile() throws Exception {
        File wav = new File(mp3.getParentFile(), "voice.wav");
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, new Intent()
                .putExtra("url", wav.getAbsolutePath()).putExtra("title", "voice").putExtra("artist", "")).setup().get();
        TestMedia.await(() -> editor.mEndPos > 0 && editor.mMediaPlayer != null);
        // 705 kbps equals 44100 samples a second times 16 bits on one channel (705600 bit/s),
        // shown truncated.
        assertEquals("44100 Hz, 705 kbps, 00:04.023 " + editor.getString(R.string.seconds), editor.infoText.getText().toString());
        // The start marker moves right by one second's worth of pixels, from 0 to 1 s.
        drag(editor.mStartMarker, 100, 100 + pixels(editor.mWaveformView, 1));
        // Subtracting mEndPos makes the end marker land at 3 s, so the selection runs from 1 s to
        // 3 s.
        drag(editor.mEndMarker, 100, 100 + pixels(editor.mWaveformView, 3) - editor.mEndPos);
        editor.findViewById(R.id.save_imgbtn).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.save).performClick();
        // A wav input is saved as .wav, under the title with "_ringtone" added.
        File saved = new File(AppDirectories.getAudioCutterDir(), "voice_ringtone.wav");
        TestMedia.await(() -> saved.exists() && TestMedia.durationMs(saved) > 0);
        // 3 s minus 1 s gives 2000 ms, allowed to be off by 60 ms.
        assertEquals(2_000, TestMedia.durationMs(saved), 60);
    }

    @Test
    public void theWaveformScrollsWithTheFingerPlaysWhereTappedAndTheKeysNudgeAMarker() throws Exception {
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, new Intent()
                .putExtra("url", mp3.getAbsolutePath()).putExtra("title", "song").putExtra("artist", "")).setup().get();
        TestMedia.await(() -> editor.mEndPos > 0 && editor.mMediaPlayer != null);
        EditorGraph graph = editor.mWaveformView;
        // EXACTLY 200 x 100 gives the graph a known size, and after drawing the editor must report
        // 200 for markerWidth.
        graph.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 200, 100);
        graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(200, editor.markerWidth);

        // A drag of 80 px to the left scrolls 80 px on; a fling keeps it going.
        editor.onWaveformTouchStart(150);
        editor.onWaveformTouchMove(70);
        assertEquals(80, editor.scrollOffset);
        // The fling of -900 adds 900 / 30 = 30 px at once, giving 110, and the test expects
        // velocity 900 - 80 = 820 left for further scrolling.
        editor.onWaveformFling(-900);
        assertEquals(80 + 900 / 30, editor.scrollOffset);
        assertEquals(900 - 80, editor.scrollVelocity);

        // A tap plays from the tapped place.
        editor.scrollVelocity = 0;
        int tapped = editor.scrollOffset + 20;
        // A touch start and end with no move counts as a tap at x 20, which is scrollOffset + 20
        // in waveform pixels.
        editor.onWaveformTouchStart(20);
        editor.onWaveformTouchEnd();
        assertTrue(editor.mIsPlaying);
        assertEquals(graph.pixelsToMillisecs(tapped), editor.mPlayStartMsec);
        editor.stopPlaying();

        int start = editor.mStartPos;
        // D-pad right, then left, steps the start marker one pixel each way and back to where it
        // was.
        editor.mStartMarker.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(start + 1, editor.mStartPos);
        editor.mStartMarker.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(start, editor.mStartPos);
    }

    /**
     * Sends down, one move and up with the same time stamp; only x changes and y stays 0, so a
     * marker moves by to - from pixels.
     */
    private static void drag(View marker, float from, float to) {
        long now = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 0, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 0, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 0, 0));
    }

    private static int pixels(EditorGraph graph, double seconds) {
        // Converts seconds to waveform pixels at the current zoom, rounded to the nearest pixel:
        // with a factor of 1, 44100 Hz and 1152 samples a frame, 5 s gives 191.4, which becomes
        // 191.
        return (int) (seconds * graph.zoomFactors[graph.zoomLevel] * graph.sampleRate / graph.samplesPerFrame + 0.5);
    }

    @Test
    public void theMarkersSelectTheRangeThatIsSavedAsAFileOfItsOwn() throws Exception {
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, new Intent()
                .putExtra("url", mp3.getAbsolutePath()).putExtra("title", "song").putExtra("artist", "")).setup().get();
        TestMedia.await(() -> editor.mEndPos > 0 && editor.mMediaPlayer != null);
        assertTrue(editor.infoText.getText().toString().startsWith("44100 Hz, "));
        assertTrue(editor.infoText.getText().toString().contains(" kbps, "));

        // At 0 s the start marker shows at the left edge (50 ms after the file is shown), and a
        // finger on it there drags it to 5 s.
        EditorGraph graph = editor.mWaveformView;
        // Idling 100 ms of looper time lets that delayed showing run before isShown is checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(editor.mStartMarker.isShown());
        // With the start at 0 s, moving it by 5 s of pixels places it at 5 s.
        TestMedia.touchCentre(editor, editor.mStartMarker, pixels(graph, 5));
        drag(editor.mEndMarker, 100, 100 + pixels(graph, 12) - editor.mEndPos);
        assertEquals(5.0, graph.pixelsToSeconds(editor.mStartPos), 0.05);
        assertEquals(12.0, graph.pixelsToSeconds(editor.mEndPos), 0.05);

        // Zooming changes the pixels per second, yet the marker positions, read back in seconds,
        // stay at 5 s and 12 s.
        editor.findViewById(R.id.zoom_in).performClick();
        assertEquals(5.0, graph.pixelsToSeconds(editor.mStartPos), 0.05);
        editor.findViewById(R.id.zoom_out).performClick();
        editor.findViewById(R.id.zoom_out).performClick();
        assertEquals(12.0, graph.pixelsToSeconds(editor.mEndPos), 0.05);

        // Play covers the selection, 5000 to 12000 ms within 50 ms, and the second click stops it.
        editor.findViewById(R.id.play_imgbtn).performClick();
        assertTrue(editor.mMediaPlayer.isPlaying());
        assertEquals(5000, editor.mPlayStartMsec, 50);
        assertEquals(12000, editor.mPlayEndMsec, 50);
        editor.findViewById(R.id.play_imgbtn).performClick();

        // An empty name is refused; a new name saves the selection.
        editor.findViewById(R.id.save_imgbtn).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.filename);
        // The name field starts out filled with the title.
        assertEquals("song", name.getText().toString());
        name.setText("");
        save.findViewById(R.id.save).performClick();
        assertTrue(save.isShowing());
        assertNotNull(name.getError());
        name.setText("part");
        save.findViewById(R.id.save).performClick();
        // An mp3 input keeps .mp3, and 12 s minus 5 s gives 7000 ms, within 100 ms.
        File saved = new File(AppDirectories.getAudioCutterDir(), "part_ringtone.mp3");
        TestMedia.await(saved::exists);
        // After saving, a result sheet tagged "playlistfrag" opens, and its list must come to
        // include the new file.
        TestMedia.await(() -> editor.getSupportFragmentManager().findFragmentByTag("playlistfrag") != null);
        assertEquals(7_000, TestMedia.durationMs(saved), 100);
        VidcutResultSheet sheet = (VidcutResultSheet) editor.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        TestMedia.await(() -> sheet.adapter.files != null && sheet.adapter.files.contains(saved.getAbsolutePath()));
    }
}
