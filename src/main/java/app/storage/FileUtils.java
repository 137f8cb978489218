/*
 * Static helpers for files on local storage: a rename dialog, recursive deletion, size formatting,
 * name and extension parsing, listing a folder newest first, and building a non-colliding file
 * name. getStorageRoot and getExternalStorageRoots find the non-primary volume roots that
 * DocumentFiles uses to match SAF tree grants. The rename dialog submits a rename and media scan
 * to a FileOperationRunner and then posts a "fileren" String on the default EventBus. The helpers
 * share no state beyond one constant.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import file.operation.FileOperationRunner;
import file.operation.MediaScanOperation;
import file.rename.RenameArguments;
import valvidor.videotomp3converter.audioconverter.R;
import storage.access.StorageAccessDelegate;

public final class FileUtils {

    /**
     * The context is cast to Activity, so it must be one. The field shows the name without its
     * extension, and the extension is added back on OK, so the user cannot change it. Example:
     * "song.mp3" shows "song", and typing "tune" renames to "tune.mp3".
     */
    public static void showRenameDialog(final Context context, final String path){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String name = getFileName(path);
        final String extension = getFileExtension(name);
        builder.setTitle(context.getString(R.string.rename));
        View view =((Activity)context).getLayoutInflater().inflate(R.layout.layout_edittext,null);
        final EditText input = view.findViewById(R.id.playlist_name);
        // A non-null extension means the name has a dot after index 0, so lastIndexOf(".") finds
        // the same dot that getFileExtension used.
        input.setText(extension!=null?name.substring(0, name.lastIndexOf(".")):name);
        builder.setView(view);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text_input = input.getText().toString();
                File current_file = new File(path);
                if(extension!=null) {
                    text_input = text_input + "." + extension;
                }
                File new_file = new File(current_file.getParent(),text_input);

                // An existing target stops here with a toast, before any operation is started.
                if(new_file.exists())
                {
                    Toast.makeText(context, R.string.already_avail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The raw field is checked rather than text_input, because an empty field would
                // already have become ".ext" after the extension was appended.
                if (input.getText().length() > 0) {

                    new FileOperationRunner(context, new StorageAccessDelegate(context)).execute(
                            new MediaScanOperation(context),
                            new RenameArguments(current_file, text_input)
                    );

                    // Listeners for this String event are notified once the rename has been handed
                    // to the runner.
                    EventBus.getDefault().post("fileren");
                }
            }});

        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.show();
    }

    /**
     * Deletes children depth-first and then the directory. Entries that are already gone count as
     * deleted. The result is true only if every child and the directory itself end up removed. The
     * directory is still attempted when a child fails.
     */
    public static boolean deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        boolean success = files == null || files.length == 0 || true;
        if (files != null) {
            for (File file : files) {
                boolean result = file.isDirectory() ?
                        deleteRecursively(file)
                        : !file.exists() || file.delete();
                success &= result;
            }
        }
        return  (!dir.exists() || dir.delete()) && success;
    }


    /**
     * digitGroups is floor(log base 1024 of size). Example: 1536 gives 1.058, so 1, and 1536/1024
     * = 1.5 formats as "1.5 KB"; 999 gives "999 B". Zero or negative sizes give "".
     */
    public static String formatFileSize(long size) {
        if(size <= 0) return "";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The first non-primary root that prefixes the canonical path wins. Files on primary storage,
     * or whose path cannot be resolved, give null.
     */
    public static String getStorageRoot(Context context, File localFile) {
        String localPath;
        try {
            localPath = localFile.getCanonicalPath();
        } catch (IOException | SecurityException ignore) {
            return null;
        }

        for (String storageRoot : getExternalStorageRoots(context)) {
            if (localPath.startsWith(storageRoot)) {
                return storageRoot;
            }
        }

        return null;
    }

    private static final String ANDROID_DATA_DIR = "/Android/data";

    /**
     * Each app-specific external files directory is cut at its last "/Android/data" to get the
     * volume root, for example "/storage/X/Android/data/pkg/files" becomes "/storage/X". Null
     * entries (unavailable volumes) and the primary directory are skipped, and the list cannot be
     * modified.
     */
    @NonNull
    public static List<String> getExternalStorageRoots(Context context) {

        final File[] externalFilesDirs = context.getExternalFilesDirs(null);
        final File primary = context.getExternalFilesDir(null);

        final List<String> roots = new ArrayList<>();
        for (File file: externalFilesDirs) { // skips the primary storage
            if((file == null) || file.equals(primary)) continue;

            int index = file.getAbsolutePath().lastIndexOf(ANDROID_DATA_DIR);
            if (index >= 0) {
                String path = file.getAbsolutePath().substring(0, index);
                try {
                    // If canonicalization fails, the uncanonicalized root is kept.
                    path = new File(path).getCanonicalPath();
                } catch (IOException ignore) {
                }
                roots.add(path);
            }
        }

        return Collections.unmodifiableList(roots);
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none; a trailing
     * slash gives "", and so does null.
     */
    public static String getFileName(String path) {
        if (path == null) return "";
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex > -1) {
            path = path.substring(slashIndex + 1);
        }
        return path;
    }
    /**
     * Paths are sorted by lastModified, newest first. A folder that cannot be listed gives an
     * empty list.
     */
    public static ArrayList<String> listFilesByDate(String folder_path)
    {
        File files[];
        ArrayList<String> paths = new ArrayList<String>();
        files = new File(folder_path).listFiles();
        if(files!=null)
        {
            Arrays.sort(files,new Comparator<File>(){
                public int compare(File o1, File o2) {
                    if(o1.lastModified()>o2.lastModified()){
                        return -1;
                    }else if(o1.lastModified()<o2.lastModified()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            for(int i = 0 ; i<files.length;i++)
            {
                paths.add(files[i].getPath());
            }

        }

        return paths;
    }

    /**
     * Returns the text after the last dot, in its own case, so a rename keeps it. It is null when
     * there is no dot or the only dot is at index 0, and "" for a name ending in a dot.
     */
    public static String getFileExtension(String name)
    {
        if(name==null)
            return null;
        String ext = null;
        try
        {
            int dotIndex = name.lastIndexOf('.');
            if(dotIndex>0)
                ext=name.substring(dotIndex+1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ext;
    }

    /**
     * Removes reserved characters, swaps in the extension, then prefixes a counter until the name
     * is free. The extension is appended as given, so it must include its dot. Example: with
     * "a.mp3" and "1_a.mp3" present, "a.wav" with ".mp3" yields "2_a.mp3".
     */
    public static File createUniqueFile(File current,String filename,String extension)
    {
        if (filename != null) {
            String ReservedChars[]={"\\","/",":","*","\"","<",">","|"};
            for(int i=0;i<ReservedChars.length;i++)
                filename=filename.replace(ReservedChars[i], "");
        }

        // Names are compared exactly. A folder that cannot be listed has no names, so the first
        // candidate is used.
        File[] files = current.listFiles();
        ArrayList<String> filePaths = new ArrayList<String>();
        if(files!=null)
        {
            for(int i = 0 ; i<files.length;i++)
            {
                filePaths.add(files[i].getName());
            }
        }

        if (extension != null && extension.length() > 0) {
            int dotIndex = filename.lastIndexOf(".");
            if (dotIndex != -1) {
                filename = filename.substring(0, dotIndex);// remove existing extension
            }
            filename = filename + extension;
        }
        String unique_name;
        int appendix = 0;
        do {
            if (appendix > 0) unique_name=appendix+ "_" +filename;
            else unique_name=filename;
            appendix++;
        } while (filePaths.contains(unique_name));
        filename = unique_name;
        File file = new File(current, filename);
        return file;
    }

}
