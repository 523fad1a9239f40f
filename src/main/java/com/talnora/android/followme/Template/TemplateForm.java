package com.talnora.android.followme.Template;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the form of a template's page: each field is added to the place FORMFIELDS in the order
 * created, under the name given, which is what the submitted URL carries. It is also the page's
 * "Android" bridge, through which the page's script answers JavascriptCallbacks.
 */
public class TemplateForm {
    public interface JavascriptCallbacks {
        void onCompleteCheck(boolean surveyEdited);
    }

    private final Template tpl;
    private final StringBuilder fields = new StringBuilder();
    private WebView webView;
    private JavascriptCallbacks callbacks;

    public TemplateForm(Template tpl) {
        this.tpl = tpl;
    }

    public void setFormMethod(String method) {
        tpl.assign("FORMMETHOD", escape(method));
    }

    public void setFormAction(String action) {
        tpl.assign("FORMACTION", escape(action));
    }

    private void add(String html) {
        fields.append(html).append('\n');
        tpl.assign("FORMFIELDS", fields.toString());
    }

    public void createSurveyHeading(String text) {
        add("<h3>" + escape(text) + "</h3>");
    }

    /** A paragraph of text; intro sets the survey's introduction apart from other texts. */
    public void createSurveyTextBox(String text, boolean intro) {
        add("<p class=\"" + (intro ? "intro" : "text") + "\">" + escape(text) + "</p>");
    }

    public void addSeparatorHeading(String text) {
        add("<h2>" + escape(text) + "</h2>");
    }

    public void createHR() {
        add("<hr>");
    }

    public void createSubmitButton(String label) {
        add("<input type=\"submit\" value=\"" + escape(label) + "\">");
    }

    /** A multi-line text box showing value, with hint as its placeholder; id, when given, is its element id. */
    public void createMultiline(String name, String hint, String value, String id, boolean required) {
        add("<textarea name=\"" + escape(name) + "\" placeholder=\"" + escape(hint) + "\"" + idAttribute(id)
                + (required ? " required" : "") + ">" + escape(value) + "</textarea>");
    }

    /** One tick box per option, sent as the option's text; the options in selected are ticked. */
    public void createMultiSelect(JSONArray options, String name, String caption, String id, String[] selected, boolean required) throws JSONException {
        add(choices("checkbox", strings(options), name, caption, id, Arrays.asList(selected), required));
    }

    /** One choice of the options, sent as the option's text; the option equal to selected is chosen. */
    public void createSingleSelect(JSONArray options, String name, String label, String selected, String id, boolean required) throws JSONException {
        add(choices("radio", strings(options), name, label, id, Arrays.asList(selected), required));
    }

    /** The label and a choice of 1 to 5, with rating chosen (0: none). Nothing is sent when none is chosen. */
    public void createSurveyRating(String name, String label, int rating) {
        add("<p>" + escape(label) + "</p>" + choices("radio", Arrays.asList("1", "2", "3", "4", "5"), name, label, null,
                Arrays.asList(Integer.toString(rating)), false));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static String choices(String type, List<String> options, String name, String label, String id, List<String> chosen, boolean required) {
        StringBuilder html = new StringBuilder("<div class=\"" + type + "\" aria-label=\"" + escape(label) + "\"" + idAttribute(id)
                + (required ? " aria-required=\"true\"" : "") + ">");
        for (String option : options) {
            html.append("<label><input type=\"").append(type).append("\" name=\"").append(escape(name)).append("\" value=\"").append(escape(option))
                    .append(chosen.contains(option) ? "\" checked>" : "\">").append(escape(option)).append("</label>");
        }
        return html.append("</div>").toString();
    }

    private static String idAttribute(String id) {
        return id != null ? " id=\"" + escape(id) + "\"" : "";
    }

    private static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /** The page's script reaches the callbacks through this WebView as "Android". */
    public void setWebview(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, "Android");
    }

    public void setCallbacks(JavascriptCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Called by the page's script; the answer is handed to the UI thread, as it may open a dialog. */
    @JavascriptInterface
    public void onCompleteCheck(final boolean surveyEdited) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCompleteCheck(surveyEdited);
            }
        });
    }

    public void executeJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }
}
