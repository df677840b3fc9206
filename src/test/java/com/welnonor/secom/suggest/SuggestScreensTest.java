/*
 * Drives the suggestion screens inside a Robolectric BaseActivity against StubServer, checking
 * views, toasts and dialogs. Each test sets the "login_jy_cookie" preference to start signed in or
 * not, opens SuggestFragment through openSuggest, then acts through helpers that type, click and
 * run the main looper. Replies to requests arrive off the main thread, so after every request the
 * test polls with awaitDialogGone until the fragment's progress dialog is no longer showing. The
 * helpers read views from fragment.getView(), so they need a fragment whose view has been created.
 */
package com.welnonor.secom.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.account.LoginJYFragment;
import com.welnonor.secom.entity.suggest.Suggest;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.widget.EvaluateDialog;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.JyCloudStandIn;
import com.welnonor.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The suggestion screens against the JY cloud stand-in (jy-cloud.json: app user 13800000000 with
 * token jy-token-zhangsan, open suggestion S1001): phone login, submit, my list,
 * reply, close and rate. SuggestFragment is opened as the home page's tile 3003 opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestScreensTest {
    /**
     * Saved as the JY login cookie by the tests that start signed in, so the screens skip the
     * phone login.
     */
    private static final String TOKEN = "jy-token-zhangsan";

    @Before
    public void setUp() {
        // Started before every test so the requests the screens make are answered.
        StubServer.start();
    }

    private static BaseActivity openSuggest() {
        // BaseActivity reads this extra to choose the fragment it shows, which is why the tests
        // can cast getCurrentFragment() to SuggestFragment right after opening.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", SuggestFragment.class.getName());
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        // Runs the tasks queued during setup so the fragment transaction has finished before the
        // caller looks for the fragment.
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper runs posted work only when the test idles it, so every helper that
        // causes UI work calls this afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms and idles the looper between polls so callbacks posted from network
     * threads get run. It fails with "timed out" once 15 seconds pass. A condition that is already
     * true returns after one idle, without sleeping.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.call()) {
            // The deadline is checked before sleeping, so a condition still false after 15 s fails
            // the test instead of looping for ever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits until the screen's request has finished (its progress dialog is gone). */
    private static void awaitDialogGone(final BaseFragment fragment) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The fragment keeps its progress dialog in the private field mDialog, so
                // reflection is the only way to read it. A null field counts as finished, just
                // like a hidden dialog.
                java.lang.reflect.Field field = BaseFragment.class.getDeclaredField("mDialog");
                field.setAccessible(true);
                Dialog dialog = (Dialog) field.get(fragment);
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    private static <T extends View> T view(BaseFragment fragment, int id) {
        // The generic return lets the caller choose the view type. A wrong id or type shows up as
        // a ClassCastException at the call site.
        return fragment.getView().findViewById(id);
    }

    private static void type(BaseFragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    private static void click(BaseFragment fragment, int id) {
        // Idling after the click lets the work the click handler posts, such as switching
        // fragments, finish before the next check.
        view(fragment, id).performClick();
        idle();
    }

    private static String text(BaseFragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static SuggestListFragment openList(BaseActivity activity) throws Exception {
        // Looks for the TextView in the toolbar whose text matches suggest_list_title and clicks
        // it, which opens the list. Every matching child is clicked. If none matches, the cast
        // below fails because the current fragment is still SuggestFragment.
        android.view.ViewGroup toolbar = activity.getCurrentFragment().getToolbar();
        String right = RuntimeEnvironment.getApplication().getString(R.string.suggest_list_title);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && right.contentEquals(((TextView) child).getText())) {
                child.performClick();
            }
        }
        idle();
        final SuggestListFragment list = (SuggestListFragment) activity.getCurrentFragment();
        // The list loads its rows on opening, so the helper returns only after that load's dialog
        // is gone.
        awaitDialogGone(list);
        return list;
    }

    private static ListAdapter adapter(BaseFragment fragment, int id) {
        return ((ListView) view(fragment, id)).getAdapter();
    }

    /** Without a JY login the submit leads to the phone login; an SMS code signs the phone in. */
    @Test
    public void phoneAndSmsCodeSignInToTheCloud() throws Exception {
        // A null cookie means no JY login, so the submit button shows the not-logged-in tip and
        // leads to LoginJYFragment.
        FileUtils.savePref("login_jy_cookie", null);
        final BaseActivity activity = openSuggest();
        final SuggestFragment suggest = (SuggestFragment) activity.getCurrentFragment();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_not_login_tip),
                text(suggest, R.id.tv_suggest_submit));

        click(suggest, R.id.tv_suggest_submit);
        final LoginJYFragment login = (LoginJYFragment) activity.getCurrentFragment();
        type(login, R.id.et_register_phone, "17712345678");
        type(login, R.id.et_register_name, "李四");
        // Counts the messages already sent, so the checks below index the new SMS with sent,
        // whatever earlier tests left in the list.
        int sent = JyCloudStandIn.sentSms().size();
        click(login, R.id.tv_register_get_code);
        awaitDialogGone(login);
        List<JyCloudStandIn.Sms> sms = JyCloudStandIn.sentSms();
        assertEquals(sent + 1, sms.size());
        assertEquals("17712345678", sms.get(sent).mobile);
        assertEquals("李四", login.getJYNickname());

        // Types back the code the server actually sent, so the test does not depend on any fixed
        // code.
        type(login, R.id.et_register_code, sms.get(sent).code);
        click(login, R.id.tv_register_login);
        // Waits for the login screen to close. The identity comparison checks that the same
        // SuggestFragment instance is current again, not a new one.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggest == activity.getCurrentFragment();
            }
        });
        assertTrue(suggest.checkLogin());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_submit_tip),
                text(suggest, R.id.tv_suggest_submit));
    }

    /** A suggestion with a type, title and content is posted and heads my list. */
    @Test
    public void submittedSuggestionHeadsMyList() throws Exception {
        FileUtils.savePref("login_jy_cookie", TOKEN);
        BaseActivity activity = openSuggest();
        SuggestFragment suggest = (SuggestFragment) activity.getCurrentFragment();
        GridView types = view(suggest, R.id.gv_suggest);
        // There are five type tiles. Position 3 is the type the list later reports as "hardware".
        assertEquals(5, types.getAdapter().getCount());
        types.performItemClick(null, 3, 3);

        type(suggest, R.id.et_suggest_title, "门磁误报");
        type(suggest, R.id.et_suggest_content, "后门门磁夜里误报两次");
        click(suggest, R.id.tv_suggest_submit);
        awaitDialogGone(suggest);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_submit_succeed), latestToast());
        // A successful submit clears the title field, unlike a refused one, where the text is
        // kept.
        assertEquals("", text(suggest, R.id.et_suggest_title));

        SuggestListFragment list = openList(activity);
        // Row 0 is expected to be the suggestion just posted, so the list is newest first.
        Suggest first = (Suggest) adapter(list, R.id.lv_suggest_list).getItem(0);
        assertEquals("门磁误报", first.getTitle());
        assertEquals("hardware", first.getType());
        assertEquals("后门门磁夜里误报两次", first.getContent());
    }

    /** An empty title, then an empty content, is refused before anything is sent. */
    @Test
    public void emptyTitleOrContentIsRefused() {
        FileUtils.savePref("login_jy_cookie", TOKEN);
        BaseActivity activity = openSuggest();
        SuggestFragment suggest = (SuggestFragment) activity.getCurrentFragment();

        // A title of spaces alone counts as empty, so the title is trimmed before it is checked.
        // The content is filled so that only the title rule fires.
        type(suggest, R.id.et_suggest_title, "  ");
        type(suggest, R.id.et_suggest_content, "内容");
        click(suggest, R.id.tv_suggest_submit);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_title_not_empty), latestToast());

        // With a valid title the second check reaches the content rule and shows its own toast.
        type(suggest, R.id.et_suggest_title, "标题");
        type(suggest, R.id.et_suggest_content, "");
        click(suggest, R.id.tv_suggest_submit);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_content_not_empty), latestToast());
        // nothing was sent: no progress dialog, the text stays for a retry
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("标题", text(suggest, R.id.et_suggest_title));
    }

    /** From my list, a suggestion is opened, replied to, closed and rated. */
    @Test
    public void suggestionIsRepliedClosedAndRated() throws Exception {
        FileUtils.savePref("login_jy_cookie", TOKEN);
        BaseActivity activity = openSuggest();
        SuggestListFragment list = openList(activity);
        ListAdapter rows = adapter(list, R.id.lv_suggest_list);
        // The row is found by its id instead of a fixed index, so other suggestions in the list do
        // not move it.
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if ("S1001".equals(((Suggest) rows.getItem(i)).getId())) {
                position = i;
            }
        }
        ((ListView) view(list, R.id.lv_suggest_list)).performItemClick(null, position, position);
        idle();
        SuggestDetailFragment detail = (SuggestDetailFragment) activity.getCurrentFragment();
        assertEquals("报警列表刷新慢", text(detail, R.id.tv_item_suggest_detail_title));
        assertEquals(2, adapter(detail, R.id.lv_suggest_detail).getCount());

        type(detail, R.id.et_suggest_detail_reply, "今天又出现了");
        click(detail, R.id.tv_suggest_detail_ask);
        awaitDialogGone(detail);
        assertEquals(3, adapter(detail, R.id.lv_suggest_detail).getCount());

        click(detail, R.id.tv_suggest_detail_status);
        // The status button first asks for confirmation, and the close request is sent only from
        // the positive button.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitDialogGone(detail);
        // Once closed, the reply box is hidden and the status text changes to the closed label.
        assertEquals(View.GONE, view(detail, R.id.et_suggest_detail_reply).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_detail_status_close),
                text(detail, R.id.tv_suggest_detail_status));

        // No extra click is made: closing opens the rating dialog on its own, so it is the latest
        // dialog.
        EvaluateDialog evaluate = (EvaluateDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) evaluate.findViewById(R.id.rb_dialog_suggest_score)).setRating(5);
        ((EditText) evaluate.findViewById(R.id.et_dialog_suggest_content)).setText("解决了");
        evaluate.findViewById(R.id.tv_dialog_evaluate_confirm).performClick();
        idle();
        awaitDialogGone(detail);
        assertEquals("解决了", text(detail, R.id.tv_suggest_detail_evaluate));
        // A delta of 0 demands the exact rating 5 that was set in the dialog.
        assertEquals(5f, ((RatingBar) view(detail, R.id.rb_suggest_detail_score)).getRating(), 0f);

        // back in the list, the suggestion shows closed
        activity.onBackPressed();
        // Going back reloads the list. The check reads the adapter obtained before the detail
        // opened, so it relies on that adapter being refreshed in place. The assertion runs only
        // if the row is present.
        awaitDialogGone(list);
        for (int i = 0; i < rows.getCount(); i++) {
            Suggest suggest = (Suggest) rows.getItem(i);
            if ("S1001".equals(suggest.getId())) {
                assertTrue(suggest.isClosed());
            }
        }
    }
}
