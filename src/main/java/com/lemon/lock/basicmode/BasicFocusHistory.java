/*
 * Keeps the finished focus sessions and lists them. Each session is one line "endTime,minutes" in
 * the "history" value of the screen's prefs file, appended in the order the sessions end.
 * showDialog lists them newest first; BasicFocusCalendar reads the same records and shares the
 * dialog frame built by show.
 */
package com.lemon.lock.basicmode;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lemon.lock.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class BasicFocusHistory {

    public static void record(Context context, long endTime, long minutes) {
        SharedPreferences prefs = context.getSharedPreferences("lemonlock_basic_focus_v1",
                Context.MODE_PRIVATE);
        prefs.edit().putString("history", prefs.getString("history", "") + endTime + ","
                + minutes + "\n").apply();
    }

    // Each entry is {endTime, minutes}, oldest first.
    public static List<long[]> load(Context context) {
        List<long[]> sessions = new ArrayList<long[]>();
        String history = context.getSharedPreferences("lemonlock_basic_focus_v1",
                Context.MODE_PRIVATE).getString("history", "");
        for (String line : history.split("\n")) {
            int comma = line.indexOf(',');
            if (comma > 0) {
                sessions.add(new long[] {Long.parseLong(line.substring(0, comma)),
                        Long.parseLong(line.substring(comma + 1))});
            }
        }
        return sessions;
    }

    public static void showDialog(BasicModeActivity activity) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(activity.createTextView(activity.getString(R.string.lq), 20,
                BasicModeActivity.TEXT_COLOR, true));
        List<long[]> sessions = load(activity);
        if (sessions.isEmpty()) {
            body.addView(activity.createTextView(activity.getString(R.string.lx), 14,
                    BasicModeActivity.MUTED_TEXT_COLOR, false));
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // Walking backwards puts the newest session at the top.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            long[] session = sessions.get(i);
            View row = activity.createTextView(format.format(new Date(session[0])) + "   "
                    + session[1] + activity.getString(R.string.ln), 15,
                    BasicModeActivity.TEXT_COLOR, false);
            row.setPadding(0, activity.dpToPx(10), 0, 0);
            body.addView(row);
        }
        show(activity, body);
    }

    // Adds a close button under the body and shows it as a dialog in the screen's colours.
    static void show(BasicModeActivity activity, LinearLayout body) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View close = activity.createButton(activity.getString(R.string.ly),
                BasicModeActivity.ACCENT_COLOR, Color.WHITE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dpToPx(48));
        closeParams.topMargin = activity.dpToPx(20);
        body.addView(close, closeParams);
        int padding = activity.dpToPx(20);
        body.setPadding(padding, padding, padding, padding);
        body.setBackgroundColor(BasicModeActivity.BG_COLOR);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(body);
        dialog.setContentView(scrollView);
        dialog.show();
    }
}
