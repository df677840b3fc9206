package com.welnonor.secom.contact;

import static com.welnonor.secom.MainTabs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.service.entity.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity's contacts tab after a login against the centre stand-in (jy-centre.json: users
 * 张三 online and 李四 offline, the group 值班组, one IM from 李四).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTabTest {
    private static String row(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View view = list.getLayoutManager().findViewByPosition(position);
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Users and groups with their online state; a message to a contact counts as unread. */
    @Test
    public void contactsShowOnlineStateAndUnreadCounts() {
        MainTabs.login("demo", "123456");
        MainActivity activity = MainTabs.openMain().get();
        ContactFragment contacts = MainTabs.showTab(activity, ContactFragment.class);
        RecyclerView list = (RecyclerView) contacts.getView().findViewById(R.id.rv_contact);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("张三", row(list, 0, R.id.tv_item_contact_name));
        assertEquals("在线", row(list, 0, R.id.tv_item_contact_state));
        assertEquals("李四", row(list, 1, R.id.tv_item_contact_name));
        assertEquals("离线", row(list, 1, R.id.tv_item_contact_state));
        assertEquals("", row(list, 1, R.id.tv_item_contact_tip));

        // the centre sends 李四's text to 张三 while the list shows: it counts as unread on the
        // row of its receiver
        ShadowThingsSDK.repost(2);
        idle();
        assertEquals("1", row(list, 0, R.id.tv_item_contact_tip));
        assertEquals("", row(list, 1, R.id.tv_item_contact_tip));

        ((RadioButton) contacts.getView().findViewById(R.id.rb_contact_group)).setChecked(true);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("值班组", row(list, 0, R.id.tv_item_contact_name));
    }

    /** A contact's row opens its chat: the history from the centre, then live messages. */
    @Test
    public void chatShowsHistoryThenLiveMessages() {
        MainTabs.login("demo", "123456");
        MainActivity activity = MainTabs.openMain().get();
        ContactFragment contacts = MainTabs.showTab(activity, ContactFragment.class);
        RecyclerView list = (RecyclerView) contacts.getView().findViewById(R.id.rv_contact);
        row(list, 1, R.id.tv_item_contact_name);
        list.getLayoutManager().findViewByPosition(1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatFragment.class.getName(), intent.getStringExtra("fragment_name"));
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        BaseActivity chat = controller.get();
        idle();
        ListView messages = (ListView) chat.findViewById(R.id.lv_chat);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("已到现场", ((Message) messages.getAdapter().getItem(0)).getContent());

        // a text message of this chat that the centre sends is appended
        ShadowThingsSDK.repost(2);
        idle();
        assertEquals(2, messages.getAdapter().getCount());
        Message live = (Message) messages.getAdapter().getItem(1);
        assertEquals("已到现场", live.getContent());
        assertFalse(live.isLocal());

        // back from the background, the centre's latest messages are shown again, each once
        controller.pause().stop().start().resume();
        idle();
        assertEquals(1, messages.getAdapter().getCount());
    }
}
