/*
 * Static helpers that look up audio and video rows in MediaStore and start the app's screens for
 * them: editor, player, file operations, sharing, a details dialog and ringtone setting. Most
 * lookups go through queryMedia, which returns null instead of throwing, and callers read that
 * null as "not found". Paths become ids through queryIdsByPaths, and ids become paths through
 * getPathById or getTrackInfo. dispatchAction joins these by posting a MenuActionRunnable that
 * routes a menu id to one of these helpers. A type of 113 selects the video collection and any
 * other value selects the audio one.
 */
package app.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.storage.AppDirectories;
import app.model.TrackInfo;
import app.format.DurationFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Locale;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.Activity_permission;
import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;
import valvidor.videotomp3converter.audioconverter.cutter.AudioEditor;

@SuppressWarnings("WeakerAccess")
public final class MediaUtils {
    /**
     * Shared by every formatDuration call. Each call clears it, so callers must not overlap, and
     * must take the returned String before the next call.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Five slots that formatDuration refills on each call, to be picked by position in the format
     * string.
     */
    public static final Object[] formatArgs = new Object[5];

    /**
     * Returns true when writing system settings is already allowed or when the runtime check does
     * not apply. Otherwise it starts Activity_permission with what_permission set to 2423 and
     * returns false at once, without waiting for the user's answer.
     */
    public static boolean ensureWriteSettings(Context context) {
        if (Activity_permission.isRuntimePermissionSupported) {
            if (!Settings.System.canWrite(context)) {
                Intent intentWrite = new Intent(context, Activity_permission.class);
                Bundle bundlePermition = new Bundle();
                bundlePermition.putInt("what_permission", 2423);
                intentWrite.putExtras(bundlePermition);
                context.startActivity(intentWrite);

                return false;
            }
        }

        return true;
    }

    /**
     * Reads one audio row by _ID and returns its file path and title. Returns null when the query
     * fails, no row matches or reading throws. The finally block closes any cursor that was
     * opened.
     */
    public static TrackInfo getTrackInfo(
            final Context context,
            final long id) {
        TrackInfo trackInfo = null;

        String[] cursorCols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
        };

        // The id is a long written straight into the selection with no bound arguments; for
        // example, id 42 gives _ID=42.
        String whereclause = MediaStore.Audio.Media._ID + "=" + id;

        Cursor c = queryMedia(
            context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursorCols, whereclause, null
        );

        if(c!=null) {
            try {
                // An empty cursor leaves trackInfo null, which openEditor reports as file not
                // found.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int dataIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int titleIndex = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                    int durationIndex = c.getColumnIndex(MediaStore.Audio.Media.DURATION);

                    // Only path and title are copied into the result.
                    trackInfo = new TrackInfo();
                    trackInfo.path = c.getString(dataIndex);
                    trackInfo.title = c.getString(titleIndex);
                    c.getString(artistIndex);
                    c.getString(albumIndex);
                    c.getLong(durationIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        return trackInfo;
    }

    /**
     * Starts fayalaccess2 with the ids, operation code 502 and the caller's type in one bundle.
     * Any exception while building or starting the intent is only logged.
     */
    public static void startFileOperation(
            final Activity activity,
            final long[] IDs,
            final int type) {
        try {
            // queryIdsByPaths returns null on failure and an empty array when no row matches, and
            // both cases end here with the files-not-found toast.
            if ((IDs == null) || (IDs.length < 1)) {
                Toast.makeText(activity, R.string.files_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            final Bundle bundle = new Bundle();
            bundle.putLongArray("items", IDs);
            bundle.putInt("oprtn", 502);
            bundle.putInt("type", type);
            final Intent intent = new Intent();
            intent.setClass(activity, fayalaccess2.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the id to a path and title, and starts the editor only if that file is still on
     * disk.
     */
    public static void openEditor(final Context context, final long id) {
        try {
            final TrackInfo trackInfo = MediaUtils.getTrackInfo(context, id);
            // The toast covers an id with no row, a row without a path and a file deleted from disk
            // after MediaStore indexed it.
            if (trackInfo == null || trackInfo.path == null || !(new File(trackInfo.path)).exists()) {
                Toast.makeText(
                    context,
                        context.getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                return;
            }
            MediaUtils.startEditor(context, trackInfo.path, trackInfo.title);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts AudioEditor with url, title and an empty artist in the extras. A failure to start,
     * such as the activity not being resolvable, is dropped with no log or message.
     */
    public static void startEditor(Context context, String path, String title) {
        try {
            Intent intent = new Intent(context, AudioEditor.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", path);
            bundle.putString("title", title);
            bundle.putString("artist", "");
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            // No code
        }
    }

    /**
     * Builds a chooser that sends the files behind the given ids. Each file is exposed through the
     * app's FileProvider, and the receiver is granted read permission. Null or empty ids, a null
     * cursor or a query with no rows end without any message.
     */
    public static void shareTracks(Context context, long[] idi, final int type) {
        if (idi == null) {
            return;
        } else if (idi.length < 1) {
            return;
        }

        Uri uriCursor;
        String mimeType;

        if (type != 113) {
            uriCursor = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mimeType = "audio/*";
        } else {
            uriCursor = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mimeType = "video/*";
        }

        String tracksToPlayString = "_id IN (";

        String[] cols = new String[] {
            MediaStore.Audio.Media.DATA,
        };

        // Writes the ids into the IN list with commas only between them; for example, {3, 7, 9}
        // gives _id IN (3,7,9).
        for (int i=0; i < idi.length; i++) {
            tracksToPlayString += idi[i];

            if (i < (idi.length - 1)) {
                tracksToPlayString += ",";
            }
        }

        tracksToPlayString += ")";

        // Only the DATA column is projected for both audio and video, since only the file path is
        // needed.
        final Cursor c = MediaUtils.queryMedia(context, uriCursor, cols, tracksToPlayString, null);
        if (c == null) {
            return;
        }

        final ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // moveToFirst is false when no row matched, and then the else branch only closes the
        // cursor.
        if (c.moveToFirst()) {
            final int cnt = c.getCount();
            int colIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            File f;
            Uri uriFile;
            // The loop runs count times and moves to the next row after each one. A file that no
            // longer exists is skipped, and an error on one row is logged and skips only that row.
            for (int i = 0; i < cnt; i++) {
                try {
                    f = new File(c.getString(colIndex));
                    if (f.exists()) {
                        // The authority must match the provider declared for the app.
                        // getUriForFile throws for files outside the provider's configured paths,
                        // and the catch turns that into a skipped row.
                        uriFile = FileProvider.getUriForFile(context,
                            "valvidor.videotomp3converter.audioconverter.provider", f);

                        imageUris.add(uriFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }

            c.close();

            final Intent shareIntent = new Intent();
            // Message and package come from preferences, falling back to the app's share text and
            // its own package name.
            final String defShareMSG = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("intent_t", context.getString(R.string.share_app_text));
            final String defSharePKG = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("intent_pkg", context.getPackageName());
            // Subject and text carry the same message, followed by a store page address built from
            // that package name.
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                defShareMSG + " https://play.google.com/store/apps/details?id=" + defSharePKG
            );

            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                defShareMSG + " https://play.google.com/store/apps/details?id=" + defSharePKG
            );

            // Exactly one URI uses ACTION_SEND with a single stream. Zero or several URIs use
            // ACTION_SEND_MULTIPLE with the whole list, so the chooser opens even when every file
            // was missing.
            if (imageUris.size() == 1) {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
            } else {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }

            shareIntent.setType(mimeType);
            // Without this flag the receiving app could not open the content URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.send)
                )
            );
        } else {
            c.close();
        }
    }

    /**
     * Asks the media scanner to index the file by broadcasting its file URI. Any error, including
     * throwables that are not Exceptions, is only logged.
     */
    public static void scanFile(final Context context, final File f) {
        try {
            final Uri uri = Uri.fromFile(f);

            context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            );
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a ContentResolver query with no selection arguments, so any values must already be
     * written into the selection string. Returns null when there is no resolver or the query
     * throws; Exceptions are dropped silently and other throwables are logged. Callers own any
     * non-null cursor and must close it.
     */
    public static Cursor queryMedia(
        final Context context,
        final Uri uri,
        final String[] projection,
        final String selection,
        final String sortOrder) {

        Cursor ret = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                ret = resolver.query(uri, projection, selection, null, sortOrder);
            }
        } catch (Exception e) {
            // No code
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Formats a length given in seconds. Values below 3600 use the short string resource and
     * values from 3600 up use the long one, and both can pick from the same five arguments.
     */
    public static String formatDuration(final Context context, long secs) {
        int durationFormatshortID = secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong;

        // Clears the shared builder so earlier output does not leak into this result; the
        // Formatter writes into this builder.
        formatBuilder.setLength(0);
        final Object[] timeArgs = formatArgs;
        // For example, 3725 seconds fills 1, 62, 2, 3725 and 5: whole hours, total minutes,
        // minutes within the hour, total seconds and seconds within the minute.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return formatter.format(
            context.getString(durationFormatshortID),
            timeArgs
        ).toString();
    }

    /**
     * Returns the _ID of every row whose DATA column equals one of the paths, in cursor order.
     * Returns null for an empty list, a null cursor or any exception, and an empty array when
     * nothing matches. Paths with no row simply add nothing, so the result can be shorter than the
     * list.
     */
    public static long[] queryIdsByPaths(
        final Context context,
        final ArrayList<String> paths,
        final int type) {
        long[] ret = null;

        if (paths.size() < 1) {
            return ret;
        }

        try {
            Uri uri;
            if (type != 113) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // Puts one placeholder per path, so three paths give _data IN (?,?,?). The paths are
            // bound as arguments, so quotes in a file name need no escaping.
            final String selection = MediaStore.Audio.Media.DATA + " IN (" + TextUtils.join(",", Collections.nCopies(paths.size(), "?")) + ")";
            final String[] selectionArgs = paths.toArray(new String[paths.size()]);

            Cursor cursor = context.getContentResolver().query(
                uri,
                new String[] { MediaStore.MediaColumns._ID },
                selection,
                selectionArgs,
                null);

            if(cursor != null) {
                int len = cursor.getCount();

                // The array is sized from the row count before any reading, so its length equals
                // the number of matched rows.
                ret = new long[len];

                int colidx = 0;
                if (cursor.moveToFirst()) {
                    colidx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                    for (int i=0; i<len; i++) {
                        ret[i] = cursor.getLong(colidx);
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    public static void playFile(final Context context, final String path) {
        try {
            if (path != null && (new File(path)).exists()) {
                final Uri uriFile = FileProvider.getUriForFile(
                    context, "valvidor.videotomp3converter.audioconverter.provider", new File(path));
                final Intent intent = new Intent(context, CheriyaPlayer.class);

                final Bundle bundle = new Bundle();
                bundle.putBoolean("showadinopenwith", false);
                bundle.putString(AppDirectories.KEY_PATH, path);
                intent.putExtras(bundle);
                intent.setDataAndType(uriFile, "audio/*");
                context.startActivity(intent);
            } else {
                Toast.makeText(
                    context, context.getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one row by id and shows a dialog that lists each non-empty column under its localized
     * label. The dialog title is the first column, which is the title in both projections. A null
     * id returns at once.
     */
    public static void showDetails(
            final Context context,
            final Long songId,
            final int type) {
        if (songId == null) {
            return;
        }

        try {
            Uri uri;
            String[] fields = null;
            String[] parsedData = null;
            // Each fields array and its label array are kept in the same order, because the loop
            // below pairs them by column index.
            if(type!=113){
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                fields = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.YEAR,
                        MediaStore.Audio.Media.DATA
                };

                parsedData = new String[]{
                        context.getString(R.string.title),
                        context.getString(R.string.artist),
                        context.getString(R.string.album),
                        context.getString(R.string.composer),
                        context.getString(R.string.year),
                        context.getString(R.string.location)
                };
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                fields = new String[]{
                        MediaStore.Video.VideoColumns.TITLE,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.RESOLUTION,
                        MediaStore.Video.VideoColumns.DATA
                };

                parsedData = new String[]{
                        context.getString(R.string.title),
                        context.getString(R.string.duration),
                        context.getString(R.string.resolu),
                        context.getString(R.string.location)
                };
            }

            final Cursor mCursor = queryMedia(
                context,
                uri,
                fields,
                BaseColumns._ID + "=" + songId,
                null
            );

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    final StringBuilder details = new StringBuilder();
                    String fieldValue = null;

                    // The cursor's columns follow projection order, so column i lines up with
                    // parsedData[i].
                    final int count = mCursor.getColumnNames().length;
                    for (int i = 0; i < count; i++) {
                        // For video, the duration column is read as an int and shown through
                        // DurationFormatter instead of as raw text.
                        if(type==113 && mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION) == i){
                            try {
                                details.append(parsedData[i]);
                                details.append(System.getProperty("line.separator"));
                                details.append(DurationFormatter.formatDuration(mCursor.getInt(i)));
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                fieldValue = mCursor.getString(i);

                                // A null value or the literal text null skips both the entry and
                                // the blank lines after it, since continue jumps past them.
                                if (fieldValue == null || fieldValue.equals("null")) {
                                    continue;
                                }

                                details.append(parsedData[i]);
                                details.append(System.getProperty("line.separator"));
                                details.append(fieldValue);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Two separators leave a blank line between entries.
                        details.append(System.getProperty("line.separator"));
                        details.append(System.getProperty("line.separator"));
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(mCursor.getString(0));
                    builder.setMessage(details);
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

                mCursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DATA path of the audio row with this id, or null when the query fails or nothing
     * matches. The finally block closes the cursor even if reading throws.
     */
    public static String getPathById(Context context, long id) {
        String ret = null;

        final String[] proj = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.MediaColumns.TITLE
        };

        final String whereclause = MediaStore.Audio.Media._ID +
            "=" + id;

        final Cursor c = MediaUtils.queryMedia(
            context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, whereclause, null
        );

        if(c!=null){
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ret = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
            } finally {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Checks that the id maps to a stored path and that the file exists, and shows the not-found
     * toast at each failing step. Then it shows a confirm dialog whose OK button hands the file to
     * SetRingtoneClickListener.
     */
    public static void setAsRingtone(Context context, final Long songId) {
        if (songId == null) {
            Toast.makeText(
                context,
                context.getResources().getString(R.string.filenotfound),
                Toast.LENGTH_SHORT
            ).show();
            return;
        } else if (getPathById(context, songId) == null) {
            Toast.makeText(
                context,
                context.getResources().getString(R.string.filenotfound),
                Toast.LENGTH_SHORT
            ).show();
            return;
        }

        File f = new File(getPathById(context, songId));

        try {
            if (!f.exists()) {
                Toast.makeText(
                    context,
                    context.getResources().getString(R.string.filenotfound),
                    Toast.LENGTH_SHORT
                ).show();
            } else {
                // Opens the permission screen when writing settings is not yet allowed; the dialog
                // below is built either way.
                ensureWriteSettings(context);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.setasringtone));
                builder.setMessage(f.getName());

                builder.setNegativeButton(android.R.string.cancel, new DismissClickListener());
                builder.setPositiveButton(
                    context.getResources().getString(android.R.string.ok),
                    new SetRingtoneClickListener(context, f)
                );

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps paths to audio ids with type 112 and posts the menu action for them. The post goes to a
     * Handler on the current thread's Looper, so the action runs after the current event returns
     * and this must be called on a thread that has a Looper.
     */
    public static void dispatchAction(
            final Context context,
            final ArrayList<String> paths,
            final int action) {
        final long[] IDs = MediaUtils.queryIdsByPaths(context, paths, 112);
        // Null means the list was empty or the lookup failed, and ends silently. An empty array
        // means no indexed row and gets a toast.
        if (IDs == null) {
            return;
        }

        if (IDs.length < 1) {
            Toast.makeText(context, context.getString(R.string.listempty), Toast.LENGTH_SHORT).show();
        } else {
            new Handler().post(new MenuActionRunnable(action, context, IDs));
        }
    }
}
