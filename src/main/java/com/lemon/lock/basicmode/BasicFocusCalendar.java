/*
 * Shows the current month as a 7-column grid, one cell a day, starting on the weekday of the 1st.
 * Days on which recorded sessions ended show the minutes focused and are marked in ACCENT_COLOR.
 */
package com.lemon.lock.basicmode;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.lock.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class BasicFocusCalendar {

    /**
     * Sums this month's focused minutes per day from BasicFocusHistory, then builds a title, the
     * month heading, a weekday header row and the day rows, and passes the body to
     * BasicFocusHistory.show, which adds the close button and shows the dialog.
     */
    public static void showDialog(BasicModeActivity activity) {
        Calendar month = Calendar.getInstance();
        int year = month.get(Calendar.YEAR);
        int monthIndex = month.get(Calendar.MONTH);
        // Minutes per day of this month, indexed by day of month.
        long[] minutes = new long[month.getActualMaximum(Calendar.DAY_OF_MONTH) + 1];
        Calendar day = Calendar.getInstance();
        // A session counts on the day it ended; the year check keeps the same month of another
        // year out.
        for (long[] session : BasicFocusHistory.load(activity)) {
            day.setTimeInMillis(session[0]);
            if (day.get(Calendar.YEAR) == year && day.get(Calendar.MONTH) == monthIndex) {
                // Sessions on one day add up, so records of 25 and 45 minutes on the 5th leave
                // minutes[5] at 70.
                minutes[day.get(Calendar.DAY_OF_MONTH)] += session[1];
            }
        }

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(activity.createTextView(activity.getString(R.string.lp), 20,
                BasicModeActivity.TEXT_COLOR, true));
        TextView heading = activity.createTextView(new SimpleDateFormat("MMMM yyyy",
                Locale.getDefault()).format(month.getTime()), 16, BasicModeActivity.PRIMARY_COLOR, true);
        heading.setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(8));
        body.addView(heading);

        int firstDay = month.getFirstDayOfWeek();
        // The array is indexed by Calendar's weekday constants, Sunday at 1 to Saturday at 7,
        // which is why the index below is shifted by one.
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout row = newRow(activity, body);
        for (int i = 0; i < 7; i++) {
            // Rotates the header to start at the locale's first weekday; with Monday (2) first, i
            // = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            addCell(activity, row, weekdays[(firstDay - 1 + i) % 7 + 1], BasicModeActivity.MUTED_TEXT_COLOR);
        }
        // Moving to the 1st only after the heading is formatted and the day count taken; both
        // still hold for the same month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before the 1st, so each day falls in its weekday's column.
        int blanks = (month.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        // Rounds blanks plus days up to whole weeks; 3 blanks and 31 days give (3 + 31 + 6) / 7 *
        // 7 = 35 cells, five rows.
        int cells = (blanks + minutes.length - 1 + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = newRow(activity, body);
            }
            int dayOfMonth = i - blanks + 1;
            // Cells before the 1st and after the last day stay empty but still take a column.
            if (dayOfMonth < 1 || dayOfMonth >= minutes.length) {
                addCell(activity, row, "", BasicModeActivity.TEXT_COLOR);
            } else if (minutes[dayOfMonth] == 0L) {
                addCell(activity, row, String.valueOf(dayOfMonth), BasicModeActivity.TEXT_COLOR);
            } else {
                // The day number and its minutes go on two lines in white over a rounded accent
                // background.
                TextView cell = addCell(activity, row, dayOfMonth + "\n" + minutes[dayOfMonth]
                        + activity.getString(R.string.ln), Color.WHITE);
                GradientDrawable mark = new GradientDrawable();
                mark.setColor(BasicModeActivity.ACCENT_COLOR);
                mark.setCornerRadius(activity.dpToPx(6));
                cell.setBackground(mark);
            }
        }
        BasicFocusHistory.show(activity, body);
    }

    /**
     * Each call appends a new horizontal row under the previous ones, so rows stack in call order.
     */
    private static LinearLayout newRow(BasicModeActivity activity, LinearLayout body) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(row);
        return row;
    }

    private static TextView addCell(BasicModeActivity activity, LinearLayout row, String text,
            int color) {
        TextView cell = activity.createTextView(text, 12, color, false);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, activity.dpToPx(6), 0, activity.dpToPx(6));
        // Zero width with weight 1 makes the seven cells of a row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(1, 1, 1, 1);
        row.addView(cell, params);
        return cell;
    }
}
