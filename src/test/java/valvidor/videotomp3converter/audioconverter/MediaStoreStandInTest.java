/*
 * Registers MediaStoreProvider under MediaStore.AUTHORITY and checks that it answers video and
 * audio queries from real files on emulated external storage. The queries use projections,
 * selection arguments and a sort order, and a second query checks that a deleted file drops out of
 * the table. A second test checks that BackgroundTask hands the result of doInBackground to
 * onPostExecute. That test polls and idles the main looper between checks, because the result
 * arrives from another thread.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundTask;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreStandInTest {

    @Test
    public void answersVideoAndAudioQueriesWithPathsSizesAndDurations() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        // The second argument is checked later as seconds of length: 3 here must come back as 3000
        // ms, within 100 ms.
        File video = TestMedia.video(new File(root, "Movies/clip.mp4"), 3);
        File longer = TestMedia.audio(new File(root, "Music/b.mp3"), 4);
        File shorter = TestMedia.audio(new File(root, "Music/a.mp3"), 2);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "_size", "duration", "width"}, "bucket_display_name=?", new String[]{"Movies"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(video.getAbsolutePath(), cursor.getString(0));
            assertEquals(video.length(), cursor.getLong(1));
            assertEquals(3000, cursor.getLong(2), 100);
            // The clip's width is expected to be 320.
            assertEquals(320, cursor.getInt(3));
        }
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration"}, "duration>?", new String[]{"1000"}, "duration DESC")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(longer.getAbsolutePath(), cursor.getString(0));
            assertEquals(4000, cursor.getLong(1), 100);
            cursor.moveToNext();
            assertEquals(shorter.getAbsolutePath(), cursor.getString(0));
        }
        assertTrue(shorter.delete());
        // With no projection or selection, the whole audio table is returned; the count falls from
        // 2 to 1, so the table follows the files at query time.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals("a file that is gone leaves the table", 1, cursor.getCount());
        }
    }

    @Test
    public void aBackgroundTaskResultReachesOnPostExecute() throws Exception {
        List<Object> results = new ArrayList<>();
        new BackgroundTask<Integer, Void, Integer>() {
            @Override
            public Integer doInBackground(Integer... inputs) {
                return inputs[0] * 2;
            }

            @Override
            public void onPostExecute(Integer output) {
                results.add(output);
            }
        }.execute(new Integer[]{21});
        // Polls up to 100 times at 20 ms (about 2 s), idling the main looper each round so a
        // posted onPostExecute can run; it stops as soon as a result is in.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // 21 doubled in doInBackground gives 42.
        assertEquals(42, results.get(0));
    }
}
