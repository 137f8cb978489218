/*
 * Runs file copy and move requests that arrive as start intents, and lets clients bind to keep it
 * alive. onStartCommand turns the action into an index, builds pendingFiles from the FILES extra
 * of path strings, and hands the list to transfer. transfer works on its own thread, so the call
 * returns at once. lastStartId remembers the newest start, so the close action and onUnbind stop
 * the service through stopSelf with that id. Nothing here reports when a transfer ends.
 */
package valvidor.videotomp3converter.audioconverter.FileOperation.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Copies or moves the requested files into the target folder, on a worker thread, and stops
 * itself on the close action or when the last client unbinds.
 */
public class CopyService extends Service {
    public final class CopyBinder extends Binder {
        public CopyBinder() {
            super();
        }
    }

    /**
     * Replaced with a fresh list on every COPY or MOVE; a running transfer keeps its own
     * reference, so a new command does not change its files.
     */
    public ArrayList<File> pendingFiles;
    public final CopyBinder binder;
    /**
     * Starts at -1 before any start command; stopSelf(int) stops the service only when the id
     * matches the most recent start, so a start arriving later keeps it running.
     */
    public int lastStartId;

    public CopyService() {
        super();
        this.binder = new CopyBinder();
        this.lastStartId = -1;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onRebind(Intent intent) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                // Stays -1 for any action not listed, so the second switch does nothing and the
                // method falls through to START_NOT_STICKY.
                int actionIndex = -1;
                // Matches the hash first, then checks equals, so a different string with a
                // colliding hash still leaves the index at -1.
                switch(action.hashCode()) {
                    case -1965944750: {
                        if(action.equals("video.player.music.action_close")) {
                            actionIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 152487400: {
                        if(action.equals("com.uplayer.action.COPY")) {
                            actionIndex = 1;
                            break;
                        }
                        break;
                    }
                    case 152785476: {
                        if(action.equals("com.uplayer.action.MOVE")) {
                            actionIndex = 2;
                            break;
                        }
                        break;
                    }
                }

                switch(actionIndex) {
                    case 0: {
                        // Locks on the service, as onUnbind does, so the two stopSelf calls do not
                        // interleave.
                        synchronized(this) {
                            this.stopSelf(this.lastStartId);
                            return START_NOT_STICKY;
                        }
                    }
                    case 2: {
                        File target = new File(intent.getData().getPath());
                        ArrayList<String> files = intent.getStringArrayListExtra("com.uplayer.action.FILES");
                        this.pendingFiles = new ArrayList<>();
                        Iterator<String> iterator = files.iterator();
                        while(iterator.hasNext()) {
                            this.pendingFiles.add(new File(iterator.next()));
                        }
                        // true selects moving; the copy branch below differs only in passing
                        // false.
                        this.transfer(target, true);
                        break;
                    }
                    case 1: {
                        File target = new File(intent.getData().getPath());
                        ArrayList<String> files = intent.getStringArrayListExtra("com.uplayer.action.FILES");
                        this.pendingFiles = new ArrayList<>();
                        Iterator<String> iterator = files.iterator();
                        while(iterator.hasNext()) {
                            this.pendingFiles.add(new File(iterator.next()));
                        }
                        this.transfer(target, false);
                        break;
                    }
                }
            }
        }

        // Not sticky, so if the system kills the process the service is not recreated just to
        // receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Copies, or moves, the pending files into target on a worker thread; a file that fails is
     * skipped.
     */
    public final void transfer(final File target, final boolean move) {
        // Captured before the thread starts, so the loop works on this call's list even if
        // pendingFiles is replaced meanwhile.
        final ArrayList<File> files = this.pendingFiles;
        new Thread(() -> {
            for(File file : files) {
                try {
                    if(move) {
                        // The true argument lets Commons IO create target when it is missing; a
                        // file of the same name already in target makes the move throw, which is
                        // caught below.
                        FileUtils.moveFileToDirectory(file, target, true);
                    }
                    else {
                        FileUtils.copyFileToDirectory(file, target);
                    }
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        synchronized(this) {
            this.stopSelf(this.lastStartId);
            // Returning true makes the system call onRebind, not onBind, when a client binds
            // again, and onRebind here does nothing.
            return true;
        }
    }
}
