/*
 * Stand-in for the host's MediaStore (authority "media"), which Robolectric lacks. On each query
 * it scans external storage into an in-memory SQLite table (durations, sizes and tags from
 * Debian's ffprobe) and answers with SQLite, so the caller's selections and sort orders work;
 * insert, update and delete act on that table (a row deleted while its file stays comes back
 * with the next scan). The call behind MediaStore.createDeleteRequest is answered with a
 * PendingIntent that stands for the system's confirmation screen (its intent carries the uris);
 * it deletes nothing.
 * The start command and the tests register it.
 */
package host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MediaStoreProvider extends ContentProvider {
    public static final String ACTION_CONFIRM_DELETE = "host.media.CONFIRM_DELETE";
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "mkv", "3gp", "avi", "mov", "webm", "flv", "ts", "wmv", "mpg", "mpeg");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "oga", "flac", "amr", "opus", "wma");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, _size INTEGER, duration INTEGER, width INTEGER,"
                + " height INTEGER, resolution TEXT, artist TEXT, album TEXT, composer TEXT, year INTEGER,"
                + " mime_type TEXT, media_type INTEGER, is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // A uri that names none of images, audio or video reads the whole table here; MediaStore
        // rejects a uri it does not know with IllegalArgumentException.
        Cursor cursor = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = mediaType(uri);
        if (type != 0 && !row.containsKey("media_type")) {
            row.put("media_type", type);
        }
        long id = db.insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // Only the row changes here; MediaStore renames the file on disk when _display_name is
        // updated.
        int count = db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // A directory uri gives null here; MediaStore answers it with a vnd.android.cursor.dir
            // type, such as vnd.android.cursor.dir/video for video media.
            return cursor.moveToFirst() && isItem(uri) ? cursor.getString(0) : null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            return null;
        }
        // The uris come as the items of a ClipData.
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        Intent confirm = new Intent(ACTION_CONFIRM_DELETE).putParcelableArrayListExtra(MediaStore.EXTRA_URI_LIST, uris);
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT,
                PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** media_type of a uri: content://media/external/{video,audio,images}/media[/id]; 0 for files. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        switch (kind) {
            case "images": return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio": return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video": return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default: return 0;
        }
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> terms = new ArrayList<>();
        int type = mediaType(uri);
        if (type != 0) {
            terms.add("media_type=?");
            args.add(String.valueOf(type));
        }
        if (isItem(uri)) {
            terms.add("_id=?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            terms.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    /** Brings the table in line with the files on external storage. */
    private void scan() {
        Set<String> seen = new HashSet<>();
        walk(Environment.getExternalStorageDirectory(), seen);
        try (Cursor cursor = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!seen.contains(cursor.getString(1))) {
                    db.delete("files", "_id=?", new String[]{cursor.getString(0)});
                }
            }
        }
    }

    private void walk(File dir, Set<String> seen) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only dot-names are skipped here; MediaStore also keeps files in a folder holding a
            // .nomedia file out of its media tables.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                walk(file, seen);
                continue;
            }
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            int type = VIDEO.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : AUDIO.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : 0;
            if (type == 0) {
                continue;
            }
            String path = file.getAbsolutePath();
            seen.add(path);
            long modified = file.lastModified() / 1000;
            try (Cursor cursor = db.query("files", new String[]{"_id"}, "_data=? AND date_modified=? AND _size=?",
                    new String[]{path, String.valueOf(modified), String.valueOf(file.length())}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    continue;
                }
            }
            ContentValues row = probe(file);
            row.put("_data", path);
            row.put("_display_name", name);
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            row.put("bucket_display_name", file.getParentFile().getName());
            // date_added takes the file's modified time here; MediaStore stores the time the item
            // was first added to it.
            row.put("date_added", modified);
            row.put("date_modified", modified);
            row.put("datetaken", file.lastModified());
            row.put("_size", file.length());
            row.put("media_type", type);
            // Apart from mp3 and mkv, the extension is used as it stands, so mov gives video/mov
            // where MediaStore gives video/quicktime.
            row.put("mime_type", (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video/" : "audio/")
                    + (ext.equals("mp3") ? "mpeg" : ext.equals("mkv") ? "x-matroska" : ext));
            if (db.update("files", row, "_data=?", new String[]{path}) == 0) {
                // Every new audio row counts as music here, and is_ringtone, is_alarm and
                // is_notification stay 0; MediaStore sets these from the folder the file is in,
                // such as Ringtones or Alarms.
                row.put("is_music", type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? 1 : 0);
                db.insert("files", null, row);
            }
        }
    }

    /** Duration, picture size and tags of a media file, read by ffprobe. */
    private static ContentValues probe(File file) {
        ContentValues row = new ContentValues();
        row.put("duration", 0L);
        row.put("artist", "<unknown>");
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=artist,album,composer:stream=width,height",
                    "-of", "default=nw=1", file.getAbsolutePath()).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).replace("TAG:", "").toLowerCase(Locale.ROOT);
                    String value = line.substring(eq + 1);
                    if (key.equals("duration") && !value.equals("N/A")) {
                        row.put("duration", Math.round(Double.parseDouble(value) * 1000));
                    } else if ((key.equals("width") || key.equals("height")) && !value.equals("N/A") && !row.containsKey(key)) {
                        row.put(key, Integer.parseInt(value));
                    } else if (key.equals("artist") || key.equals("album") || key.equals("composer")) {
                        row.put(key, value);
                    }
                }
            }
            process.waitFor(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (row.containsKey("width") && row.containsKey("height")) {
            row.put("resolution", row.getAsInteger("width") + "x" + row.getAsInteger("height"));
        }
        return row;
    }
}
