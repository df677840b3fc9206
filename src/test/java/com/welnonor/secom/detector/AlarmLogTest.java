package com.welnonor.secom.detector;

import static com.welnonor.secom.detector.DetectorScreens.loginAndBindService;
import static com.welnonor.secom.detector.DetectorScreens.open;
import static com.welnonor.secom.detector.DetectorScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.service.entity.Message;
import com.lyx.frame.adapter.recycler.MultiAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The alarm log (home tile 3004 opens AlarmLogFragment through BaseActivity) on the centre
 * stand-in's /message/last-alarm and /als/config/query.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmLogTest {

    @Before
    public void setUp() {
        loginAndBindService();
    }

    @After
    public void tearDown() {
        DetectorScreens.closeAll();
    }

    @SuppressWarnings("unchecked")
    private static MultiAdapter<Message> adapter(BaseActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_alarm_log);
        return (MultiAdapter<Message>) list.getAdapter();
    }

    /** An alarm event as a panel reports it: with a linkage of its own (hard) or by its cid's rules. */
    static void pushAlarm(String eid, String text, boolean hardLinkage) {
        String ext = hardLinkage
                ? ", \"ext\": {\"linkage\": {\"tid\": \"DET-0001\", \"ch\": 1, \"eid\": \"" + eid + "\"}}" : "";
        ShadowThingsSDK.getCentre().push("{\"usr\": {\"eid\": \"" + eid + "\", \"cid\": \"1130\", \"uid\": \"demo\","
                + " \"alarm_time\": \"2024-05-01 09:00:00\"}, \"msg\": {\"dat\": \"" + text + "\"}" + ext + "}", "e");
    }

    @Test
    public void linkedAlarmsAreListedAndSearched() {
        BaseActivity activity = open(AlarmLogFragment.class);
        MultiAdapter<Message> adapter = adapter(activity);

        // the centre's one alarm has two linkage rules (channels 1 and 2)
        assertEquals(1, adapter.getItemCount());
        RecyclerView list = activity.findViewById(R.id.rv_alarm_log);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(R.id.tv_item_alarm_log_title);
        TextView content = list.getChildAt(0).findViewById(R.id.tv_item_alarm_log_content);
        assertEquals("盗警 防区 1", content.getText().toString());
        assertEquals("联动录像 （2路）", title.getText().toString());
        assertEquals("一号报警主机", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_alarm_log_tid)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_alarm_log_search)).setText("火警");
        activity.findViewById(R.id.iv_alarm_log_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getItemCount());

        ((EditText) activity.findViewById(R.id.et_alarm_log_search)).setText("盗警");
        activity.findViewById(R.id.iv_alarm_log_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());
    }

    private static void assertNewestFirst(List<Message> messages) {
        for (int i = 1; i < messages.size(); i++) {
            assertTrue("out of order at " + i, Long.parseLong(messages.get(i - 1).getMid()) > Long.parseLong(messages.get(i).getMid()));
        }
    }

    /** A finger's swipe up over the list by dy pixels (down for a negative dy), left to settle. */
    private static void swipe(RecyclerView list, int dy) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 240, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 240, 400 - Integer.signum(dy) * 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 240, 400 - dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 240, 400 - dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void scrollToEnd(RecyclerView list) {
        swipe(list, 1000000);
    }

    @Test
    public void pagingKeepsTheOrderAndStopsAtTheEnd() throws Exception {
        // 150 more alarms, every other one with its own linkage: those are listed at once, the
        // others only when their rule query answers, so the list must be put back in order.
        for (int i = 0; i < 150; i++) {
            pushAlarm("PNL-0001-x" + i, "盗警 防区 " + (i % 8 + 1), i % 2 == 0);
        }
        BaseActivity activity = open(AlarmLogFragment.class);
        MultiAdapter<Message> adapter = adapter(activity);
        RecyclerView list = activity.findViewById(R.id.rv_alarm_log);

        assertEquals(100, adapter.getItemCount());
        assertNewestFirst(adapter.getDataSource());

        scrollToEnd(list);
        assertEquals(151, adapter.getItemCount());
        assertNewestFirst(adapter.getDataSource());
        assertEquals("1", adapter.getItem(150).getMid());

        // the next page is empty: the end is marked, and later tries only say so
        scrollToEnd(list);
        assertEquals(151, adapter.getItemCount());
        swipe(list, -1000);
        scrollToEnd(list);
        assertEquals("没有更多记录了", ShadowToast.getTextOfLatestToast());
        assertEquals(151, adapter.getItemCount());
    }
}
