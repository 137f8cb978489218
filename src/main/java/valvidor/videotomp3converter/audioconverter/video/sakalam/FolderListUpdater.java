/*
 * Runnable that the folder-loading task posts to the UI thread to pass an already built folder
 * list to its fragment's showFolders.
 */
package valvidor.videotomp3converter.audioconverter.video.sakalam;

import java.util.ArrayList;

public final class FolderListUpdater implements Runnable {
    public final sak_all_folder1.LoadFoldersTask task;
    public final ArrayList list;

    public FolderListUpdater(sak_all_folder1.LoadFoldersTask task, ArrayList list) {
        this.task = task;
        this.list = list;
    }

    @Override
    public final void run() {
        this.task.owner.showFolders(this.list);
    }
}
