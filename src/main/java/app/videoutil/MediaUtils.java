/*
 * Gathers video data from two sources: MediaStore queries for folders and their contents, and
 * direct directory listings for the file-based lists. Both sources build MediaWrapper objects from
 * file paths and end in a comparator chosen from the sort code IoUtils stored for the list type.
 * Menu actions turn MediaWrapper lists into path lists through extractPaths. They then pass them
 * to the player, to the share and delete helpers in app.actions.MediaUtils, or to dialogs.
 * MyApplication.instance.cachedItems is the shared slot that receives the player's list.
 */
package app.videoutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

import app.async.BackgroundTask;
import app.model.FolderEntry;
import app.model.FolderInfo;
import app.storage.FileUtils;

import valvidor.videotomp3converter.audioconverter.MyApplication;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoCutter3;
import valvidor.videotomp3converter.audioconverter.video.activity.ActivityVideoToAudio;
import valvidor.videotomp3converter.audioconverter.video.activity.VideoActivity;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;

/**
 * The video helper: finds video folders and the videos in them, opens the video tools and the
 * player, and runs the actions of the video menus.
 */
public final class MediaUtils {
    /** Intent extra that carries the video path to the cutter and the converter. */
    public static final String EXTRA_VIDEO_PATH = "videopath";
    /**
     * These extensions are matched case-insensitively against the end of a file name; listVideos
     * depends on them because a directory listing carries no media type.
     */
    private static final String[] VIDEO_TYPES = {"mp4", "m4v", "mkv", "3gp", "avi", "mov", "webm", "flv", "ts", "wmv", "mpg", "mpeg"};

    /** Told when a menu action has been handed on. */
    public interface Callback {
        void onFinished();
    }

    public static boolean isVideo(File file) {
        // Lower-casing first makes "CLIP.MP4" match "mp4", while a bare name "mp4" without a dot
        // does not match.
        String name = file.getName().toLowerCase();
        for (String type : VIDEO_TYPES) {
            if (name.endsWith("." + type)) {
                return true;
            }
        }
        return false;
    }

    /** The folders of MediaStore's videos, as the media store groups them. */
    public static ArrayList<FolderEntry> getVideoBuckets(Context context, BackgroundTask task) {
        // Keyed by parent directory; the insertion order follows the query's newest-first order,
        // which findVideoFolders later re-sorts.
        LinkedHashMap<String, FolderInfo> folders = new LinkedHashMap<>();
        long newSince = recentCutoff();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "_size", "date_modified"}, null, null, "date_modified DESC")) {
            // The loop stops early when the task is cancelled, and the folders counted so far are
            // returned.
            while (cursor != null && cursor.moveToNext() && (task == null || !task.cancelled)) {
                File file = new File(cursor.getString(0));
                // Rows whose file is no longer on disk are skipped, so the counts match the files
                // that exist.
                if (!file.exists()) {
                    continue;
                }
                String parent = file.getParent();
                FolderInfo folder = folders.get(parent);
                if (folder == null) {
                    folder = new FolderInfo(parent);
                    folders.put(parent, folder);
                }
                folder.videoCount++;
                folder.size += cursor.getLong(1);
                // date_modified is in seconds, so multiplying by 1000 gives milliseconds; for
                // example 5 becomes 5000.
                folder.lastModified = Math.max(folder.lastModified, cursor.getLong(2) * 1000);
                // This uses the disk's modification time rather than the MediaStore column, and
                // one video newer than the cutoff marks the whole folder new.
                folder.isNew |= file.lastModified() > newSince;
            }
        }
        ArrayList<FolderEntry> entries = new ArrayList<>();
        for (FolderInfo folder : folders.values()) {
            entries.add(new FolderEntry(folder));
        }
        return entries;
    }

    /** The video folders in the order chosen in the folder list's menu (name by default). */
    public static ArrayList<FolderEntry> findVideoFolders(Context context, BackgroundTask task) {
        ArrayList<FolderEntry> entries = getVideoBuckets(context, task);
        Comparator<FolderEntry> order;
        // Reads list type 4 with a default of 100 (name), and unknown codes also fall back to name
        // order.
        switch (IoUtils.getSortOrder(context, 4, 100)) {
            case 102:
                // Newest folder first; the count order likewise puts the fullest folder first.
                order = (a, b) -> Long.compare(b.folder.lastModified, a.folder.lastModified);
                break;
            case 104:
                order = (a, b) -> Integer.compare(b.folder.videoCount, a.folder.videoCount);
                break;
            default:
                // The comparison is case-insensitive on the last path segment, so folders with the
                // same name in different places end up next to each other.
                order = (a, b) -> a.folder.getName().compareToIgnoreCase(b.folder.getName());
        }
        Collections.sort(entries, order);
        return entries;
    }

    /** The videos of the folders as MediaStore knows them, in the order of a folder's list. */
    public static ArrayList<MediaWrapper> queryVideosInFolders(BackgroundTask task, Context context, String[] folders) {
        ArrayList<MediaWrapper> list = new ArrayList<>();
        for (String folder : folders) {
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_data"}, "_data LIKE ?", new String[]{folder + "/%"}, null)) {
                while (cursor != null && cursor.moveToNext() && (task == null || !task.cancelled)) {
                    File file = new File(cursor.getString(0));
                    // Only files directly inside the folder that are still on disk are kept.
                    if (file.exists() && folder.equals(file.getParent())) {
                        list.add(new MediaWrapper(file.getAbsolutePath()));
                    }
                }
            }
        }
        // Sorted with the list type 5 order, which is newest first by default.
        return sortVideos(context, list, 5);
    }

    /**
     * The video files in the folders, read from disk, in the order chosen for list type 5 (the
     * videos of a folder; date by default). Type 4 lists all videos of the chosen folders.
     */
    public static ArrayList<MediaWrapper> listMediaFilesForApp(BackgroundTask task, Context context, String[] folders, int listType) {
        // listType chooses which saved order applies, and 108, newest first, is the default for
        // every type.
        return sortVideos(context, listVideos(task, folders), listType);
    }

    private static ArrayList<MediaWrapper> sortVideos(Context context, ArrayList<MediaWrapper> list, int listType) {
        Comparator<MediaWrapper> order;
        // 108 and any unknown code sort by dateModified in descending order.
        switch (IoUtils.getSortOrder(context, listType, 108)) {
            case 106:
                order = (a, b) -> a.fileName.compareToIgnoreCase(b.fileName);
                break;
            case 110:
                // 110 puts the largest file first.
                order = (a, b) -> Long.compare(b.size, a.size);
                break;
            case 112:
                // 112 compares full paths, which groups the videos by folder.
                order = (a, b) -> a.filePath.compareToIgnoreCase(b.filePath);
                break;
            default:
                order = (a, b) -> Long.compare(b.dateModified, a.dateModified);
        }
        Collections.sort(list, order);
        return list;
    }

    public static ArrayList<MediaWrapper> listMediaFilesSortedByName(BackgroundTask task, Context context, String[] folders) {
        // This uses the same disk listing as listMediaFilesForApp but always sorts by name and
        // ignores saved preferences.
        ArrayList<MediaWrapper> list = listVideos(task, folders);
        Collections.sort(list, (a, b) -> a.fileName.compareToIgnoreCase(b.fileName));
        return list;
    }

    /** The paths of the videos in the folders, by name. */
    public static ArrayList<String> listVideosInFolders(Context context, String[] folders) {
        return extractPaths(listMediaFilesSortedByName(null, context, folders));
    }

    private static ArrayList<MediaWrapper> listVideos(BackgroundTask task, String[] folders) {
        ArrayList<MediaWrapper> list = new ArrayList<>();
        // A null array gives an empty list, and a null entry or an unlistable folder (where
        // listFiles returns null) is skipped.
        if (folders == null) {
            return list;
        }
        for (String folder : folders) {
            File[] files = folder == null ? null : new File(folder).listFiles();
            // The listing is not recursive, and after cancellation every remaining folder's loop
            // ends before it reads its first child.
            for (int i = 0; files != null && i < files.length && (task == null || !task.cancelled); i++) {
                // isFile leaves out directories whose names happen to end in a video extension.
                if (files[i].isFile() && isVideo(files[i])) {
                    list.add(new MediaWrapper(files[i].getAbsolutePath()));
                }
            }
        }
        return list;
    }

    public static ArrayList<String> extractPaths(ArrayList<MediaWrapper> items) {
        ArrayList<String> paths = new ArrayList<>();
        if (items != null) {
            for (MediaWrapper item : items) {
                // Order is kept, so index i of the result belongs to items[i].
                paths.add(item.filePath);
            }
        }
        return paths;
    }

    public static void openVideoCutter(Context context, String path) {
        context.startActivity(new Intent(context, ActivityVideoCutter3.class).putExtra(EXTRA_VIDEO_PATH, path));
    }

    public static void openVideoToMp3(Context context, String path) {
        context.startActivity(new Intent(context, ActivityVideoToAudio.class).putExtra(EXTRA_VIDEO_PATH, path));
    }

    /** The video path that openVideoCutter or openVideoToMp3 handed to the activity. */
    public static String getIntentVideoPath(Activity activity) {
        // This is null when the activity was started without the extra.
        return activity.getIntent().getStringExtra(EXTRA_VIDEO_PATH);
    }

    /** Hands the list to VideoActivity through MyApplication and starts it at position. */
    public static void playPlaylist(Context context, ArrayList<String> paths, int position) {
        // A later call overwrites cachedItems, so only the latest list is held; only the start
        // index travels in the intent.
        MyApplication.instance.cachedItems = paths;
        context.startActivity(new Intent(context, VideoActivity.class).putExtra("currentpos", position));
    }

    /** The file path behind a file or MediaStore uri; null when it has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            // A provider without a _data column gives null instead of an error, and a query that
            // throws is logged and also gives null.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
                return cursor.getString(cursor.getColumnIndex("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Sends the files, video or (the converter's output) audio as the first one is. */
    public static void shareMediaWrappers(Context context, ArrayList<MediaWrapper> items) {
        // items must not be empty, and the first item alone decides the type: a video extension
        // gives 113, anything else gives 112, and every file is shared under that type.
        int type = isVideo(new File(items.get(0).filePath)) ? 113 : 112;
        // The paths are turned into MediaStore ids of that type before sharing.
        app.actions.MediaUtils.shareTracks(context, app.actions.MediaUtils.queryIdsByPaths(context, extractPaths(items), type), type);
    }

    /** The file names, one a line, for the delete question. */
    public static String buildFileNamesText(Context context, ArrayList<String> paths) {
        StringBuilder text = new StringBuilder();
        for (String path : paths) {
            text.append(new File(path).getName()).append('\n');
        }
        // trim drops the final newline, so the paths /a/x.mp4 and /a/y.mp4 give "x.mp4\ny.mp4".
        return text.toString().trim();
    }

    /** Name, location, size and date of a file or folder (a folder's size is that of its videos). */
    public static void showFileDetails(Context context, File file) {
        long size = file.length();
        // For a folder, file.length is replaced by the total size of its direct video files; other
        // files and subfolders are not counted.
        if (file.isDirectory()) {
            size = 0;
            for (MediaWrapper video : listVideos(null, new String[]{file.getAbsolutePath()})) {
                size += video.size;
            }
        }
        // The date uses the device's default date-time format and the file's own modification
        // time.
        String text = context.getString(R.string.title) + ": " + file.getName() + "\n"
                + context.getString(R.string.location) + ": " + file.getParent() + "\n"
                + context.getString(R.string.size) + ": " + FileUtils.formatFileSize(size) + "\n"
                + context.getString(R.string.dateo) + ": " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
        new AlertDialog.Builder(context).setTitle(R.string.metadata).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Runs a video menu's item on the items: play, share, delete, rename or details. */
    public static void handleMenuAction(Context context, ArrayList<MediaWrapper> items, int itemId, Callback callback) {
        // Null or empty input returns before the callback, so onFinished is not called in that
        // case.
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<String> paths = extractPaths(items);
        if (itemId == R.id.action_play) {
            playPlaylist(context, paths, 0);
        } else if (itemId == R.id.action_send) {
            shareMediaWrappers(context, items);
        } else if (itemId == R.id.action_delete) {
            // Delete needs the context to be an Activity, and the paths are first turned into
            // MediaStore video ids.
            app.actions.MediaUtils.startFileOperation((Activity) context,
                    app.actions.MediaUtils.queryIdsByPaths(context, paths, 113), 113);
        } else if (itemId == R.id.action_rename) {
            // Rename and details act only on the first item.
            FileUtils.showRenameDialog(context, paths.get(0));
        } else if (itemId == R.id.action_details) {
            showFileDetails(context, new File(paths.get(0)));
        }
        // The callback runs for every item id, even one that matches no branch.
        if (callback != null) {
            callback.onFinished();
        }
    }

    /** Files changed since this time are marked new: three days ago. */
    private static long recentCutoff() {
        Calendar calendar = Calendar.getInstance();
        // Calendar arithmetic in the local time zone: now minus three calendar days, in
        // milliseconds.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        return calendar.getTimeInMillis();
    }
}
