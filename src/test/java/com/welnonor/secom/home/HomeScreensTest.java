/*
 * Checks the home page's leaf screens with the agent logged in as demo before each test. open
 * starts BaseActivity with the fragment's class name in the "fragment_name" extra and drains the
 * main looper so the fragment is attached. The news test first binds an AppService instance
 * through the shadow application, the alarm test reads back the messages the centre kept through
 * ShadowThingsSDK, and the dialog test records AlarmDialog results in order.
 */
package com.welnonor.secom.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.AppService;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.News;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.listener.IssueMessageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page's leaves against the centre stand-in (jy-centre.json, account demo): news list,
 * text alarm report, the one-key alarm dialog. Each opened through BaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Before
    public void setUp() {
        // Logging in before each test gives the agent the session and profile the screens rely on.
        MainTabs.loginAgent("demo", "123456");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * BaseActivity picks its fragment from the fully qualified class name in the extra; setup runs
     * create, start and resume, and idle flushes the work they post.
     */
    private static BaseActivity open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", fragment.getName());
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** With AppService bound the news list loads from /get_news_info; an item opens its page. */
    @Test
    public void newsListLoadsAndItemOpensItsPage() {
        // The service is built directly and its binder is registered with the shadow application,
        // so a bindService call for this intent connects to it.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AppService.class);
        IBinder binder = service.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(RuntimeEnvironment.getApplication(), AppService.class), binder);

        BaseActivity activity = open(NewsFragment.class);
        BaseFragment news = activity.getCurrentFragment();
        ListView list = news.getView().findViewById(R.id.lv_news_list);
        // The list holds seven news items; item 0 is cast to News to compare its title.
        assertEquals(7, list.getAdapter().getCount());
        News first = (News) list.getAdapter().getItem(0);
        assertEquals("中心升级接警系统，报警响应更快", first.getTitle());
        // the text kind of row binds its content
        View textRow = list.getAdapter().getView(4, null, list);
        assertEquals("假期期间中心24小时值班，如有紧急情况请一键报警。",
                ((TextView) textRow.findViewById(R.id.tv_item_home_text_content)).getText().toString());

        // Clicking position 0 with a null view opens WebFragment, with the item's URL stored under
        // WebFragment.URL in its arguments.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof WebFragment);
        assertEquals(first.getUrl(), activity.getCurrentFragment().getArguments().getString(WebFragment.URL));
    }

    /**
     * The text report goes to the centre as an "e" event with the foreign key from
     * /sys/get-profile?type=pub; the centre keeps it and posts it back as an alarm.
     */
    @Test
    public void textAlarmReportReachesTheCentreAndComesBack() {
        final List<Message> issued = new ArrayList<>();
        ThingsAgent.getInstance().getMessageManager().setIssueMessageListener(new IssueMessageListener() {
            @Override
            public void issue(Message message) {
                issued.add(message);
            }
        });
        BaseFragment alarm = open(AlarmFragment.class).getCurrentFragment();
        ((EditText) alarm.getView().findViewById(R.id.et_alarm_content)).setText("仓库有人闯入");
        // Submitting opens an AlertDialog; the negative button is the one tapped here, and it
        // sends the report.
        alarm.getView().findViewById(R.id.btn_alarm_submit).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        List<JsonObject> messages = ShadowThingsSDK.getCentre().getMessages();
        // The report is the last message the centre kept; its content is a JSON string that is
        // parsed again to reach msg.dat and usr.uid.
        JsonObject kept = messages.get(messages.size() - 1);
        assertEquals("e", kept.get("type").getAsString());
        assertEquals("USR-0001", kept.get("to").getAsString());
        JsonObject report = new JsonParser().parse(kept.get("content").getAsString()).getAsJsonObject();
        assertEquals("仓库有人闯入", report.getAsJsonObject("msg").get("dat").getAsString());
        // last four characters of the foreign key FK-0000-1234
        assertEquals("123418112901001", report.getAsJsonObject("usr").get("uid").getAsString());
        // The centre posts the report back, so at least one message is issued and the last one is
        // addressed to USR-0001.
        assertFalse(issued.isEmpty());
        assertEquals("USR-0001", issued.get(issued.size() - 1).getTo());
    }

    /** The one-key alarm dialog reports the alarm button as true, cancel as false, and closes. */
    @Test
    public void alarmDialogReportsTheChoice() {
        BaseActivity activity = open(AlarmFragment.class);
        final List<Boolean> results = new ArrayList<>();
        // setOnResultListener returns the dialog itself, which is what allows the chained
        // construction.
        AlarmDialog dialog = new AlarmDialog(activity).setOnResultListener(new AlarmDialog.OnResultListener() {
            @Override
            public void onResult(boolean show) {
                results.add(show);
            }
        });
        dialog.show();
        // The left tap reports true and the right tap false; each tap closes the dialog, which is
        // why it is shown again before the second tap.
        dialog.findViewById(R.id.tv_dialog_alarm_left).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.tv_dialog_alarm_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[true, false]", results.toString());
    }
}
