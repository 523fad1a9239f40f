package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A lead's screen, opened with the lead's row id in the extra "id". It shows the lead's badgeId.
 */
public class LeadDetail extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView badge = new TextView(this);
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT badgeId FROM leads WHERE rowid = ?", new String[]{Long.toString(getIntent().getLongExtra("id", 0))});
        if (c.moveToFirst()) {
            badge.setText(c.getString(0));
        }
        c.close();
        setContentView(badge);
    }
}
