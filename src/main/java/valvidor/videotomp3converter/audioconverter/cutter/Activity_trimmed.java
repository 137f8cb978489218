/*
 * Shows the audio files from the app's audio cutter directory in a list and offers actions for
 * each file. onCreate applies the theme, sets up the toolbar, attaches an ItemClickHandler with
 * five option labels and starts a LoadTracksTask. The task lists the directory off the main
 * thread, stores the accepted files in the shared audioFiles array and hands that same array to a
 * FileListAdapter. Listeners elsewhere in the package read audioFiles by list position and restart
 * the task after a delete or rename, so the array and the adapter's rows must stay in the same
 * order.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import adapters.FileListAdapter;
import app.async.BackgroundTask;
import app.storage.AppDirectories;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.AdActivity;

public class Activity_trimmed extends AdActivity {
    public ListView listView;
    /**
     * Written only by a successful background load and null until then; ItemClickHandler ignores
     * clicks while it is null or empty.
     */
    public File[] audioFiles;
    /**
     * The running or last-started load; before a new load starts, an unfinished one is marked
     * cancelled so its result is dropped in onPostExecute.
     */
    public LoadTracksTask loadTask;

    public Activity_trimmed() {
        audioFiles = null;
    }

    @Override
    public final void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        adHelper.loadPreferredAd();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, or the views would
        // inflate with the default theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_blk_thme", false)) {
            setTheme(R.style.AppThemeBlack);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmed);
        // Toolbar setup failures, such as a missing action bar, are printed and the screen carries
        // on without it.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0.0f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Order matters because ItemOptionsListener dispatches on the index: 0 play, 1 send, 2
        // ringtone, 3 rename, 4 delete.
        String[] opts = new String[]{getString(R.string.play), getString(R.string.send), getString(R.string.ringtone),
                getString(R.string.rename), getString(R.string.delete)};


        listView = findViewById(R.id.Listview_artist);
        listView.setOnItemClickListener(new ItemClickHandler(this, opts));

        // Any earlier task whose state is other than 3 is flagged cancelled before it is replaced,
        // so only the newest load fills the list.
        if (loadTask != null && loadTask.state != 3) {
            loadTask.cancelled = true;
        }
        loadTask = new LoadTracksTask();
        loadTask.execute(null);
        adHelper.loadPreferredAd();
    }

    @Override
    public final void onDestroy() {

        // Flagging the task cancelled keeps its onPostExecute from touching the list after the
        // activity is gone.
        if (loadTask != null && loadTask.state != 3) {
            loadTask.cancelled = true;
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public final void onPause() {

        super.onPause();

    }

    // Loads the readable audio files of the app directory into the list.
    public final class LoadTracksTask extends BackgroundTask {

        @Override
        public final Object doInBackground(Object... params) {
            File[] result = null;
            // Checked only once before any disk work; a cancellation during the scan is caught in
            // onPostExecute instead.
            if (cancelled) {
                return null;
            }

            try {
                File dir = AppDirectories.getAudioCutterDir();
                File[] files = dir.listFiles();
                // listFiles returns null when the directory is missing or unreadable; that case
                // and an empty directory both return null, which hides the list.
                if (files == null || files.length == 0) {
                    return null;
                }
                ArrayList<File> audioFiles = new ArrayList<>();
                for (File file : files) {
                    if (!file.canRead() || file.isDirectory()) {
                        continue;
                    }
                    // Matching is case-insensitive, so "Song.MP3" is accepted while "song.mp3.txt"
                    // is not.
                    boolean accepted = file.getName().toLowerCase(Locale.getDefault()).endsWith(".mp3") ||
                            file.getName().toLowerCase(Locale.getDefault()).endsWith(".ogg") ||
                            file.getName().toLowerCase(Locale.getDefault()).endsWith(".wav") ||
                            file.getName().toLowerCase(Locale.getDefault()).endsWith(".aac") ||
                            file.getName().toLowerCase(Locale.getDefault()).endsWith(".amr") ||
                            file.getName().toLowerCase(Locale.getDefault()).endsWith(".m4a");
                    if (accepted) {
                        audioFiles.add(file);
                    }
                } // end loop

                // The field is written here on the background thread, before onPostExecute runs;
                // if no file matches, the result is an empty array rather than null, so the
                // adapter is set with no rows.
                result = Activity_trimmed.this.audioFiles = audioFiles.toArray(new File[audioFiles.size()]);

            } catch (Exception e) {
                // On any exception the result stays null, and the activity's audioFiles keeps
                // whatever value it had before.
                e.printStackTrace();

            }
            return result;


        }

        @Override
        public final void onPostExecute(Object result) {
            // A task replaced by a newer load stops here and leaves the list to the newer task.
            if (cancelled) {
                return;
            }
            if (result == null) {
                // A null result means no directory, no files, or an exception during the scan.
                listView.setVisibility(View.INVISIBLE);
                return;
            }

            FileListAdapter adapter = new FileListAdapter(Activity_trimmed.this, (File[]) result);
            listView.setAdapter(adapter);
        }
    }

}
