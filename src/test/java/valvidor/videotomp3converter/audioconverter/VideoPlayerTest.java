/*
 * Robolectric tests of the video player screen, VideoActivity, opened from a list, from a VIEW
 * intent and from a SEND share. Setup writes a 2 s and a 30 s video, and playing() builds the
 * activity and waits until its view reports playback. Touch helpers turn a time on the seek bar
 * into an x position and send two quick taps as a double tap; the tests then check positions,
 * controls, saved preferences, the details text and the intents the menu starts.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.videoutil.MediaUtils;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;
import valvidor.videotomp3converter.audioconverter.video.activity.VideoActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private File first, second;

    @Before
    public void videos() throws Exception {
        TestMedia.host();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The two lengths tell the files apart: 0:30 and 30 000 ms can only come from second.mp4,
        // and its 30 s leave room for 5 s seeks and 10 s jumps.
        first = TestMedia.video(new File(movies, "first.mp4"), 2);
        second = TestMedia.video(new File(movies, "second.mp4"), 30);
    }

    private static VideoActivity playing(Intent intent) throws InterruptedException {
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Playback starts after setup returns, so each test waits here until the video plays.
        TestMedia.await(() -> player.videoView.isPlaying());
        return player;
    }

    /** A finger on the seek bar where it stands for the given time. */
    private static MotionEvent onBar(SeekBar bar, int action, long ms) {
        // The time is mapped to x inside the padding in proportion to ms / max: with a 600 px
        // track, 20 px left padding and max 30000, 5000 ms gives 20 + 600 * 5000 / 30000 = 120;
        // the float divisor keeps the fraction.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * ms / (float) bar.getMax();
        // y is the bar's vertical middle, so the touch lands on it.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
    }

    /**
     * Two down/up pairs at one point, 100 ms apart and each lifted after 20 ms, go straight to the
     * activity's onTouchEvent at a fixed y of 300.
     */
    private static void doubleTap(VideoActivity player, float x) {
        long now = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            player.onTouchEvent(MotionEvent.obtain(now, now + tap * 100, MotionEvent.ACTION_DOWN, x, 300, 0));
            player.onTouchEvent(MotionEvent.obtain(now, now + tap * 100 + 20, MotionEvent.ACTION_UP, x, 300, 0));
        }
    }

    @Test
    public void playsTheChosenVideoOfTheListWithItsControls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 picks second.mp4 from the two paths; the player is started by intent from the
        // main screen.
        MediaUtils.playPlaylist(main, new ArrayList<>(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath())), 1);
        VideoActivity player = playing(shadowOf(main).getNextStartedActivity());
        assertEquals(second.getAbsolutePath(), player.videoView.path);
        assertEquals("second.mp4", ((TextView) player.findViewById(R.id.txt_vidtitle)).getText().toString());
        // The length label fills in once the media is ready, hence the wait.
        TestMedia.await(() -> "0:30".equals(((TextView) player.findViewById(R.id.player_overlay_trim_length)).getText().toString()));

        // The play button toggles: the first click pauses and the second resumes.
        player.findViewById(R.id.player_overlay_play).performClick();
        assertFalse(player.videoView.isPlaying());
        player.findViewById(R.id.player_overlay_play).performClick();
        assertTrue(player.videoView.isPlaying());

        // A drag of the seek bar to 5 s shows the preview frame with that time; then a double tap
        // on the right: 10 s further.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The drag begins at the thumb's current progress, then moves to the 5 s point.
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_DOWN, player.seekBar.getProgress()));
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_MOVE, 5_000));
        // Half a second of looper time lets the preview frame and its time text update before they
        // are checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, player.previewFrame.getVisibility());
        assertTrue(player.prevSeekText.getText().toString().startsWith("0:05 "));
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_UP, 5_000));
        // The lift seeks; the 200 ms tolerance covers playback moving on.
        assertEquals(5_000, player.videoView.player.getCurrentPosition(), 200);
        // A second later, a drag to the same place goes back there again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second of looper time moves playback on from 5 s, so the second drag is a real jump
        // back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_DOWN, player.seekBar.getProgress()));
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_MOVE, 5_000));
        player.seekBar.dispatchTouchEvent(onBar(player.seekBar, MotionEvent.ACTION_UP, 5_000));
        assertEquals(5_000, player.videoView.player.getCurrentPosition(), 200);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long before = player.videoView.player.getCurrentPosition();
        // 90% of the display width is on the right side, which seeks forward; from about 5 s the
        // jump stays inside the 30 s video.
        doubleTap(player, player.getResources().getDisplayMetrics().widthPixels * 0.9f);
        assertEquals(before + 10_000, player.videoView.player.getCurrentPosition(), 300);

        // The size button cycles the six modes; the choice is kept for the file.
        for (int mode = 1; mode <= 6; mode++) {
            // Each click moves aspectRatio one step: clicks 1 to 6 give 1, 2, 3, 4, 5, 0, which is
            // mode % 6.
            player.findViewById(R.id.player_overlay_size).performClick();
            assertEquals(mode % 6, player.videoView.renderView.aspectRatio);
        }
        // A seventh click gives 1 again; it is stored in localpref under the path, video_ratio and
        // the current display rotation.
        player.findViewById(R.id.player_overlay_size).performClick();
        int rotation = player.getWindowManager().getDefaultDisplay().getRotation();
        assertEquals(1, player.getSharedPreferences("localpref", Context.MODE_PRIVATE)
                .getInt(second.getAbsolutePath() + "video_ratio" + rotation, -1));

        // Mute is the second item of the horizontal menu.
        AudioManager audio = player.getSystemService(AudioManager.class);
        // With music at 7, the mute button sets the volume to 0 and its second click restores 7,
        // so the earlier level is kept.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        player.findViewById(2).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(2).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The details dialog must list size, length, path, the size and date labels, both streams
        // with their codec names and the audio sample rate.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_details));
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        for (String part : new String[]{"320 x 240", "0:30", second.getAbsolutePath(), player.getString(R.string.size),
                player.getString(R.string.dateo), "Stream #0", "Stream #1", "MPEG-4", "AAC", "44100 Hz"}) {
            assertTrue(part + " in " + info, info.contains(part));
        }

        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());
        // Delete goes through fayalaccess2 as in the lists; after the confirmation the player
        // finishes.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        Intent delete = shadowOf(player).getNextStartedActivity();
        assertEquals(fayalaccess2.class.getName(), delete.getComponent().getClassName());
        fayalaccess2 confirm = Robolectric.buildActivity(fayalaccess2.class, delete).setup().get();
        // The system deletes the file once the user agrees.
        assertTrue(second.delete());
        confirm.onActivityResult(shadowOf(confirm).getLastIntentSenderRequest().requestCode, android.app.Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSideButtonsSeekTenSecondsBackAndForward() throws Exception {
        // The side seek buttons are checked in the landscape layout, with second.mp4 opened by a
        // file URI.
        VideoActivity player = playing(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "video/mp4"));
        // A second of looper time lets playback advance before the start position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long before = player.videoView.player.getCurrentPosition();
        player.findViewById(R.id.img_ff_fwd).performClick();
        // Forward adds 10 s.
        assertEquals(before + 10_000, player.videoView.player.getCurrentPosition(), 300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        player.findViewById(R.id.img_ff_bwd).performClick();
        // After one more second the back button takes off 10 s: before + 10 000 + 1 000 - 10 000 =
        // before + 1 000.
        assertEquals(before + 1_000, player.videoView.player.getCurrentPosition(), 300);
    }

    @Test
    public void aVideoOpenedOrSentFromAnotherAppPlays() throws Exception {
        VideoActivity player = playing(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "video/mp4"));
        assertEquals(first.getAbsolutePath(), player.videoView.path);
        // Another video opened while the player runs plays in it.
        player.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "video/mp4"));
        // onNewIntent switches the video in the running activity; the wait ends when the path has
        // changed and playback has resumed.
        TestMedia.await(() -> player.videoView.isPlaying() && second.getAbsolutePath().equals(player.videoView.path));
        // The 30 s length shows that second.mp4 now plays.
        assertEquals(30_000, player.videoView.player.getDuration(), 100);

        // The MediaStore id of second.mp4 is looked up so a content URI can be built the way
        // another app would share it.
        long id = app.actions.MediaUtils.queryIdsByPaths(player, new ArrayList<>(Arrays.asList(second.getAbsolutePath())), 113)[0];
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM,
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
        // A SEND of video/mp4 must resolve to VideoActivity.
        assertEquals(VideoActivity.class.getName(), player.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // Played from the content URI, a 30 s length shows the URI led to the right file.
        VideoActivity sent = playing(send);
        assertEquals(30_000, sent.videoView.player.getDuration(), 100);
    }
}
