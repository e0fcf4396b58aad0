/*
 * Runs a countdown focus timer screen whose whole layout is built in code. The timer state lives
 * in four fields (duration, remaining, endTime, running), which are loaded from SharedPreferences
 * in onCreate and written back by saveState after each change. While a session runs, remaining is
 * recomputed from the wall-clock deadline in endTime, so time keeps passing while the screen is
 * closed. The Chronometer only triggers a refresh about once a second. Buttons choose a preset
 * length, start or pause, reset, or open the calendar and history dialogs. Starting schedules
 * BasicFocusReceiver, and pausing or resetting cancels it.
 */
package com.lemon.lock.basicmode;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lemon.lock.R;

import java.util.Locale;

public final class BasicModeActivity extends Activity {
    public static final int BG_COLOR = Color.rgb(247, 249, 248);
    public static final int TEXT_COLOR = Color.rgb(43, 48, 46);
    public static final int MUTED_TEXT_COLOR = Color.rgb(118, 126, 122);
    public static final int ACCENT_COLOR = Color.rgb(85, 202, 155);
    public static final int PRIMARY_COLOR = Color.rgb(48, 153, 111);

    public SharedPreferences prefs;
    public Chronometer chronometer;
    public TextView statusText;
    public TextView actionButton;
    /**
     * Session length in milliseconds, restored by a reset or by a restart after a session ends.
     */
    public long duration;
    /**
     * Milliseconds left. While running it is derived from endTime and is only current right after
     * updateRemaining.
     */
    public long remaining;
    /**
     * Wall-clock deadline from System.currentTimeMillis, kept at 0 whenever no session is running.
     */
    public long endTime;
    public boolean running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(ACCENT_COLOR);
        getWindow().setNavigationBarColor(BG_COLOR);

        prefs = getSharedPreferences("lemonlock_basic_focus_v1", MODE_PRIVATE);
        // The default of 1500000 ms is 25 minutes, and remaining falls back to it, so a first
        // launch shows 25:00 paused.
        duration = prefs.getLong("duration", 1500000L);
        remaining = prefs.getLong("remaining", duration);
        endTime = prefs.getLong("end_time", 0L);
        running = prefs.getBoolean("running", false);
        // If a stored session passed its deadline while the activity was gone, this ends it before
        // any view reads the state.
        updateRemaining();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(BG_COLOR);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(22), dpToPx(20), dpToPx(28));
        scrollView.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createTextView(getString(R.string.a6), 24, TEXT_COLOR, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView backButton = createButton(getString(R.string.lj), Color.WHITE, PRIMARY_COLOR);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        header.addView(backButton, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(38)));
        root.addView(header);

        TextView hint = createTextView(getString(R.string.lk), 13, MUTED_TEXT_COLOR, false);
        hint.setPadding(0, dpToPx(14), 0, dpToPx(22));
        root.addView(hint);

        LinearLayout countdown = new LinearLayout(this);
        countdown.setOrientation(LinearLayout.VERTICAL);
        countdown.setGravity(Gravity.CENTER);
        countdown.setPadding(dpToPx(18), dpToPx(34), dpToPx(18), dpToPx(34));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(dpToPx(18));
        countdown.setBackground(panel);

        statusText = createTextView("", 14, PRIMARY_COLOR, true);
        statusText.setGravity(Gravity.CENTER);
        countdown.addView(statusText);

        chronometer = new Chronometer(this);
        chronometer.setTextSize(48.0f);
        chronometer.setTextColor(TEXT_COLOR);
        chronometer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chronometer.setGravity(Gravity.CENTER);
        chronometer.setPadding(0, dpToPx(10), 0, dpToPx(6));
        // Each tick recomputes remaining and redraws. Once updateRemaining has just ended the
        // session, running is false, and syncChronometer stops further ticks.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer view) {
                updateRemaining();
                updateDisplay();
                if (!running) {
                    saveState();
                    syncChronometer();
                }
            }
        });
        countdown.addView(chronometer);
        countdown.addView(createTextView(getString(R.string.ll), 13, MUTED_TEXT_COLOR, false));
        root.addView(countdown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView timerTitle = createTextView(getString(R.string.lm), 16, TEXT_COLOR, true);
        timerTitle.setPadding(0, dpToPx(24), 0, dpToPx(10));
        root.addView(timerTitle);

        LinearLayout presets = new LinearLayout(this);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        presets.setGravity(Gravity.CENTER_VERTICAL);
        // Preset lengths in minutes, shown as equal-width buttons in one row.
        int[] durations = new int[] {25, 45, 60};
        for (int i = 0; i < durations.length; i++) {
            final int minutes = durations[i];
            TextView button = createButton(minutes + getString(R.string.ln),
                    Color.WHITE, TEXT_COLOR);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The long literal keeps the product in long, so 45 becomes 2700000 ms.
                    // Picking a preset also stops any running session, because startNow is false.
                    setDuration(minutes * 60000L, false);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dpToPx(48), 1);
            // Only the second and later buttons get a left margin, so the gaps fall between
            // buttons.
            if (i > 0) {
                params.leftMargin = dpToPx(8);
            }
            presets.addView(button, params);
        }
        root.addView(presets);

        actionButton = createButton("", ACCENT_COLOR, Color.WHITE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFocus();
            }
        });
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52));
        startParams.topMargin = dpToPx(24);
        root.addView(actionButton, startParams);

        TextView resetButton = createButton(getString(R.string.lo), Color.WHITE, TEXT_COLOR);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFocus();
            }
        });
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        resetParams.topMargin = dpToPx(10);
        root.addView(resetButton, resetParams);

        TextView statsButton = createButton(getString(R.string.lp), PRIMARY_COLOR, Color.WHITE);
        statsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar();
            }
        });
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        statsParams.topMargin = dpToPx(28);
        root.addView(statsButton, statsParams);

        TextView historyButton = createButton(getString(R.string.lq), Color.WHITE, TEXT_COLOR);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
            }
        });
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        historyParams.topMargin = dpToPx(10);
        root.addView(historyButton, historyParams);

        setContentView(scrollView);
        // Fills in the status text and action label, which were created empty, and the time text.
        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Time may have passed while paused, so remaining is refreshed before drawing and before
        // ticking restarts.
        updateRemaining();
        updateDisplay();
        syncChronometer();
    }

    @Override
    public void onPause() {
        // Saves a freshly computed remaining. endTime stays stored, so a running session keeps
        // counting down by wall clock after the chronometer stops.
        updateRemaining();
        saveState();
        chronometer.stop();
        super.onPause();
    }

    private void toggleFocus() {
        // Recomputing first means a session that has already hit zero is treated as finished, not
        // paused.
        updateRemaining();
        if (running) {
            // Pause: keep the remaining time and clear the end time
            running = false;
            endTime = 0L;
            saveState();
            BasicFocusReceiver.cancel(this);
            syncChronometer();
            updateDisplay();
            return;
        }
        if (remaining <= 0L) {
            // Refills remaining from duration and saves a stopped state. For example, with a
            // duration of 1500000 ms and remaining at 0, the start below sets endTime to now plus
            // 1500000.
            setDuration(duration, false);
        }
        running = true;
        // The deadline is absolute wall-clock time, so later reads subtract the current time
        // instead of counting ticks.
        endTime = System.currentTimeMillis() + remaining;
        saveState();
        BasicFocusReceiver.schedule(this);
        syncChronometer();
        updateDisplay();
    }

    /**
     * Replaces the session length and restarts the countdown from the full value, either running
     * at once or stopped.
     */
    private void setDuration(long millis, boolean startNow) {
        updateRemaining();
        duration = millis;
        remaining = duration;
        running = startNow;
        // An endTime of 0 goes with running being false, matching the pause and reset paths.
        endTime = startNow ? System.currentTimeMillis() + remaining : 0L;
        saveState();
        if (startNow) {
            BasicFocusReceiver.schedule(this);
        } else {
            BasicFocusReceiver.cancel(this);
        }
        syncChronometer();
        updateDisplay();
    }

    private void resetFocus() {
        running = false;
        // No updateRemaining is needed here, since every timer field is overwritten and duration
        // is kept.
        remaining = duration;
        endTime = 0L;
        saveState();
        BasicFocusReceiver.cancel(this);
        syncChronometer();
        updateDisplay();
    }

    private void showCalendar() {
        BasicFocusCalendar.showDialog(this);
    }

    private void showHistory() {
        BasicFocusHistory.showDialog(this);
    }

    // Recomputes the remaining time of a running session and stops it once it reaches zero
    public final void updateRemaining() {
        if (!running) {
            return;
        }
        // The value is clamped so a deadline already in the past gives 0 rather than a negative
        // value. For example, an endTime 90500 ms ahead gives 90500.
        remaining = Math.max(0L, endTime - System.currentTimeMillis());
        if (remaining == 0L) {
            running = false;
            endTime = 0L;
            saveState();
        }
    }

    public final void updateDisplay() {
        if (chronometer == null) {
            return;
        }
        // Round up to whole seconds so the display only shows 00:00 when time is really over
        long seconds = (remaining + 999L) / 1000L;
        chronometer.setText(String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L));
        // A finished session takes priority, and otherwise the label depends on running.
        statusText.setText(getString(remaining == 0L
                ? R.string.lr : running ? R.string.ls : R.string.lt));
        // A running session gets one label, and a stopped one gets different labels for finished
        // and paused.
        actionButton.setText(getString(running
                ? R.string.lu : remaining == 0L ? R.string.lv : R.string.lw));
    }

    // The chronometer only drives the tick callbacks; its text is set by updateDisplay
    public final void syncChronometer() {
        // The stop is unconditional, so a paused or finished session stops ticking. A running one
        // is restarted from now.
        chronometer.stop();
        if (running) {
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }
    }

    public final void saveState() {
        // All four fields go into one edit, so stored values stay consistent with each other.
        // apply commits in memory at once and writes to disk in the background.
        prefs.edit()
                .putLong("duration", duration)
                .putLong("remaining", remaining)
                .putLong("end_time", endTime)
                .putBoolean("running", running)
                .apply();
    }

    /**
     * The button is a TextView with a rounded 10dp background. It is made clickable and focusable
     * so it acts like a button.
     */
    public final TextView createButton(String label, int backgroundColor, int textColor) {
        TextView button = createTextView(label, 14, textColor, true);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dpToPx(10));
        button.setBackground(background);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Sizes are in sp, because TextView.setTextSize with one argument uses scaled pixels.
     */
    public final TextView createTextView(String text, int size, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, at density 2.75,
        // 20dp gives 55.0, then 55.5, then 55.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
