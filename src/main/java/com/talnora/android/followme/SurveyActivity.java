package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SurveyFragment. The Intent's extras become the fragment's arguments: "surveys" (survey
 * server ids, the first the root), "otherId", and "type" = "lead" with "leadId".
 */
public class SurveyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SurveyFragment fragment = new SurveyFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, SurveyFragment.TAG).commit();
        }
    }

    /** The fragment asks its page whether the form changed before the screen is left. */
    @Override
    public void onBackPressed() {
        ((SurveyFragment) getFragmentManager().findFragmentByTag(SurveyFragment.TAG)).surveyEditedCheck();
    }
}
