package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * The user's own data: leads, survey answers and the log of actions.
 */
public class UserDatabase {
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS leads (badgeId TEXT)",
            "CREATE TABLE IF NOT EXISTS survey_responses (surveyServerId TEXT, otherId TEXT, date INTEGER, synced INTEGER)",
            "CREATE TABLE IF NOT EXISTS survey_response_answers (surveyId INTEGER, questionId INTEGER, value TEXT, speakerId TEXT)",
            "CREATE TABLE IF NOT EXISTS actions (action TEXT, id TEXT, time INTEGER)"
    };

    public static SQLiteDatabase getDatabase(Context ctx) {
        return ((FMApplication) ctx.getApplicationContext()).getDatabase("user.db", SCHEMA);
    }

    /**
     * Writes the action with the id it concerns and the time in Unix seconds to the action log.
     */
    public static void logAction(Context ctx, String action, String id) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("id", id);
        values.put("time", new Date().getTime() / 1000);
        getDatabase(ctx).insert("actions", null, values);
    }
}
