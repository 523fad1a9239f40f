/*
 * Drives SurveyActivity under Robolectric with rows written straight into the content database,
 * then checks what the screen produces: the page it loads into its WebView, the rows a submit
 * writes to the user database, the action-bar title, the options menu and the back dialog. Each
 * test opens the screen with an Intent from intent() and reads the page through page(). It plays
 * the page's part by calling the WebViewClient with a submit URL, or the "Android" bridge with the
 * form's changed flag. addSurveys runs before each test, so survey S1 is always present;
 * addSession adds the session data only where a test asks for it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.Template.TemplateForm;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The jobs of the survey screen, each from SurveyActivity opened with an Intent. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    /**
     * The app's scheme (its package name, per SyncEngine.urlscheme) with the submitTemplate host;
     * submit() appends a query, and the form's action is this without the "?".
     */
    private static final String SUBMIT = "com.talnora.android.followme://submitTemplate?";
    /**
     * Replaced by each open() or build, so the helpers always act on the newest screen.
     */
    private ActivityController<SurveyActivity> controller;

    /** Survey S1: an intro and one question of each plain type, red/green/blue numbered from 1. */
    @Before
    public void addSurveys() {
        // content() returns last_insert_rowid, so s1 is the survey's rowid, which
        // surveyQuestions.surveyId refers to; questions go in out of questionIndex order (2, 0, 1,
        // …) so opensASurvey can check the page sorts them.
        long s1 = content("INSERT INTO surveys (serverId, name, intro, live) VALUES ('S1', 'Feedback', 'Tell us', 1)");
        question(s1, 2, "singleselect", "Again?", "Yes", "No");
        question(s1, 0, "text", "Comments <b>");
        long colours = question(s1, 1, "multiselect", "Colours");
        // choiceIndex 1 to 3, so a submit of Red and Blue is stored as "1, 3".
        for (String[] c : new String[][]{{"Red", "1"}, {"Green", "2"}, {"Blue", "3"}})
            content("INSERT INTO surveyQuestionChoices VALUES (?, ?, ?)", colours, c[0], c[1]);
        question(s1, 3, "rating", "Overall");
        // An unknown answer type, which opensASurvey expects left off the page and logged.
        question(s1, 4, "bogus", "Unknown");
        // The instructions text is set after the insert, through the rowid that question()
        // returns.
        content("UPDATE surveyQuestions SET instructionsText = 'Read this' WHERE rowid = ?", question(s1, 5, "instructions", "Note"));
    }

    @Test
    public void opensASurvey() {
        String page = open(null, "S1");
        assertEquals("Feedback", controller.get().getActionBar().getTitle());
        // Besides order this checks escaping: "Comments <b>" appears as &lt;b&gt;. With no otherId
        // each field is named type_questionIndex_serverId, e.g. text_0_S1.
        assertOrder(page, "<form method=\"get\" action=\"" + SUBMIT.replace("?", "") + "\" novalidate>", "Tell us",
                "<h3>Comments &lt;b&gt;</h3>", "<textarea name=\"text_0_S1\"",
                "<h3>Colours</h3>", "type=\"checkbox\" name=\"multiselect_1_S1\" value=\"Red\">", "value=\"Blue\">",
                "<h3>Again?</h3>", "type=\"radio\" name=\"singleselect_2_S1\" value=\"Yes\">",
                "<p>Overall</p>", "name=\"rating_3_S1\" value=\"5\">", "<h3>Note</h3>", "Read this", "<hr>", "type=\"submit\" value=\"SUBMIT\"");
        assertFalse(page.contains("Unknown"));
        // The page carries jQuery and template.js inline, since it is loaded without a base URL.
        assertTrue(page.contains("jQuery") && page.contains("formHasChanged"));
        // The first log under FMApplication's tag holds the exception naming the bogus type.
        assertTrue(ShadowLog.getLogsForTag(FMApplication.TAG).get(0).throwable.getMessage().contains("bogus"));
    }

    @Test
    public void showsSeveralSurveysInOneForm() {
        // An empty name makes the title fall back to "Survey (1 of 2)", where 2 is the count of
        // survey ids in the Intent.
        long s2 = content("INSERT INTO surveys (serverId, name) VALUES ('S2', '')");
        question(s2, 0, "text", "Second");
        // S2, listed first, is the root, so its questions come before S1's.
        assertOrder(open(null, "S2", "S1"), "Second", "Comments", "<hr>");
        assertEquals("Survey (1 of 2)", controller.get().getActionBar().getTitle());
    }

    @Test
    public void showsSessionSurveys() {
        addSession();
        // otherId SCH is the schedule's serverId. speakers gives one field per speaker, sorted by
        // sort_text (Ann before Bob, though Bob was added first); extendedspeakers gives a "Role:
        // name" heading per speaker, followed by child survey SC's fields named with the speaker's
        // id.
        String page = open("SCH", "SS");
        assertOrder(page, "<h3>About</h3>", "All about it", "<h3>Speakers</h3>", "<p>Ann</p>", "name=\"speakers_1_SS_SCH_SP1\"",
                "<p>Bob</p>", "name=\"speakers_1_SS_SCH_SP2\"", "<h2>Host: Ann</h2>", "name=\"rating_0_SC_SP1\"", "<h2>Panelist: Bob</h2>", "name=\"rating_0_SC_SP2\"");
        // With no otherId, or one matching no schedule, the session questions add no h2 or h3
        // headings; (?s) lets . cross lines.
        for (String otherId : new String[]{null, "NONE"})
            assertFalse(open(otherId, "SS").matches("(?s).*<h[23]>.*"));
    }

    @Test
    public void leadSurveySavesUnderTheBadgeAndReturnsToTheLead() {
        long lead = user("INSERT INTO leads VALUES ('B77')");
        Intent intent = intent(null, "S1").putExtra("type", "lead").putExtra("leadId", lead);
        controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        // For a lead survey the badgeId is appended to each field name, and the response's otherId
        // is that badge.
        assertTrue(page().contains("name=\"text_0_S1_B77\""));
        submit("text_0_S1_B77=Hi");
        assertEquals("B77", one("SELECT otherId FROM survey_responses"));

        controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        // An unchanged form goes back to LeadDetail for the same lead rowid.
        back(false);
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LeadDetail.class.getName(), detail.getComponent().getClassName());
        LeadDetail shown = Robolectric.buildActivity(LeadDetail.class, detail).setup().get();
        assertEquals("B77", ((TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void showsEarlierAnswers() {
        addSession();
        // Brackets in a choice test that submitted values are URL-decoded (%5B, %5D) and matched
        // back to the choice text.
        content("UPDATE surveyQuestionChoices SET choice = 'Blue [dark]' WHERE choice = 'Blue'");
        open(null, "S1");
        submit("text_0_S1=Good+fun&multiselect_1_S1=Red&multiselect_1_S1=Blue+%5Bdark%5D&singleselect_2_S1=No&rating_3_S1=4");
        // questionId 3 is the rating; a stored 3.6 is expected to show as choice 4.
        user("UPDATE survey_response_answers SET value = '3.6' WHERE questionId = 3");
        String page = open(null, "S1");
        assertOrder(page, ">Good fun</textarea>", "value=\"Red\" checked>", "value=\"Green\">", "value=\"Blue [dark]\" checked>",
                "value=\"No\" checked>", "name=\"rating_3_S1\" value=\"4\" checked>");

        open("SCH", "SS");
        submit("speakers_1_SS_SCH_SP1=2&speakers_1_SS_SCH_SP2=3");
        open("SCH", "SS");
        submit("speakers_1_SS_SCH_SP1=5");
        assertTrue(open("SCH", "SS").contains("name=\"speakers_1_SS_SCH_SP1\" value=\"5\" checked>"));
        // Two submits for SS under SCH leave one response row, and the latest answer (SP1 = 5) is
        // shown.
        assertEquals("1", one("SELECT count(*) FROM survey_responses WHERE surveyServerId = 'SS' AND otherId = 'SCH'"));
    }

    @Test
    public void submitSavesEachAnswerAndCloses() {
        addSession();
        open("SCH", "S1", "SS");
        WebView webView = webView();
        // Any URL but the submit URL returns false, so the WebView loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/?text_0_S1_SCH=x"));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
        submit("text_0_S1_SCH=Hello+there&multiselect_1_S1_SCH=Red&multiselect_1_S1_SCH=Blue&singleselect_2_S1_SCH=No&rating_3_S1_SCH=4"
                + "&speakers_1_SS_SCH_SP1=5&speakers_1_SS_SCH_SP2=3");
        // Ordered by questionId, answers read text, multiselect as choiceIndex list "1, 3",
        // singleselect "No" as its choiceIndex 1, then rating 4; questionId here follows
        // questionIndex.
        assertEquals("Hello there|1, 3|1|4", one("SELECT group_concat(value, '|') FROM (SELECT value FROM survey_response_answers WHERE speakerId IS NULL ORDER BY questionId)"));
        // Speaker ratings carry speakerId and point at their response through surveyId, the
        // response's rowid.
        assertEquals("SP1=5 SP2=3", one("SELECT group_concat(speakerId || '=' || value, ' ') FROM survey_response_answers a"
                + " JOIN survey_responses r ON r.rowid = a.surveyId WHERE r.otherId = 'SCH'"));
        // One response per survey, unsynced (0) with a positive date.
        assertEquals("S1 0 1|SS 0 1", one("SELECT group_concat(surveyServerId || ' ' || synced || ' ' || (date > 0), '|') FROM survey_responses"));
        // Each saved survey logs 'Survey Saved' with its serverId.
        assertEquals("S1|SS", one("SELECT group_concat(id, '|') FROM actions WHERE action = 'Survey Saved'"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void brokenSubmissionLeavesTheScreenOpen() {
        open(null, "S1");
        // "broken" is not a known field: the text answer is still stored, but nothing is logged
        // and the screen stays open.
        submit("text_0_S1=kept&broken=1");
        assertEquals("kept", one("SELECT value FROM survey_response_answers"));
        assertEquals("0", one("SELECT count(*) FROM actions WHERE action = 'Survey Saved'"));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void saveMenuItemSubmitsThePage() {
        open(null, "S1");
        RoboMenu menu = menu();
        assertEquals(1, menu.size());
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        // The single Save item runs the form's submit in the page.
        assertEquals("$('form').submit()", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksBeforeLeavingAChangedSurvey() {
        open(null, "S1");
        back(true);
        // Back asks the page through this script; back() then answers as the page would, through
        // the bridge.
        assertEquals("Android.onCompleteCheck( Template.formHasChanged() );", shadowOf(webView()).getLastEvaluatedJavascript());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Survey?", shadowOf(dialog).getTitle());
        // The negative button keeps the screen; the positive one finishes it, starting nothing, as
        // this is no lead survey.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(controller.get().isFinishing());
        back(true);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        open(null, "S1");
        // An unchanged form finishes at once, with no dialog.
        back(false);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void logsTheScreenViewWhenLeft() {
        open(null, "S1");
        // Nothing is logged on opening; pause writes the timed action "Survey" with id S1.
        assertEquals("0", one("SELECT count(*) FROM actions"));
        controller.pause();
        assertEquals("Survey S1", one("SELECT action || ' ' || id FROM actions"));
    }

    @Test
    public void showsTheEventsTexts() {
        for (String[] text : new String[][]{{"Survey", "Umfrage"}, {"of", "von"}, {"SUBMIT", "Senden"}, {"Save", "Sichern"}, {"Cancel Survey?", "Abbrechen?"}})
            content("INSERT INTO localizedStrings VALUES (?, ?)", text[0], text[1]);
        // With no survey name the title is built from the "Survey" and "of" texts.
        content("UPDATE surveys SET name = NULL");
        assertTrue(open(null, "S1").contains("type=\"submit\" value=\"Senden\""));
        assertEquals("Umfrage (1 von 1)", controller.get().getActionBar().getTitle());
        RoboMenu menu = menu();
        assertEquals("Sichern", menu.getItem(0).getTitle());
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        assertEquals("$('form').submit()", shadowOf(webView()).getLastEvaluatedJavascript());
        back(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abbrechen?", shadowOf(dialog).getTitle());
        // No text is stored for the message here, so its default English text shows; the negative
        // button reads "No".
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Are you sure you wish to cancel?"));
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void getQueryParamsJoinsRepeatedKeysAndDecodes() throws Exception {
        // Repeated keys are joined with "&&"; + decodes to a space, %2B to +, and an empty value
        // stays "".
        assertEquals("{\"a\":\"x y&&1+2\",\"b\":\"\"}", SurveyFragment.getQueryParams("s://h?a=x+y&a=1%2B2&b=").toString());
        assertEquals("{}", SurveyFragment.getQueryParams("s://h").toString());
    }

    /** Schedule SCH of a session, with Ann (host) and Bob; survey SS rates them, child survey SC per speaker. */
    private void addSession() {
        // The rowid links schedules.sessionId; the schedule's rowid links scheduleSpeakers.
        long session = content("INSERT INTO sessions VALUES ('All about it')");
        long schedule = content("INSERT INTO schedules VALUES ('SCH', ?)", session);
        // Bob goes in before Ann, so the page's order comes from sort_text.
        content("INSERT INTO scheduleSpeakers VALUES (?, ?, 'Panelist')", schedule, content("INSERT INTO speakers VALUES ('Bob', 'SP2', 'bob')"));
        content("INSERT INTO scheduleSpeakers VALUES (?, ?, 'Host')", schedule, content("INSERT INTO speakers VALUES ('Ann', 'SP1', 'ann')"));
        long ss = content("INSERT INTO surveys (serverId, name) VALUES ('SS', 'Session')");
        question(ss, 0, "session_description", "About");
        question(ss, 1, "speakers", "Speakers");
        question(ss, 2, "extendedspeakers", "Each speaker");
        // parentId SS makes SC the survey asked per speaker by extendedspeakers.
        question(content("INSERT INTO surveys (serverId, parentId) VALUES ('SC', 'SS')"), 0, "rating", "Voice");
    }

    /**
     * Returns the question's rowid; choices get choiceIndex from 0.
     */
    private static long question(long survey, int index, String type, String text, String... choices) {
        long q = content("INSERT INTO surveyQuestions (surveyId, question, answerType, questionIndex) VALUES (?, ?, ?, ?)", survey, text, type, index);
        for (int i = 0; i < choices.length; i++)
            content("INSERT INTO surveyQuestionChoices VALUES (?, ?, ?)", q, choices[i], i);
        return q;
    }

    private static long content(String sql, Object... args) {
        return exec(FMDatabase.getDatabase(RuntimeEnvironment.getApplication()), sql, args);
    }

    private static long user(String sql, Object... args) {
        return exec(UserDatabase.getDatabase(RuntimeEnvironment.getApplication()), sql, args);
    }

    private static long exec(SQLiteDatabase db, String sql, Object[] args) {
        db.execSQL(sql, args);
        // Read on the same connection; after an UPDATE it gives the last insert's rowid, which
        // callers ignore.
        return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
    }

    private static String one(String sql) {
        // First column of the first row, from the user database.
        return DatabaseUtils.stringForQuery(UserDatabase.getDatabase(RuntimeEnvironment.getApplication()), sql, null);
    }

    private static Intent intent(String otherId, String... surveys) {
        // otherId is put even when null, giving the null case of each test.
        return new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putStringArrayListExtra("surveys", new ArrayList<String>(Arrays.asList(surveys))).putExtra("otherId", otherId);
    }

    private String open(String otherId, String... surveys) {
        controller = Robolectric.buildActivity(SurveyActivity.class, intent(otherId, surveys)).setup();
        return page();
    }

    private WebView webView() {
        // The fragment's view is the WebView from onCreateView.
        return (WebView) controller.get().getFragmentManager().findFragmentByTag(SurveyFragment.TAG).getView();
    }

    private String page() {
        // The data of the last loadDataWithBaseURL, i.e. the rendered template.
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    private void submit(String query) {
        // The fragment must take the submit URL itself, returning true.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), SUBMIT + query));
    }

    /** Back, and the page's answer to whether the form changed. */
    private void back(boolean changed) {
        controller.get().onBackPressed();
        ((TemplateForm) shadowOf(webView()).getJavascriptInterface("Android")).onCompleteCheck(changed);
        // The bridge posts its answer to the main looper; idling runs it so the dialog or finish
        // happens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        controller.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void assertOrder(String page, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Searching from the end of the last match makes each part follow the one before.
            int found = page.indexOf(part, at);
            assertTrue("missing in order: " + part, found >= 0);
            at = found + part.length();
        }
    }
}
