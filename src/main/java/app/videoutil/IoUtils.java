/*
 * Stores one sort code per list in the private "localpref" preferences.
 */
package app.videoutil;

import android.content.Context;

/**
 * Keeps the sort order chosen for a list: list type 4 is the folder list, 5 the videos of a
 * folder. Folder orders: 100 name, 102 date, 104 count; video orders: 106 name, 108 date,
 * 110 size, 112 location.
 */
public final class IoUtils {

    public static void saveSortOrder(Context context, int order, int listType) {
        // The key joins "sort" and the list type, such as "sort4" for folders, and apply writes it
        // in the background.
        context.getSharedPreferences("localpref", Context.MODE_PRIVATE).edit().putInt("sort" + listType, order).apply();
    }

    public static int getSortOrder(Context context, int listType, int defaultOrder) {
        // defaultOrder is returned until a code has been saved for that list type.
        return context.getSharedPreferences("localpref", Context.MODE_PRIVATE).getInt("sort" + listType, defaultOrder);
    }
}
