package com.talnora.android.followme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * A screen that shows a page built from a template in a WebView. URL loads from the page go to
 * shouldOverrideUrlLoading. A timed action, when set, is logged each time the screen is left.
 */
public abstract class FMTemplateFragment extends Fragment {
    protected Activity activity;
    protected ActionBar actionBar;
    protected WebView webView;
    private String timedAction;
    private String timedId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        actionBar = activity.getActionBar();
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
            }
        });
        return webView;
    }

    /** Returns true when the fragment takes the URL itself; false lets the page load it. */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Loads assets/templates/NAME.html. The page is loaded without a base URL, so it can't fetch
     * scripts itself: with withScripts, jQuery and the template script are put into the page.
     */
    protected Template getTemplate(Context ctx, String name, boolean withScripts) {
        Template tpl = new Template(readAsset(ctx, "templates/" + name + ".html"));
        if (withScripts) {
            tpl.assign("SCRIPTS", "<script>" + readAsset(ctx, "js/jquery.min.js") + "</script>\n<script>" + readAsset(ctx, "js/template.js") + "</script>");
        }
        return tpl;
    }

    private static String readAsset(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            throw new IllegalStateException("Missing asset " + path, e);
        }
    }

    protected String finishParsingTemplate(Template tpl) {
        return tpl.render();
    }

    protected void setTimedAction(String action) {
        timedAction = action;
    }

    protected void setTimedId(String id) {
        timedId = id;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timedAction != null) {
            UserDatabase.logAction(activity, timedAction, timedId);
        }
    }
}
