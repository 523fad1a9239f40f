package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The event's content: surveys, their questions and choices, sessions, speakers and the event's
 * localized texts. A sync from the event's server fills it; that sync is not part of this project,
 * so the database starts empty.
 */
public class FMDatabase {
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS surveys (serverId TEXT, name TEXT, intro TEXT, parentId TEXT, live INTEGER)",
            "CREATE TABLE IF NOT EXISTS surveyQuestions (surveyId INTEGER, question TEXT, answerType TEXT, questionIndex INTEGER, instructionsText TEXT)",
            "CREATE TABLE IF NOT EXISTS surveyQuestionChoices (surveyQuestionId INTEGER, choice TEXT, choiceIndex INTEGER)",
            "CREATE TABLE IF NOT EXISTS sessions (description TEXT)",
            "CREATE TABLE IF NOT EXISTS schedules (serverId TEXT, sessionId INTEGER)",
            "CREATE TABLE IF NOT EXISTS speakers (name TEXT, serverId TEXT, sort_text TEXT)",
            "CREATE TABLE IF NOT EXISTS scheduleSpeakers (scheduleId INTEGER, speakerId INTEGER, role TEXT)",
            "CREATE TABLE IF NOT EXISTS localizedStrings (key TEXT, text TEXT)"
    };

    public static SQLiteDatabase getDatabase(Context ctx) {
        return ((FMApplication) ctx.getApplicationContext()).getDatabase("content.db", SCHEMA);
    }
}
