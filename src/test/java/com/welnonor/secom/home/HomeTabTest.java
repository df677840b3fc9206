package com.welnonor.secom.home;

import static com.welnonor.secom.MainTabs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lyx.frame.slide.SlideView;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.contact.ContactFragment;
import com.welnonor.secom.detector.AlarmLogFragment;
import com.welnonor.secom.device.DeviceFragment;
import com.welnonor.secom.entity.News;
import com.welnonor.secom.entity.Project;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.repair.RepairFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's home tab after a login against the centre stand-in (jy-centre.json: two banner
 * slides, the first with a page; seven news items; account demo with the roles guard, worker,
 * panelInstaller and panelRun).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private static HomeFragment openHome(String account, String password) {
        MainTabs.login(account, password);
        MainActivity activity = MainTabs.openMain().get();
        // home is the first tab, shown when MainActivity opens
        assertEquals(HomeFragment.class.getName(), activity.getTabHost().getCurrentTabTag());
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
    }

    private static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Project) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** A tap on the tile with this title, as the grid reports it. */
    private static void tap(AdapterView<?> grid, String title) {
        int position = titles(grid).indexOf(title);
        assertTrue(title, position >= 0);
        View tile = ((ListAdapter) grid.getAdapter()).getView(position, null, grid);
        grid.performItemClick(tile, position, position);
        idle();
    }

    private static String startedFragment(HomeFragment home) {
        Intent intent = shadowOf(home.getActivity()).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("fragment_name");
    }

    /** The banner's slides, the query tiles and the news list, each row in its own layout. */
    @Test
    public void homeShowsSlidesTilesAndNews() {
        HomeFragment home = openHome("demo", "123456");
        View view = home.getView();

        SlideView<?> slides = (SlideView<?>) view.findViewById(R.id.sv_home);
        assertEquals(2, ((ViewPager) slides.getChildAt(0)).getAdapter().getCount());

        AdapterView<?> query = (AdapterView<?>) view.findViewById(R.id.gv_home_query);
        assertEquals("[我的设备, 报警记录]", titles(query).toString());

        AdapterView<?> news = (AdapterView<?>) view.findViewById(R.id.lv_home_hot);
        ListAdapter adapter = (ListAdapter) news.getAdapter();
        assertEquals(7, adapter.getCount());
        // the text item (type 5) in the text row, the video item (type 6) in the video row
        View text = adapter.getView(4, null, news);
        assertEquals("五一假期值班安排", ((TextView) text.findViewById(R.id.tv_item_home_text_title)).getText().toString());
        assertEquals("假期期间中心24小时值班，如有紧急情况请一键报警。",
                ((TextView) text.findViewById(R.id.tv_item_home_text_content)).getText().toString());
        View video = adapter.getView(5, null, news);
        assertEquals("视频：如何布防撤防", ((TextView) video.findViewById(R.id.tv_item_home_video_title)).getText().toString());
        // the ad mark shows on the item the centre marks as an ad only
        assertEquals(View.VISIBLE, adapter.getView(1, null, news).findViewById(R.id.tv_item_home_image_left_ad).getVisibility());
        assertEquals(View.GONE, adapter.getView(0, null, news).findViewById(R.id.tv_item_home_image_big_ad).getVisibility());
    }

    /** A slide with a page and a news item open their pages in WebFragment. */
    @Test
    public void slideAndNewsOpenTheirPages() {
        HomeFragment home = openHome("demo", "123456");
        View view = home.getView();

        ViewPager pager = (ViewPager) ((SlideView<?>) view.findViewById(R.id.sv_home)).getChildAt(0);
        pager.getChildAt(0).performClick();
        Intent intent = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(WebFragment.class.getName(), intent.getStringExtra("fragment_name"));
        assertEquals("http://127.0.0.1:18600/slides/s1.html", intent.getStringExtra("url"));

        AdapterView<?> news = (AdapterView<?>) view.findViewById(R.id.lv_home_hot);
        View row = ((ListAdapter) news.getAdapter()).getView(3, null, news);
        news.performItemClick(row, 3, 3);
        intent = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(WebFragment.class.getName(), intent.getStringExtra("fragment_name"));
        assertEquals(((News) news.getAdapter().getItem(3)).getUrl(), intent.getStringExtra("url"));
        assertEquals("http://127.0.0.1:18600/news/n4.html", intent.getStringExtra("url"));
    }

    /** The "my devices" tile switches MainActivity to the devices tab. */
    @Test
    public void devicesTileShowsTheDevicesTab() {
        HomeFragment home = openHome("demo", "123456");
        MainActivity activity = (MainActivity) home.getActivity();

        tap((AdapterView<?>) home.getView().findViewById(R.id.gv_home_query), "我的设备");

        assertEquals(1, activity.getTabHost().getCurrentTab());
        assertEquals(DeviceFragment.class.getName(), activity.getTabHost().getCurrentTabTag());
    }

    /** The "alarm records" tile opens the alarm log. */
    @Test
    public void alarmTileOpensTheAlarmLog() {
        HomeFragment home = openHome("demo", "123456");

        tap((AdapterView<?>) home.getView().findViewById(R.id.gv_home_query), "报警记录");

        Intent intent = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(AlarmLogFragment.class.getName(), intent.getStringExtra("fragment_name"));
        // the log shows the centre's alarm
        BaseActivity log = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        assertEquals(1, ((RecyclerView) log.findViewById(R.id.rv_alarm_log)).getAdapter().getItemCount());
    }

    /**
     * The function tiles the user's roles allow, repair for every role, kept once when the
     * tab shows again; the repair tile opens the repair form.
     */
    @Test
    public void functionTilesFollowTheRolesAndRepairOpensTheForm() {
        HomeFragment home = openHome("demo", "123456");
        AdapterView<?> functions = (AdapterView<?>) home.getView().findViewById(R.id.gv_home_function);
        assertEquals("[出警, 维修, 报修, 主机安装, 主机开机]", titles(functions).toString());

        // the tab is left and shown again: the tiles are refilled, not added twice
        MainActivity activity = (MainActivity) home.getActivity();
        MainTabs.showTab(activity, ContactFragment.class);
        home = MainTabs.showTab(activity, HomeFragment.class);
        functions = (AdapterView<?>) home.getView().findViewById(R.id.gv_home_function);
        assertEquals(5, functions.getAdapter().getCount());

        tap(functions, "报修");
        assertEquals(RepairFragment.class.getName(), startedFragment(home));
    }
}
