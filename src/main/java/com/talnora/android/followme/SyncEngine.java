package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

/**
 * The parts of the sync with the event's server that the screens use: the app's URL scheme and the
 * event's localized texts, which the sync stores in the content database.
 */
public class SyncEngine {
    /** The app's own URL scheme, its package name, for links that the app's pages hand back. */
    public static String urlscheme(Context ctx) {
        return ctx.getPackageName();
    }

    public static String localizeString(Context ctx, String key) {
        return localizeString(ctx, key, key);
    }

    /** The event's text for the key, or the given default when the event has none. */
    public static String localizeString(Context ctx, String key, String defaultText) {
        String text = defaultText;
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT text FROM localizedStrings WHERE key = ?", new String[]{key});
        if (c.moveToFirst()) {
            text = c.getString(0);
        }
        c.close();
        return text;
    }
}
