/*
 * Helpers shared by the screen tests. loginAndGetThings logs in through MainTabs.loginAgent and
 * reads one device from ThingsAgent's things manager. open and intentFor start a BaseActivity
 * whose fragment_name extra names the fragment to host, and waitFor polls the main looper until
 * results posted from other threads arrive. pickRange works on the latest shown PopupWindow
 * through its date and time dialogs, so a panel must already be open when it is called. open,
 * tapItem, tapToolbarText and the two pickers idle the main looper afterwards, so posted callbacks
 * run before the caller asserts.
 */
package com.welnonor.secom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.things.Things;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * What the camera screen tests share: a login against the centre stand-in (account demo), a screen
 * opened through BaseActivity with its opener's extras, waiting for the SDK stand-ins' threads, and
 * a time range picked in HMFilterPanel as a user picks it.
 */
public final class VideoScreens {

    private VideoScreens() {
    }

    public static Things loginAndGetThings(String tid) {
        MainTabs.loginAgent("demo", "123456");
        // If the device's tid is null, assertNotNull fails with the requested tid as its message.
        Things things = ThingsAgent.getInstance().getThingsManager().getThings(tid);
        assertNotNull(tid, things.getTid());
        return things;
    }

    public static BaseActivity open(Intent intent) {
        // setup() runs create, start and resume. The idle that follows lets messages posted during
        // those steps run before the activity is returned.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static Intent intentFor(Class<? extends BaseFragment> fragment) {
        // The fragment's full class name goes into the fragment_name extra, and open passes the
        // whole intent to BaseActivity.
        return new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", fragment.getName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (the stand-ins answer from their own threads).
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 10 s of wall-clock time. Each pass idles the looper, checks the
        // condition and sleeps 20 ms so other threads can post, which gives at most about 500
        // checks.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, ends the wait at
            // once. It becomes an AssertionError naming what was awaited, with the cause attached.
            throw new AssertionError(what, e);
        }
        // This is reached only when the deadline passes with the condition still false.
        fail("timed out waiting for " + what);
    }

    public static void waitForView(final View view, final int visibility) {
        waitFor("visibility " + visibility, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comparison is with a View constant such as View.GONE. The failure message
                // carries only its number.
                return view.getVisibility() == visibility;
            }
        });
    }

    public static View view(BaseFragment fragment, int id) {
        // getView is null until the fragment has created its view, so call this only on a fragment
        // that is already shown.
        return fragment.getView().findViewById(id);
    }

    public static String text(BaseFragment fragment, int id) {
        // The found view is cast, so id must name a TextView or a subclass of it.
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /**
     * The open filter panel: start and end picked through its date and time pickers, then confirm.
     */
    public static void pickRange(int year, int month, int startDay, int endDay) {
        // This takes the latest PopupWindow the application has shown, so the filter panel must be
        // the last popup opened before this call.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("filter panel", panel);
        assertTrue(panel.isShowing());
        View root = panel.getContentView();
        pickDate(root.findViewById(R.id.tv_hm_filter_start_date), year, month, startDay);
        // The start is set to 00:00 and the end to 23:59, so the range covers whole days from
        // startDay through endDay.
        pickTime(root.findViewById(R.id.tv_hm_filter_start_time), 0, 0);
        pickDate(root.findViewById(R.id.tv_hm_filter_end_date), year, month, endDay);
        pickTime(root.findViewById(R.id.tv_hm_filter_end_time), 23, 59);
        root.findViewById(R.id.btn_hm_filter_confirm).performClick();
        // Confirming must close the panel. If it stays open, this assertion fails.
        assertTrue(!panel.isShowing());
    }

    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is taken 1-based, but updateDate counts months from 0, so a month of 5 is passed
        // as 4.
        dialog.updateDate(year, month - 1, day);
        // Pressing the positive button hands the picked value to the dialog's listener, as a
        // user's OK does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps the row (or grid cell) at position, as a finger does.
     */
    public static void tapItem(AdapterView<?> list, int position) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // A fresh row view is built from the adapter instead of using a laid-out child, so this
        // works even on a list that was never measured. performItemClick then reaches the list's
        // item click listener with the adapter's id for that position.
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
        idle();
    }

    /**
     * Waits until the screen's loading dialog (the latest dialog shown) is gone.
     */
    public static void waitForDialogHidden() {
        waitFor("loading dialog hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog is read again on every check. If another dialog is shown after
                // the loading one, that later dialog is the one awaited.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * Taps the toolbar's right text (a screen's search).
     */
    public static void tapToolbarText(BaseFragment fragment, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched by their text. The first match is clicked, and the assertion fails
        // with the text as its message when nothing matches.
        fragment.getToolbar().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
