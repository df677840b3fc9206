package com.welnonor.secom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.welnonor.stub.host.ShadowServiceHost;
import com.welnonor.stub.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start (not in the test suite): Robolectric creates App from the manifest, this
 * opens the launcher activity (or -Dlaunch.activity), runs the optional steps, writes a PNG of the screen
 * and prints the texts the screen shows. Everything else is the program's own code. It starts the
 * stand-in HTTP server first (which points the app's HTTP clients at it), as the tests do.
 *
 *   -Dlaunch.activity=com.welnonor.secom.frame.base.BaseActivity
 *   -Dlaunch.extras=fragment_name=com.welnonor.secom.home.WebFragment;url=http://127.0.0.1:8090/
 *   -Dlaunch.steps=dialog:positive;text:et_user=admin;click:btn_login;wait:2000
 *     (steps: dialog:positive|negative|neutral, click:<id>, text:<id>=<text>, wait:<ms>,
 *      permissions:grant|deny answers the last permission request as the system dialog would,
 *      tap:<text> taps the visible view showing the text in the window in front)
 * The app's services run as Android runs them (ShadowServiceHost); the notifications shown are printed.
 *   -Dscreenshot.out=target/screenshot.png  -Dscreenshot.qualifiers=w411dp-h891dp-xxhdpi (default w411dp-h891dp)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowServiceHost.class)
public class Launcher {
    private Activity mActivity;
    private ActivityController<? extends Activity> mController;
    /** The activities below the one in front, as Android's back stack keeps them. */
    private final Deque<ActivityController<? extends Activity>> mBelow = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        StubServer.start();
        String qualifiers = System.getProperty("screenshot.qualifiers", "");
        RuntimeEnvironment.setQualifiers(qualifiers.isEmpty() ? "w411dp-h891dp" : qualifiers);     // a phone's screen
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);      // used by a finger
        Context context = RuntimeEnvironment.getApplication();
        String activity = System.getProperty("launch.activity", "");
        Intent intent = activity.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, activity);
        for (String extra : System.getProperty("launch.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        open(intent);
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (!step.isEmpty()) {
                run(step);
            }
        }
        print();
        screenshot();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (mController != null) {      // the screen below pauses and stops, or goes when it finished
            mController.pause().stop();
            if (mActivity.isFinishing()) {
                mController.destroy();
            } else {
                mBelow.push(mController);
            }
        }
        mController = Robolectric.buildActivity(cls, intent).setup();
        mActivity = mController.get();
        System.out.println("== opened " + cls.getName());
        idle();
    }

    private void run(String step) throws Exception {
        String kind = step.substring(0, step.indexOf(':'));
        String arg = step.substring(step.indexOf(':') + 1);
        System.out.println("== step " + step);
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (kind) {
            case "dialog":
                int which = "positive".equals(arg) ? AlertDialog.BUTTON_POSITIVE
                        : "negative".equals(arg) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) dialog).getButton(which).performClick();
                break;
            case "click":
                find(arg).performClick();
                break;
            case "tap":
                tap(arg);
                break;
            case "text":
                String[] kv = arg.split("=", 2);
                ((EditText) find(kv[0])).setText(kv[1]);
                break;
            case "permissions":
                ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                if ("grant".equals(arg)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, -1);
                }
                mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "wait":
                long end = SystemClock.uptimeMillis() + Long.parseLong(arg);
                while (SystemClock.uptimeMillis() < end) {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                }
                break;
            default:
                throw new IllegalArgumentException(step);
        }
        idle();
    }

    /** The windows on the screen, bottom first: the activity, a popup window, a dialog. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(mActivity.getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            windows.add(popup.getContentView().getRootView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    /** The view in the window in front that has it. */
    private View find(String idName) {
        int id = mActivity.getResources().getIdentifier(idName, "id", mActivity.getPackageName());
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName);
    }

    /**
     * Taps the visible view showing the text in the window in front, as a finger would: a list or grid
     * row through its AdapterView's item click, a RecyclerView row through its item view's click, else
     * the nearest clickable ancestor.
     */
    private void tap(String text) {
        List<View> windows = windows();
        ArrayList<View> found = new ArrayList<>();     // the framework's search: visible views whose text holds it
        windows.get(windows.size() - 1).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(shown -> !text.equals(((TextView) shown).getText().toString()));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no view shows " + text);
        }
        View view = found.get(0);
        for (; view.getParent() instanceof View; view = (View) view.getParent()) {
            View parent = (View) view.getParent();
            if (view.isClickable() || parent instanceof RecyclerView) {
                break;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /**
     * Idles the main looper and follows an activity that the current one started, or goes back to the
     * one below when the current one finished.
     */
    private void idle() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        } else if (mActivity.isFinishing() && !mBelow.isEmpty()) {
            mController.pause().stop().destroy();
            mController = mBelow.pop().restart().resume();
            mActivity = mController.get();
            System.out.println("== back to " + mActivity.getClass().getName());
            idle();
        }
    }

    private void print() {
        System.out.println("== screen of " + mActivity.getClass().getName() + (mActivity.isFinishing() ? " (finishing)" : ""));
        for (View window : windows()) {
            System.out.println("== window " + window.getClass().getSimpleName());
            print(window, "");
        }
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("== notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
            }
            if (!line.isEmpty()) {
                System.out.println(indent + line.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** The windows drawn bottom first, each one over the activity's middle. */
    private void screenshot() throws Exception {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        String outPath = System.getProperty("screenshot.out", "");
        File out = new File(outPath.isEmpty() ? "target/screenshot.png" : outPath);
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }
}
