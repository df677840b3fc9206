/*
 * Checks two contracts of BaseFragment through the minimal Screen subclass hosted by BaseActivity.
 * First, a binder bound to AppService reaches the fragment with exactly one onServiceBinder call.
 * Second, MessageIssueManager delivers issued messages only to the fragment in front, and to none
 * while the activity is paused. open builds the activity with Screen as fragment_name and idles
 * the main looper, so queued work such as the service connection completes before any assertion.
 */
package com.welnonor.secom.frame.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnonor.secom.AppService;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.manager.MessageIssueManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The frame's rules the screens rest on: AppService's binder reaches the screens (getServiceBinder,
 * onServiceBinder), and issued messages go to the screen in front (registerIssueMessage/issueMessage).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /** A screen that takes issued messages and counts service connections. */
    public static class Screen extends BaseFragment {
        /**
         * Every message issueMessage receives, in arrival order; the tests read its size and first
         * entry.
         */
        final List<Message> mIssued = new ArrayList<>();
        /**
         * Number of onServiceBinder calls; the binder test expects exactly 1.
         */
        int mServiceBinderCalls;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected boolean registerIssueMessage() {
            // Returning true opts this screen in to issued messages.
            return true;
        }

        @Override
        protected boolean issueMessage(Message message) {
            mIssued.add(message);
            // Returning true reports the message as taken, which the tests see as interceptor
            // returning true.
            return true;
        }

        @Override
        protected void onServiceBinder() {
            // super runs first so BaseFragment's own handling happens before the count goes up.
            super.onServiceBinder();
            mServiceBinderCalls++;
        }
    }

    private static ActivityController<BaseActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", Screen.class.getName());
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Message message(String to) {
        Message message = new Message();
        message.setTo(to);
        return message;
    }

    @Test
    public void appServiceBinderReachesTheScreen() {
        // Robolectric creates the service, and its onBind result is registered for the bind
        // intent, so a bindService from the activity connects to this exact binder.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AppService.class);
        IBinder binder = service.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(RuntimeEnvironment.getApplication(), AppService.class), binder);

        BaseActivity activity = open().get();
        Screen screen = (Screen) activity.getCurrentFragment();

        // assertSame checks identity: the screen holds the very binder onBind returned.
        assertSame(binder, screen.getServiceBinder());
        assertEquals(1, screen.mServiceBinderCalls);
    }

    @Test
    public void issuedMessagesGoToTheScreenInFront() {
        ActivityController<BaseActivity> controller = open();
        BaseActivity activity = controller.get();
        Screen first = (Screen) activity.getCurrentFragment();
        Screen second = new Screen();
        // true puts second in front of first, so the next message must reach second only.
        activity.switchFragment(second, true);

        assertTrue(MessageIssueManager.getInstance().interceptor(message("t1")));
        assertEquals(1, second.mIssued.size());
        assertEquals(0, first.mIssued.size());

        // back: the screen below takes the messages again
        activity.onBackPressed();
        assertTrue(MessageIssueManager.getInstance().interceptor(message("t2")));
        assertEquals("t2", first.mIssued.get(0).getTo());

        // in the background nobody takes them, so AppService notifies
        controller.pause();
        // Paused, the activity has no screen in front: interceptor returns false and first's list
        // stays at one.
        assertFalse(MessageIssueManager.getInstance().interceptor(message("t3")));
        assertEquals(1, first.mIssued.size());
    }
}
