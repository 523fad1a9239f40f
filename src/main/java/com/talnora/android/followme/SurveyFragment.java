/*
 * Builds a survey form inside a WebView from the "survey" template and the survey tables, then
 * stores what the user submits. init reads the fragment arguments and renders the root survey and
 * any further surveys through setupSurvey. setupSurvey adds one form element per question through
 * setupSurveyQuestion, which prefills saved answers and, for extended speaker questions, renders a
 * child survey again for each speaker. Submitting the form navigates to a GET URL on the
 * submitTemplate host, which shouldOverrideUrlLoading catches and hands to save. save parses the
 * query with getQueryParams and decodes each field name with splitParams, then writes to
 * survey_responses and survey_response_answers through setSurveyUnsynced and saveResponseAnswer.
 * Leaving the screen asks the page whether the form changed, and the answer comes back through
 * onCompleteCheck.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the form's JavaScript callbacks so the page can report back through onCompleteCheck,
 * which decides how leaving the screen is handled.
 */
public class SurveyFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks{
    public static final String TAG = "SurveyFragment";
    /**constants for the different question type**/
    private static final String TEXT_ANSWER_TYPE = "text";
    /**
     * These values are compared with each question's answerType column, and they also begin every
     * field name that getName builds, so save can route each submitted value by its type.
     */
    private static final String MULTISELECT_ANSWER_TYPE = "multiselect";
    private static final String RATING_ANSWER_TYPE = "rating";
    private static final String SINGLESELECT_ANSWER_TYPE = "singleselect";
    private static final String INSTRUCTIONSANSWER_TYPE = "instructions";
    private static final String SPEAKERS_ANSWER_TYPE = "speakers";
    private static final String EXTENDED_SPEAKERS_ANSWER_TYPE = "extendedspeakers";
    private static final String SESSION_DESCRIPTION_ANSWER_TYPE = "session_description";
    private static final String HOST = "submitTemplate";
    private static final String HINT_TEXT = "";

    /** Survey vars */
    private TemplateForm templateForm = null;
    Template tpl;
    /**
     * Set only for lead surveys, from the "leadId" argument; leadSurveyFinish passes it on to
     * LeadDetail.
     */
    long leadId;
    boolean surveyEdited = false;
    /**
     * Reset to 0 in init and not changed anywhere else in this class, so the fallback title always
     * shows the first position.
     */
    int currentSurvey;
    /**
     * The first entry is the root survey, and init renders any others after it in list order.
     */
    ArrayList<String> surveyIds;
    String rootSurveyServerId;
    /**
     * The "otherId" argument, or for a lead survey the lead's badgeId; the session description
     * lookup uses it as a schedule serverId.
     */
    String rootOtherId;
    String type;
    /**
     * init assigns the same object to templateForm, so both fields refer to one form once init has
     * run.
     */
    TemplateForm form;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Survey");
        setHasOptionsMenu(true);
        init();
    }

    /**
     * The order matters. handleArgs must run first because setTimedId and setupSurvey read
     * rootSurveyServerId. The HR and submit button come after all surveys so they sit at the end
     * of the form. The callbacks are set before the HTML is loaded.
     */
    private void init() {
        tpl = getTemplate(activity, "survey", true);
        form = new TemplateForm(tpl);
        form.setFormMethod("get");
        // With the "get" method, submitting turns every field into a query parameter of this URL,
        // and the WebView then tries to load it.
        form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
        // Fills the template's FORMATTR placeholder with the novalidate attribute.
        tpl.assign("FORMATTR", "novalidate");

        currentSurvey = 0;
        surveyEdited = false;

        Bundle args = getArguments();
        handleArgs(args);

        setTimedId(rootSurveyServerId);

        // Index 0 of surveyIds is the root and is rendered here, so the loop below starts at 1.
        // With a single survey the loop does not run.
        setupSurvey(rootSurveyServerId, rootOtherId);
        if (surveyIds.size() > 1) {
            for (int i = 1; i < surveyIds.size(); i++) {
                setupSurvey(surveyIds.get(i), rootOtherId);
            }
        }

        form.createHR();
        form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));

        // finishParsingTemplate turns the filled template into the HTML string loaded below.
        String html = finishParsingTemplate(tpl);
        templateForm = form;
        templateForm.setWebview(webView);
        templateForm.setCallbacks(this);

        // Loads the HTML with no base URL, so the only navigation handled is the form submission.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * The arguments must carry a non-empty "surveys" list. With null arguments the list is empty,
     * and get(0) throws IndexOutOfBoundsException.
     */
    private void handleArgs(Bundle args) {
        surveyIds = args != null ? args.getStringArrayList("surveys") : new ArrayList<String>();
        rootSurveyServerId = surveyIds.get(0);
        if (args != null && args.containsKey("otherId"))
            rootOtherId = args.getString("otherId");
        else
            rootOtherId = null;
        type = args != null ? args.getString("type") : null;
        // For leads, the otherId is replaced by the lead's badgeId from the leads table. The row
        // for leadId must exist, because moveToFirst is not checked before getString.
        if (type != null && type.equals("lead")) {
            leadId = args.getLong("leadId");

            SQLiteDatabase db = UserDatabase.getDatabase(activity);
            Cursor c = db.rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[]{Long.toString(leadId)});
            c.moveToFirst();
            rootOtherId = c.getString(0);
            c.close();
        }
    }

    /**
     * getSurvey must find the survey, or surv is null and the name check throws. Questions are
     * added in questionIndex order after an optional intro box.
     */
    private void setupSurvey(String surveyServerId, String otherId) {
        Survey surv = Survey.getSurvey(activity, surveyServerId, otherId);
        // This is an identity comparison, so it matches the call init makes with the
        // rootSurveyServerId string itself. Without a name, and with three surveys, the title
        // reads "Survey (1 of 3)" in localized words.
        if (surveyServerId == rootSurveyServerId) {
            if (surv.name != null && surv.name.length() > 0)
                actionBar.setTitle(surv.name);
            else
                actionBar.setTitle(SyncEngine.localizeString(activity, "Survey") + " (" + (currentSurvey+1) + " " + SyncEngine.localizeString(activity, "of") + " " + surveyIds.size() + ")");
        }
        if (surv.hasIntro()) {
            form.createSurveyTextBox(surv.intro, true);
        }

        ArrayList<SurveyQuestion> surveyQuestions = surv.getQuestions(activity);
        for (SurveyQuestion surveyQuestion : surveyQuestions) {
            setupSurveyQuestion(surveyQuestion);
        }
    }

    /**
     * Picks one form element per answerType. Every input element is named by getName so that save
     * can split the name back into its parts. An unknown type renders nothing and is reported
     * through handleSilentException.
     */
    private void setupSurveyQuestion(SurveyQuestion surveyQuestion) {
        if (surveyQuestion.answerType.equals(TEXT_ANSWER_TYPE)) {
            form.createSurveyHeading(surveyQuestion.question);
            // getPreviousTextAnswer has already stripped brackets and double quotes from the
            // stored text, so it goes straight in as the prefill.
            form.createMultiline(surveyQuestion.getName(), HINT_TEXT, surveyQuestion.getPreviousTextAnswer(activity), null, false);
        } else if (surveyQuestion.answerType.equals(MULTISELECT_ANSWER_TYPE)) {
            form.createSurveyHeading(surveyQuestion.question);
            final ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);
                // Option texts follow the choices' ascending choiceIndex order.
                JSONArray jsonOptionsArray = new JSONArray();
                for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                    jsonOptionsArray.put(choice.text);
                }

                // A stored value of "0, 2" splits into "0" and " 2", and the trim below removes
                // the space.
                List<String> previous = surveyQuestion.getPreviousMultiSelectAnswer(activity);
                // The array has one slot per stored entry. A slot stays null when no choice has
                // that choiceIndex, and a non-numeric entry throws NumberFormatException out of
                // this method.
                String[] previousChoices = new String[previous.size()];
                int i = 0;
                for (String previousIndexString : previous) {
                    // Stored values are the choiceIndex values that parseMultiSelectResponses
                    // writes, so each is matched to the choice with that choiceIndex.
                    int previousIndex = Integer.parseInt(previousIndexString.trim());
                    for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                        if (choice.choiceIndex == previousIndex)
                            previousChoices[i] = choice.text;
                    }
                    i++;
                }

                try {
                    form.createMultiSelect(jsonOptionsArray, surveyQuestion.getName(), "myMulitSelectCaption", null, previousChoices, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else if (surveyQuestion.answerType.equals(RATING_ANSWER_TYPE)) {
            // The rating is stored as text. "3.6" is parsed to 3.6 and rounds to 4, while empty or
            // unparseable text leaves 0, which is passed on as the prefill.
            String previousChoiceString = surveyQuestion.getPreviousTextAnswer(activity);
            int previousRating = 0;
            if (previousChoiceString != null && previousChoiceString.length() > 0) {
                try {
                    float previousRatingFloat = Float.parseFloat(previousChoiceString);
                    previousRating = Math.round(previousRatingFloat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            form.createSurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating);
        } else if (surveyQuestion.answerType.equals(SINGLESELECT_ANSWER_TYPE)) {
            form.createSurveyHeading(surveyQuestion.question);
                JSONArray jsonOptionsArray = new JSONArray();
                ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);

                for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                    jsonOptionsArray.put(choice.text);
                }
                // The stored single-select value is a position in the choice list, written by
                // parseSingleSelectResponse. With options Red, Green and Blue, a stored "1"
                // becomes "Green" here. An index outside the list throws JSONException, which is
                // caught, and the raw digits are kept.
                String previousChoiceString = surveyQuestion.getPreviousTextAnswer(activity);
                if (previousChoiceString.length() > 0) {
                    try {
                        previousChoiceString = jsonOptionsArray.getString(Integer.parseInt(previousChoiceString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    form.createSingleSelect(jsonOptionsArray, surveyQuestion.getName(), surveyQuestion.question, previousChoiceString, null, false);
                } catch (JSONException e) {
                    e.printStackTrace();

                    FMApplication.handleSilentException(e);
                }
        } else if (surveyQuestion.answerType.equals(INSTRUCTIONSANSWER_TYPE)) {
            form.createSurveyHeading(surveyQuestion.question);
                form.createSurveyTextBox(surveyQuestion.instructionsText, false);
        } else if (surveyQuestion.answerType.equals(SESSION_DESCRIPTION_ANSWER_TYPE)) {
            SQLiteDatabase db = FMDatabase.getDatabase(activity);

            // The session description is found by taking the root otherId as a schedule serverId.
            // Without an otherId, or when no schedule matches, neither heading nor text is shown.
            if (rootOtherId == null)
                return;
            // Only the first matching row's description is used.
            Cursor sessions = db.rawQuery("select sessions.description from sessions INNER JOIN schedules WHERE sessions.rowId = schedules.sessionId AND schedules.serverId = ?", new String[]{rootOtherId});
            if (sessions.moveToFirst()) {
                form.createSurveyHeading(surveyQuestion.question);
                form.createSurveyTextBox(sessions.getString(0), false);
            }
            sessions.close();
        } else if (surveyQuestion.answerType.equals(SPEAKERS_ANSWER_TYPE)) {
            SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);

            // Adds one rating per speaker of the question's schedule. Each is named getName() plus
            // "_" and the speaker's serverId, so save routes it to saveSpeakerRatings. Nothing is
            // shown without an otherId or when the schedule is unknown.
            if (surveyQuestion.otherId == null)
                return;
            Cursor p = fmdb.rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[]{surveyQuestion.otherId});
            if (p.moveToFirst()) {
                form.createSurveyHeading(surveyQuestion.question);
                Cursor speakers = fmdb.rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, scheduleSpeakers ss WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[]{p.getString(0)});
                while (speakers.moveToNext()) {
                    SQLiteDatabase db = UserDatabase.getDatabase(activity);

                    // The previous rating is matched only by question index and speaker serverId,
                    // with no join to survey_responses. The serverId is read before the rating is
                    // built.
                    Cursor sr = db.rawQuery("SELECT value FROM survey_response_answers WHERE questionId = ? AND speakerID = ?", new String[]{Integer.toString(surveyQuestion.questionIndex), speakers.getString(1)});
                    String serverId = speakers.getString(1);

                    int previousRating = 0;
                    // When there is no row or the value is NULL, the rating starts at 0.
                    if (sr.moveToFirst() && sr.isNull(0) == false)
                        previousRating = sr.getInt(0);
                    sr.close();

                    form.createSurveyRating(surveyQuestion.getName() + "_" + serverId, speakers.getString(0), previousRating);
                    }
                    speakers.close();
            }
            p.close();
        } else if (surveyQuestion.answerType.equals(EXTENDED_SPEAKERS_ANSWER_TYPE)) {
            SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);

            // Renders the first child survey (parentId equal to this survey) once per speaker of
            // the schedule, ordered by role and then name sort text. The speaker's serverId is the
            // otherId, so each copy gets distinct field names. Nothing is rendered without an
            // otherId, a matching schedule or a child survey.
            Cursor p = fmdb.rawQuery("SELECT rowId, serverId, intro FROM surveys WHERE parentId = ?", new String[]{surveyQuestion.surveyServerId});
            if (p.moveToFirst()) {
                // Only the first child survey row is used. Its serverId is kept before the cursor
                // is closed.
                String subSurveyServerid=p.getString(1);
                p.close();

                if (surveyQuestion.otherId != null) {
                    Cursor schedule = fmdb.rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{surveyQuestion.otherId});
                    if (!schedule.moveToFirst()) {
                        schedule.close();
                        return;
                    }

                    Cursor speakers = fmdb.rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[]{schedule.getString(0)});
                    schedule.close();
                    while (speakers.moveToNext()) {
                        String speakerServerId = speakers.getString(2);
                        // The separator reads "role: name" and comes before each speaker's copy of
                        // the child survey.
                        form.addSeparatorHeading(speakers.getString(1) + ": " + speakers.getString(0));
                        // A recursive call, with the speaker's serverId as otherId. The child
                        // survey does not match rootSurveyServerId, so the title is not changed.
                        setupSurvey(subSurveyServerid, speakerServerId);
                    }
                    speakers.close();
                }
            }
            p.close();
        } else {
            FMApplication.handleSilentException(new UnknownSurveyQuestionType(surveyQuestion.answerType));
        }
    }
    /**
     * Built only to be passed to handleSilentException, and carries the unrecognized answerType in
     * its message.
     */
    public class UnknownSurveyQuestionType extends Exception {
        public UnknownSurveyQuestionType(String answerType) {
            super("Unknown answer type: " + answerType);
        }
    }

    @Override
    public void onCompleteCheck(boolean surveyEdited) {
        handleBackButton(surveyEdited);
    }

    /**
     * One row of surveyQuestionChoices. choiceIndex is the value stored for multiselect answers,
     * while single-select answers store the choice's position in the ordered list.
     */
    public static class SurveyQuestionChoice {
        long rowId;
        int choiceIndex;
        String text;
        long surveyQuestionId;
    }

    /**
     * One question row. surveyServerId and otherId are copied from the owning Survey, and both go
     * into getName and into the lookups of previous answers.
     */
    public static class SurveyQuestion {
        long rowId;
        String question;
        long surveyId;
        String surveyServerId;
        int questionIndex;
        String answerType;
        String instructionsText;
        String otherId;
        public SurveyQuestion() {

        }
        /**
         * Returns the choices sorted by ascending choiceIndex. A choice's list position equals its
         * choiceIndex only when the indices run 0, 1, 2 and so on without gaps.
         */
        public ArrayList<SurveyQuestionChoice> getSurveyQuestionChoices(Context ctx) {
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = new ArrayList<SurveyQuestionChoice>();
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            Cursor c = db.query("surveyQuestionChoices", new String[] { "rowid", "choice", "choiceIndex" }, "surveyQuestionId = ?", new String[]{ Long.toString(rowId) }, null, null, "choiceIndex ASC");
            while(c.moveToNext()) {
                SurveyQuestionChoice choice = new SurveyQuestionChoice();
                choice.rowId = c.getLong(c.getColumnIndex("rowid"));
                choice.text = c.getString(c.getColumnIndex("choice"));
                choice.choiceIndex = c.getInt(c.getColumnIndex("choiceIndex"));
                choice.surveyQuestionId = rowId;
                surveyQuestionChoices.add(choice);
            }
            c.close();
            return surveyQuestionChoices;
        }

        /**
         * For example, answerType "rating", index 3, survey "S9" and otherId "X" give
         * "rating_3_S9_X", and without an otherId the name is "rating_3_S9". splitParams reads
         * these parts back by position after splitting on underscores.
         */
        public String getName() {
            String name = answerType + "_" + questionIndex + "_" + surveyServerId;
            if (otherId != null) {
                name += "_" + otherId;
            }
            return name;
        }

        /**
         * Returns the first matching stored value with brackets and double quotes removed, so a
         * stored ["a"] becomes a. It returns an empty string when there is no row or the value is
         * NULL. With a null otherId, any response for the survey matches, whatever its otherId.
         */
        public String getPreviousTextAnswer(Context ctx) {
            String value = "";
            Cursor c;
            if (otherId != null) {
                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questionIndex)});
            } else {
                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questionIndex)});
            }

            if (c.moveToFirst() && c.isNull(0) == false) {
                value = c.getString(0).trim();
                value = value.replace("[","").replace("]","");
                value = value.replaceAll("\"","");
            }
            c.close();

            return value;
        }

        /**
         * An empty otherId is treated here the same as a null one. The stored comma list is split
         * without trimming, and the result of Arrays.asList is a fixed-size list.
         */
        public List<String> getPreviousMultiSelectAnswer(Context ctx) {
            Cursor c;
            if (otherId != null && otherId.length() > 0) {
                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questionIndex)});
            } else {
                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questionIndex)});
            }

            List<String> previouslySelectedItems;
            if (c.moveToFirst()) {
                String previousValue = c.getString(0);
                previouslySelectedItems = Arrays.asList(previousValue.split(","));
            } else {
                previouslySelectedItems = new ArrayList<String>();
            }
            c.close();

            return previouslySelectedItems;
        }
    }

    /**
     * Mirrors a row of the surveys table. otherId is not read from the database; it is attached
     * here so that it flows into every question.
     */
    public static class Survey {
        public long rowId;
        public String serverId;
        public String name;
        public String intro;
        public String otherId;
        public String parentId;
        boolean live;

        /**
         * Returns null when the id is null or no survey has that serverId, and callers must allow
         * for this.
         */
        public static Survey getSurvey(Context ctx, String surveyServerId, String otherId) {
            Survey surv = null;
            // load the survey with the given server id
            if (surveyServerId != null) {
                SQLiteDatabase db = FMDatabase.getDatabase(ctx);

                Cursor c = db.query("surveys", new String[] { "name", "intro", "rowId", "parentId", "live" } , "serverId = ?", new String[]{ surveyServerId }, null, null, null);

                if (c.moveToFirst()) {
                    surv = new Survey();
                    surv.serverId = surveyServerId;
                    surv.rowId = c.getLong(c.getColumnIndex("rowid"));
                    surv.intro = c.getString(c.getColumnIndex("intro"));
                    surv.name = c.getString(c.getColumnIndex("name"));
                    surv.parentId = c.getString(c.getColumnIndex("parentId"));
                    surv.live = c.getInt(c.getColumnIndex("live")) == 1;
                    surv.otherId = otherId;
                }
                c.close();
            }
            return surv;
        }

        public boolean hasIntro() {
            return intro != null && intro.length() > 0;
        }

        /**
         * Questions come back in ascending questionIndex order. Each one inherits this survey's
         * serverId and otherId, which is how a speaker-specific copy gets its own field names.
         */
        public ArrayList<SurveyQuestion> getQuestions(Context ctx) {
            ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();

            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            Cursor c = db.query("surveyQuestions", new String[] { "question", "answerType", "rowid", "questionIndex", "instructionsText" }, "surveyId = ?", new String[]{ Long.toString(rowId) }, null, null, "questionIndex ASC");
            while(c.moveToNext()) {
                SurveyQuestion question = new SurveyQuestion();
                question.question = c.getString(c.getColumnIndex("question"));
                question.answerType = c.getString(c.getColumnIndex("answerType"));
                question.instructionsText = c.getString(c.getColumnIndex("instructionsText"));
                question.questionIndex = c.getInt(c.getColumnIndex("questionIndex"));
                question.rowId = c.getLong(c.getColumnIndex("rowid"));
                question.surveyId = rowId;
                question.surveyServerId = serverId;
                question.otherId = otherId;
                surveyQuestions.add(question);
            }
            c.close();

            return surveyQuestions;
        }
    }

    /**
     * Looks up the question with the given index in the survey with the given serverId. Both rows
     * must exist, because neither moveToFirst result is checked. The result has no surveyServerId
     * or otherId set and is used only to load its choices by rowId.
     */
    public SurveyQuestion getSurveyQuestion(String surveyServerId, long questionIndex) {
        SurveyQuestion question;
        Cursor c;

        Cursor s = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{surveyServerId});
        s.moveToFirst();
        c = FMDatabase.getDatabase(activity).query("surveyQuestions", new String[] { "question", "answerType", "rowid", "questionIndex", "instructionsText", "surveyid" }, "questionIndex = ? AND surveyId = ?", new String[]{ Long.toString(questionIndex), Long.toString(s.getLong(0)) }, null, null, "questionIndex ASC");
        s.close();

        c.moveToFirst();

        question = new SurveyQuestion();

        question.question = c.getString(c.getColumnIndex("question"));
        question.answerType = c.getString(c.getColumnIndex("answerType"));
        question.instructionsText = c.getString(c.getColumnIndex("instructionsText"));
        question.questionIndex = c.getInt(c.getColumnIndex("questionIndex"));
        question.rowId = c.getLong(c.getColumnIndex("rowid"));

        c.close();

        return question;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        boolean handled = false;

        if(HOST.equals(uri.getHost()) ) {
            save(uri);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu first leaves Save as the only item this fragment shows.
        menu.clear();

        MenuItem saveItem = menu.add(SyncEngine.localizeString(activity, "Save"));
        MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getTitle().equals(SyncEngine.localizeString(activity, "Save"))) {

            if(form != null) {
                form.executeJavascript("$('form').submit()");
            }

            handled = true;
        } else {
            // post to our parent fragment
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isLeadSurvey() {
        // Uses the same test that handleArgs uses to decide whether to load the badgeId.
        return type != null && type.equals("lead");
    }

    private void leadSurveyFinish() {
        // Opens the lead's detail screen with leadId and then closes this activity.
        Intent i = new Intent(activity, LeadDetail.class);
        i.putExtra("id", leadId);
        startActivity(i);
        activity.finish();
    }

    /**
     * Each query key is one field name. Answers are written as they are read, so an exception in a
     * later field leaves the earlier answers stored and skips both the action log and finish(). On
     * success the activity closes directly, even for lead surveys.
     */
    private void save(Uri uri) {
        try {
            JSONObject params = getQueryParams(uri.toString());
            Iterator<String> iter = params.keys();

            ArrayList<String> surveysList = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = params.getString(key);
                // A field name with fewer than three underscore parts throws
                // ArrayIndexOutOfBoundsException in splitParams, and the catch below ends the
                // save.
                JSONObject splitKey = splitParams(key );
                String answerType = splitKey.getString("type");
                String surveyServerId=splitKey.getString("surveyServerId");
                // Collects each survey id only once, so that each survey gets exactly one "Survey
                // Saved" action below.
                if(surveysList.contains(surveyServerId) == false)
                    surveysList.add(surveyServerId);

                // Speaker ratings have their own storage keyed by speaker, so they skip the
                // generic answer path.
                if (answerType.equals(SPEAKERS_ANSWER_TYPE)) {
                    saveSpeakerRatings(splitKey, value);
                    continue;
                }
                // Choice texts are turned into indices before storing. parseSingleSelectResponse
                // returns null when no choice matches, and that null is then stored as the value.
                if (answerType.equals(MULTISELECT_ANSWER_TYPE))
                    value = parseMultiSelectResponses(splitKey, value);
                else if (answerType.equals(SINGLESELECT_ANSWER_TYPE))
                    value = parseSingleSelectResponse(splitKey, value);
                // questionId is the question's questionIndex, not its rowid, and all answer tables
                // here are keyed by it.
                long questionId = Long.parseLong(splitKey.getString("questionIndex"));
                String otherId = null;
                if(splitKey.has("otherId")) {
                    otherId = splitKey.getString("otherId");
                }

                saveResponseAnswer(activity, questionId, value, surveyServerId, otherId);
            }
            /*Write an entry to the Action table*/
            for(String oneSurveyServerId:surveysList)
                UserDatabase.logAction(activity, "Survey Saved", oneSurveyServerId);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Stores one speaker rating. getName puts the survey's otherId before the speaker's id, so in
     * splitKey "speakerServerId" holds the survey's otherId and "otherId" the speaker's id. As in
     * saveResponseAnswer, setSurveyUnsynced runs first so that the survey's response row exists
     * for the lookup below and is marked unsynced with the date; the answer for question and
     * speaker is then updated or inserted. The insert parses value as an integer, so a
     * non-numeric rating throws NumberFormatException, which ends save().
     */
    private void saveSpeakerRatings(JSONObject splitKey, String value) {
        try {
            String surveyServerId = splitKey.getString("surveyServerId");
            String otherId = splitKey.getString("otherId");
            String speakerServerId = splitKey.getString("speakerServerId");
            // A non-numeric index part throws NumberFormatException, which the JSONException catch
            // does not handle, so it reaches save's catch.
            int questionIndex = Integer.parseInt(splitKey.getString("questionIndex"));

            SQLiteDatabase db = UserDatabase.getDatabase(activity);
            setSurveyUnsynced(activity, surveyServerId, speakerServerId);
            Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, speakerServerId}, null, null, null);
            if (prev.moveToFirst()) {
                Cursor sr = db.rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{prev.getString(0), Integer.toString(questionIndex), otherId});
                if (sr.moveToFirst()) {
                    db.execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{value, prev.getString(0), Integer.toString(questionIndex), otherId});
                    sr.close();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("surveyId", prev.getString(0));
                    values.put("questionId", questionIndex);
                    // Only the insert converts the value to an integer. The update above stores
                    // the string as it came.
                    values.put("value", Integer.parseInt(value));
                    values.put("speakerId", otherId);
                    db.insert("survey_response_answers", null, values);
                    sr.close();
                }
            }
            prev.close();
        } catch (JSONException e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
        }
    }


    /**
     * Converts submitted choice texts into a comma list of choiceIndex values. Brackets and double
     * quotes are stripped from it and from the choice texts it is matched against, then "&&" from
     * getQueryParams separates the options. With choices
     * Red=0, Green=1 and Blue=2, "Red&&Blue" becomes "0, 2". The order follows the submitted
     * order, and text matching no choice is dropped. On any exception the stripped text is
     * returned instead.
     */
    private String parseMultiSelectResponses(JSONObject splitKey, String value) {
        String s = value;
        try {
            String start = "[";
            String end = "]";
            value = value.replace(start, "");
            value = value.replace(end,"");

            String escapedQuote = "\"";
            value = value.replaceAll(escapedQuote, "");


            String[] splitValue = value.split("&&");
            // The question is looked up again from the database so that the submitted texts can be
            // matched against its stored choices.
            long questionId = Long.parseLong(splitKey.getString("questionIndex"));
            String surveyServerId = splitKey.getString("surveyServerId");
            SurveyQuestion question = getSurveyQuestion(surveyServerId, questionId);
            ArrayList<SurveyQuestionChoice> choices = question.getSurveyQuestionChoices(activity);
            s = "";

            for(int i=0 ; i<splitValue.length ; i++) {
                for(SurveyQuestionChoice choice:choices) {
                    if(choice.text.replace(start, "").replace(end, "").replaceAll(escapedQuote, "").equals(splitValue[i])) {
                        if (s.length() > 0) {
                            s = s + ", ";
                        }
                        s = s + choice.choiceIndex;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
            s = value;
        }
        return s;
    }

    /**
     * Trims the submitted text and returns the position of the first choice with exactly that
     * text, as a string. With Red, Green and Blue, "Green" gives "1". It returns null when nothing
     * matches or a JSONException occurs.
     */
    private String parseSingleSelectResponse(JSONObject splitKey, String value) {
        String s = value;
        try {
            long questionId = Long.parseLong(splitKey.getString("questionIndex"));
            String surveyServerId = splitKey.getString("surveyServerId");
            SurveyQuestion question = getSurveyQuestion(surveyServerId, questionId);
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = question.getSurveyQuestionChoices(activity);
            s = value.trim();
            for (int i=0; i < surveyQuestionChoices.size(); i++) {
                SurveyQuestionChoice choice = surveyQuestionChoices.get(i);
                if (choice.text.equals(s)) {
                    return Integer.toString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
        }
        return null;
    }

    /**
     * Splits a getName-style name on underscores. "rating_3_S9" gives type, questionIndex and
     * surveyServerId with no otherId, because the missing fourth part throws inside the inner try
     * and is ignored. "speakers_4_S9_X_77" gives speakerServerId "X" and otherId "77".
     */
    private JSONObject splitParams(String name  ) {
        JSONObject split=null;
        try {
            String arr[] = name.split("_");
            split = new JSONObject();
            String ourType = arr[0];
            split.put("type", arr[0]);
            split.put("questionIndex", arr[1]);
            split.put("surveyServerId", arr[2]);

            if(ourType.equals(SPEAKERS_ANSWER_TYPE)) {
                split.put("speakerServerId", arr[3]);
                try {
                    split.put("otherId", arr[4]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    split.put("otherId",arr[3]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
            split = null;
        }
        return split;
    }

    /**
     * Makes sure one survey_responses row exists for the survey, and for the otherId when there is
     * one. The row is marked synced = 0 and dated in Unix seconds, so an existing row is updated
     * and a new one is inserted. Without an otherId, the first row for the survey is reused,
     * whatever its otherId.
     */
    private void setSurveyUnsynced(Context ctx, String surveyServerId, String otherId) {

        SQLiteDatabase db = UserDatabase.getDatabase(ctx);

        //if I am dealing with a survey that if specific to a speaker or session then some minor changes in this logic
        if(otherId != null && otherId.length()>0) {
            Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
            if (prev.moveToNext()) {
                db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
                prev.close();
            } else {
                prev.close();
                db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});
            }
        } else {
            Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
            if (prev.moveToNext()) {
                db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
                prev.close();
            } else {
                prev.close();
                db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[]{surveyServerId, Long.toString(new Date().getTime() / 1000)});
            }
        }
    }

    /**
     * Runs setSurveyUnsynced first, so the response lookup below finds a row and the unchecked
     * moveToFirst is reached with data. The answer is then updated or inserted, keyed by question
     * index and response rowid. value may be null, for example from parseSingleSelectResponse.
     */
    private void saveResponseAnswer(Context ctx, long questionId, String value, String surveyServerId, String otherId) {
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        setSurveyUnsynced(ctx, surveyServerId, otherId);
        Cursor c ;
        if(otherId != null && otherId.length() > 0) {
            c = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
        } else {
            c = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
        }
        c.moveToFirst();
        long responseId = c.getLong(0);
        c.close();

        Cursor prev = db.query("survey_response_answers", new String[]{"rowid"}, "questionId = ? AND surveyId = ?", new String[]{Long.toString(questionId), Long.toString(responseId)}, null, null, null);
        if(prev.moveToNext() ) {
            db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[]{value, Long.toString(prev.getLong(0))});
            prev.close();
        } else {
            prev.close();
            db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[]{Long.toString(responseId), Long.toString(questionId), value});
        }
    }
    /**
     * Asks the page whether the form changed. The result comes back through
     * Android.onCompleteCheck, which calls handleBackButton.
     */
    public void surveyEditedCheck() {
        templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
    }

    /**
     * Changed forms get a confirmation dialog that cannot be dismissed by cancelling. Yes leaves
     * the screen, and No keeps it. Unchanged forms leave at once. Leaving goes to the lead's
     * detail screen for lead surveys and otherwise just finishes the activity.
     */
    private void handleBackButton(boolean surveyEdited) {
        if(surveyEdited) {
            // warn before going back
            new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Cancel Survey?"))
                    .setMessage(SyncEngine.localizeString(activity, "surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
                    .setCancelable(false).setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if(isLeadSurvey()) {
                        leadSurveyFinish();
                    } else {
                        activity.finish();
                    }
                }
            }).setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            if(isLeadSurvey()) {
                leadSurveyFinish();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Only the text between the first and second "?" is parsed. Pairs split on "&" and keys are
     * not decoded. "+" becomes a space before decoding, so an encoded %2B stays a plus sign. A
     * repeated key is joined with "&&": m=Red&m=Blue gives "Red&&Blue", the form
     * parseMultiSelectResponses splits.
     */
    public static JSONObject getQueryParams(String url) throws JSONException {
        JSONObject params = new JSONObject();
        String[] urlParts = url.split("\\?");

        if (urlParts.length > 1) {
            String query = urlParts[1];
            List<String> rawParams = new ArrayList<String>(Arrays.asList(query.split("&")));

            for (String s : rawParams) {
                // The -1 limit keeps an empty value, so "k=" yields "". A pair with no "=" has no
                // index 1, so it throws ArrayIndexOutOfBoundsException.
                final String[] keyValuePair = s.split("=", -1);
                String key = keyValuePair[0];

                String value = Uri.decode(keyValuePair[1].replaceAll("\\+", " "));

                if(params.has(key)) {
                    String oldValue = params.getString(key);
                    value = oldValue +"&&"+ value;
                    params.put(key, value);
                } else {
                    params.put(key, value);
                }
            }
        }

        return params;
    }
}
