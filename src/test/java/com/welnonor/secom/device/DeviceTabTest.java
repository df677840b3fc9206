package com.welnonor.secom.device;

import static com.welnonor.secom.MainTabs.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lyx.frame.adapter.recycler.MultiAdapter;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.ez.EZPlayFragment;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.hm.HMPlayFragment;
import com.welnonor.secom.lc.LCPlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's devices tab after a login against the centre stand-in (jy-centre.json, account
 * demo: the centre, panel PNL-0001 (code 1234), smoke detector SMK-0001, and the detector, Dahua,
 * EZVIZ, HM and LeChange cameras, all online).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {

    private ActivityController<MainActivity> mMain;
    private DeviceFragment mDevices;
    private RecyclerView mList;

    private void openDevices() {
        MainTabs.login("demo", "123456");
        mMain = MainTabs.openMain();
        MainActivity activity = mMain.get();
        mDevices = MainTabs.showTab(activity, DeviceFragment.class);
        mList = (RecyclerView) mDevices.getView().findViewById(R.id.rv_device_list);
    }

    @SuppressWarnings("unchecked")
    private List<String> names() {
        MultiAdapter<Things> adapter = (MultiAdapter<Things>) mList.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** The row of the device at position, laid out as the screen shows it. */
    private View row(int position) {
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 2000);
        return mList.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The state flags the row shows, in order. */
    private static String flags(View row) {
        LinearLayout layout = (LinearLayout) row.findViewById(R.id.ll_item_device_status);
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                flags.append(((TextView) layout.getChildAt(i)).getText()).append(' ');
            }
        }
        return flags.toString().trim();
    }

    private void showTab(int index) {
        ViewGroup tabs = (ViewGroup) mDevices.getView().findViewById(R.id.tab_device_view);
        tabs.getChildAt(index).performClick();
        idle();
    }

    /** The filter window, opened by its button as the user does. */
    private ViewGroup openFilter() {
        mDevices.getView().findViewById(R.id.iv_device_filter).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ViewGroup) window.getContentView();
    }

    private static CheckBox state(ViewGroup filter, String title) {
        ViewGroup boxes = (ViewGroup) filter.findViewById(R.id.tl_device_window);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (title.equals(box.getText().toString())) {
                return box;
            }
        }
        throw new AssertionError("no state " + title);
    }

    private Intent openRow(String name) {
        int position = names().indexOf(name);
        row(position).performClick();
        idle();
        return shadowOf(mDevices.getActivity()).getNextStartedActivity();
    }

    /** The all, alarm, video and other tabs list the devices by their part, with counts. */
    @Test
    public void tabsListDevicesByPart() {
        openDevices();
        assertEquals("[安防报警中心, 一号报警主机, 厨房烟感, 仓库探测器, 大华摄像机, 萤石摄像机, 华迈摄像机, 乐橙摄像机]", names().toString());
        TextView tip = (TextView) mDevices.getView().findViewById(R.id.tv_device_top_tip);
        // shown / at home (panel, smoke detector, detector and Dahua cameras are open)
        assertEquals("全部8/在家4", tip.getText().toString());
        // the panel's window zone is not ready
        assertEquals("在线 未就绪", flags(row(1)));

        showTab(1);
        assertEquals("[一号报警主机, 厨房烟感]", names().toString());
        showTab(2);
        assertEquals("[仓库探测器, 大华摄像机, 萤石摄像机, 华迈摄像机, 乐橙摄像机]", names().toString());
        // the video tab shows each camera in the video row, its title and flags
        assertEquals("仓库探测器", text(row(0), R.id.tv_item_device_video_title));
        showTab(3);
        assertEquals("[安防报警中心]", names().toString());
    }

    /** A name search lists the devices whose names hold the text; no match leaves the list empty. */
    @Test
    public void searchByName() {
        openDevices();
        EditText search = (EditText) mDevices.getView().findViewById(R.id.et_device_search);

        search.setText("摄像机");
        idle();
        assertEquals("[大华摄像机, 萤石摄像机, 华迈摄像机, 乐橙摄像机]", names().toString());

        search.setText("车库");
        idle();
        assertEquals(0, mList.getAdapter().getItemCount());
    }

    /** Sorting by name orders the devices by the pinyin of their names. */
    @Test
    public void sortByPinyin() {
        openDevices();
        ViewGroup filter = openFilter();
        ((RadioButton) filter.findViewById(R.id.rb_device_filter_window_name)).setChecked(true);
        idle();
        assertEquals("[安防报警中心, 仓库探测器, 厨房烟感, 大华摄像机, 华迈摄像机, 乐橙摄像机, 一号报警主机, 萤石摄像机]",
                names().toString());
    }

    /**
     * A device that goes offline shows so at once; a filter that keeps only online devices
     * hides it.
     */
    @Test
    public void offlineDeviceShowsAndTheOnlineFilterHidesIt() {
        openDevices();
        ShadowThingsSDK.setConnected("SMK-0001", false);
        idle();
        assertEquals("离线", flags(row(names().indexOf("厨房烟感"))));

        ViewGroup filter = openFilter();
        // none, then online only
        state(filter, "全部").setChecked(false);
        idle();
        assertEquals(0, mList.getAdapter().getItemCount());
        state(filter, "在线").setChecked(true);
        idle();
        assertEquals("[安防报警中心, 一号报警主机, 仓库探测器, 大华摄像机, 萤石摄像机, 华迈摄像机, 乐橙摄像机]", names().toString());
    }

    /** A message about a device counts as unread on its row; opening the device clears it. */
    @Test
    public void unreadBadgeCountsMessagesUntilOpened() {
        openDevices();
        int panel = names().indexOf("一号报警主机");
        String shown = text(row(panel), R.id.tv_item_device_tip);
        int before = shown.isEmpty() ? 0 : Integer.parseInt(shown);

        // the panel is armed: the centre posts the command back, then the panel's arm event
        ThingsSDK.pushMessage("PNL-0001,,cmd,away,1234", "im");
        idle();
        View row = row(panel);
        assertEquals(String.valueOf(before + 2), text(row, R.id.tv_item_device_tip));

        openRow("一号报警主机");
        assertEquals("", text(row(panel), R.id.tv_item_device_tip));
    }

    /** A thing the centre takes from the account leaves the list. */
    @Test
    public void removedThingLeavesTheList() {
        openDevices();
        ShadowThingsSDK.unfollow("SMK-0001");
        idle();
        assertEquals("[安防报警中心, 一号报警主机, 仓库探测器, 大华摄像机, 萤石摄像机, 华迈摄像机, 乐橙摄像机]", names().toString());

        // with the last one gone and the screen back in front, no device is counted either
        for (String tid : new String[]{"CTR-0001", "PNL-0001", "DET-0001", "dh-cam-0001", "EZ-0001", "HM-0001", "LC-0001"}) {
            ShadowThingsSDK.unfollow(tid);
        }
        idle();
        mMain.pause().resume();
        idle();
        assertEquals("[]", names().toString());
        assertEquals("全部0/在家0", ((TextView) mDevices.getView().findViewById(R.id.tv_device_top_tip)).getText().toString());
    }

    /** A device opens the screen of its kind with what that screen reads. */
    @Test
    public void deviceOpensItsScreenByKind() {
        openDevices();

        Intent lc = openRow("乐橙摄像机");
        assertEquals(LCPlayFragment.class.getName(), lc.getStringExtra("fragment_name"));
        assertEquals("LC1000000001", lc.getStringExtra("deviceId"));
        assertEquals("lc-token-0001", lc.getStringExtra("token"));

        Intent hm = openRow("华迈摄像机");
        assertEquals(HMPlayFragment.class.getName(), hm.getStringExtra("fragment_name"));
        assertEquals("HM-0001", hm.getStringExtra("tid"));

        Intent ez = openRow("萤石摄像机");
        assertEquals(EZPlayFragment.class.getName(), ez.getStringExtra("fragment_name"));
        assertEquals("C10000001", ez.getStringExtra("serial"));

        Intent panel = openRow("一号报警主机");
        assertEquals(DeviceDetailFragment.class.getName(), panel.getStringExtra("fragment_name"));
        assertEquals("PNL-0001", panel.getStringExtra("Tid"));
    }
}
