/*
 * Robolectric tests that start BasicModeActivity from its launcher intent and drive it by tapping
 * the views that show a given label. They check the chronometer, status and action button texts,
 * the alarms held by the shadow AlarmManager, the records in BasicFocusHistory and the texts of
 * the latest dialog. Time passes by moving the activity's endTime back and idling the main looper,
 * so no test waits in real time. The activity and the tests share the "lemonlock_basic_focus_v1"
 * prefs file through the same application context.
 */
package com.lemon.lock.basicmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasicModeActivityTest {

    /**
     * This is the application the activity runs in, so prefs and history written here are the ones
     * the screen reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Starts the screen the way the launcher does, from the manifest's launcher entry.
    private BasicModeActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.lemon.lock");
        assertEquals(BasicModeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BasicModeActivity> controller =
                Robolectric.buildActivity(BasicModeActivity.class, intent);
        // setup() takes the activity through create, start and resume before the tests tap
        // anything.
        BasicModeActivity activity = controller.setup().get();
        // Robolectric leaves the window invisible, and a Chronometer only ticks in a visible one.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return activity;
    }

    // Moves the running session's wall-clock deadline, as if that much time had passed, and lets
    // the chronometer tick.
    private static void pass(BasicModeActivity activity, long millis) {
        // A shorter deadline means less remaining time; for a 25-minute session, passing 60000 ms
        // makes the next tick show 24:00.
        activity.endTime -= millis;
        // One second of looper time runs the chronometer's pending tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Collects depth first, a parent before its children, so find returns the first match in
     * view-tree order.
     */
    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<TextView>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        for (TextView textView : textViews(view)) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    /**
     * Returns null when no view shows exactly this text.
     */
    private static TextView find(View view, String text) {
        for (TextView textView : textViews(view)) {
            if (textView.getText().toString().equals(text)) {
                return textView;
            }
        }
        return null;
    }

    private static void tap(BasicModeActivity activity, String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
        // Idling runs work the click posted, so assertions see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertScreen(BasicModeActivity activity, String time, String status,
            String action) {
        assertEquals(time, activity.chronometer.getText().toString());
        assertEquals(status, activity.statusText.getText().toString());
        assertEquals(action, activity.actionButton.getText().toString());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Null when no alarm is scheduled, which the tests use to check that an alarm was
        // cancelled.
        return shadowOf(alarmManager).getNextScheduledAlarm();
    }

    private static List<String> dialogTexts() {
        // Both the history and the calendar dialogs come from BasicFocusHistory.show, so the
        // latest dialog is the one just opened.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void launchShowsEveryLabelAndAFirstSessionOf25Minutes() {
        BasicModeActivity activity = launch();
        List<String> texts = texts(activity.getWindow().getDecorView());
        System.out.println("BasicModeActivity shows: " + texts);
        // Two labels come from string resources, so they are read with getString instead of being
        // written as literals.
        for (String label : new String[] {"Basic focus", "Back", activity.getString(
                com.lemon.lock.R.string.lk), "paused", "25:00", activity.getString(
                com.lemon.lock.R.string.ll), "Session length", "25 min", "45 min", "60 min",
                "Start", "Reset", "Focus calendar", "Focus history"}) {
            assertTrue(label, texts.contains(label));
        }
    }

    @Test
    public void launchRestoresAStoredSessionAndEndsOneWhoseDeadlinePassed() {
        // A 45-minute length with 10 minutes left and no running flag should come back paused at
        // 10:00.
        context.getSharedPreferences("lemonlock_basic_focus_v1", Context.MODE_PRIVATE).edit()
                .putLong("duration", 2700000L).putLong("remaining", 600000L).commit();
        assertScreen(launch(), "10:00", "paused", "Start");

        // Adding a running flag with a deadline one second ago makes the next launch treat the
        // session as run out.
        context.getSharedPreferences("lemonlock_basic_focus_v1", Context.MODE_PRIVATE).edit()
                .putBoolean("running", true)
                .putLong("end_time", System.currentTimeMillis() - 1000L).commit();
        assertScreen(launch(), "00:00", "finished", "Start again");
    }

    @Test
    public void presetStopsTheSessionCancelsTheAlarmAndSurvivesARestart() {
        BasicModeActivity activity = launch();
        tap(activity, "Start");
        // Choosing a length while running stops the session, and the relaunch shows that the
        // choice was stored.
        tap(activity, "45 min");
        assertScreen(activity, "45:00", "paused", "Start");
        assertNull(alarm());
        assertScreen(launch(), "45:00", "paused", "Start");
    }

    @Test
    public void startSetsTheAlarmAtTheDeadlineCountsDownAndPauseKeepsTheTime() {
        BasicModeActivity activity = launch();
        tap(activity, "Start");
        assertScreen(activity, "25:00", "running", "Pause");
        // Exactly one alarm, set at the deadline the activity stored.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(activity.prefs.getLong("end_time", 0L), alarm().triggerAtTime);

        pass(activity, 60000L);
        assertScreen(activity, "24:00", "running", "Pause");
        tap(activity, "Pause");
        assertScreen(activity, "24:00", "paused", "Start");
        assertNull(alarm());
    }

    @Test
    public void resetStopsAndRefillsTheChosenLength() {
        BasicModeActivity activity = launch();
        tap(activity, "60 min");
        tap(activity, "Start");
        // 90 seconds into a 60-minute session, Reset must bring back the full 60:00.
        pass(activity, 90000L);
        tap(activity, "Reset");
        assertScreen(activity, "60:00", "paused", "Start");
        assertNull(alarm());
    }

    @Test
    public void aSessionThatRunsOutIsRecordedAndStartAgainBeginsAFullOne() throws Exception {
        BasicModeActivity activity = launch();
        tap(activity, "Start");
        long endTime = activity.prefs.getLong("end_time", 0L);
        // Sending the alarm's PendingIntent delivers the broadcast to BasicFocusReceiver, which
        // records the stored 1500000 ms as 1500000 / 60000 = 25 minutes.
        alarm().operation.send();
        // Moving the deadline back by the whole length makes the screen reach 00:00 and show
        // finished.
        pass(activity, 1500000L);
        List<long[]> sessions = BasicFocusHistory.load(context);
        assertEquals(1, sessions.size());
        assertEquals(endTime, sessions.get(0)[0]);
        assertEquals(25L, sessions.get(0)[1]);
        assertScreen(activity, "00:00", "finished", "Start again");

        // Start again begins a full session and sets a new alarm at the new deadline.
        tap(activity, "Start again");
        assertScreen(activity, "25:00", "running", "Pause");
        assertEquals(activity.prefs.getLong("end_time", 0L), alarm().triggerAtTime);
    }

    @Test
    public void calendarShowsTheMinutesOfTodayMarkedAndNoneOnOtherDays() {
        long now = System.currentTimeMillis();
        // Two sessions today of 25 and 45 minutes should show as one cell reading the day and 70
        // min.
        BasicFocusHistory.record(context, now, 25L);
        BasicFocusHistory.record(context, now, 45L);
        tap(launch(), "Focus calendar");
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Picks day 1, or day 2 when today is the 1st, so the checked plain cell is never today's.
        int otherDay = day == 1 ? 2 : 1;
        TextView todayCell = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                day + "\n70 min");
        // The marked cell's background is a GradientDrawable whose default colour must be the
        // accent colour.
        assertEquals(BasicModeActivity.ACCENT_COLOR,
                ((android.graphics.drawable.GradientDrawable) todayCell.getBackground())
                        .getColor().getDefaultColor());
        List<String> texts = dialogTexts();
        assertTrue(texts.contains(String.valueOf(otherDay)));
        // Formats the heading the same way as the calendar, with the default locale.
        assertTrue(texts.contains(new java.text.SimpleDateFormat("MMMM yyyy")
                .format(today.getTime())));
    }

    @Test
    public void historyListsSessionsNewestFirstOrSaysThereAreNone() {
        BasicModeActivity activity = launch();
        tap(activity, "Focus history");
        assertTrue(dialogTexts().contains("No focus sessions yet"));

        // The 45-minute session is recorded later, so it must be listed first.
        BasicFocusHistory.record(context, 1700000000000L, 25L);
        BasicFocusHistory.record(context, 1700100000000L, 45L);
        tap(activity, "Focus history");
        List<String> rows = new ArrayList<String>();
        // Keeping only texts ending in " min" leaves out the title and the close button.
        for (String text : dialogTexts()) {
            if (text.endsWith(" min")) {
                rows.add(text);
            }
        }
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("45 min"));
        assertTrue(rows.get(1), rows.get(1).endsWith("25 min"));
        // The empty message appears only while there are no sessions.
        assertFalse(dialogTexts().contains("No focus sessions yet"));
    }

    @Test
    public void backClosesTheScreen() {
        BasicModeActivity activity = launch();
        // Back finishes the activity instead of opening another screen.
        tap(activity, "Back");
        assertTrue(activity.isFinishing());
    }
}
