/*
 * Drives the device detail screen under Robolectric: each test logs in through MainTabs.login,
 * starts BaseActivity with the detail fragment and a thing id through open, then works the screen
 * the way a user would, through the menu dialog, the PasswordDialog and list rows. Every tap is
 * followed by idle, so queued main-thread work settles before adapters and views are read. A test
 * can point AlarmCentre.DATA_PROPERTY at an edited copy of the default data; setUp and tearDown
 * both clear the property, so every other test reads AlarmCentre.DATA_RESOURCE. Commands the
 * screen sends are checked in the message list the centre keeps, read through
 * ShadowThingsSDK.getCentre().
 */
package com.welnonor.secom.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.sdk.shadows.AlarmCentre;
import com.welnonor.sdk.shadows.ShadowThingsSDK;
import com.welnonor.secom.MainTabs;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.device.DeviceFunctionMenu;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.output.Output;
import com.welnonor.secom.frame.service.entity.things.Runtime;
import com.welnonor.secom.frame.service.manager.MessageIssueManager;
import com.welnonor.secom.frame.view.PasswordDialog;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device detail screen and the screens its menu opens, as DeviceFragment opens it (BaseActivity
 * with the extra "Tid"), logged in to the centre stand-in (jy-centre.json): status and message
 * history, arm and disarm, the saved control password, snapshots, zones,
 * areas and outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailFragmentTest {
    /**
     * Set by open and replaced in snapshotOnAChosenChannel when the activity is built a second
     * time; mRoot is not updated then, so that test reads the new fragment's view itself.
     */
    private BaseActivity mActivity;
    private View mRoot;

    @Before
    public void setUp() {
        // Removes any interceptor left registered on the MessageIssueManager singleton, so each
        // test starts with none.
        MessageIssueManager.getInstance().unregisterMessageIssueInterceptor();
        // Clearing it before the test as well means the first test in this class also reads the
        // default centre data, whatever was set earlier in the run.
        System.clearProperty(AlarmCentre.DATA_PROPERTY);
        // Grants READ_EXTERNAL_STORAGE to the application, so permission checks made by the
        // screens find it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.clearProperty(AlarmCentre.DATA_PROPERTY);
    }

    /**
     * Runs MainTabs.idle; every helper and test step below calls it after an action and before
     * asserting, so results posted to the main looper are applied first.
     */
    private static void idle() {
        MainTabs.idle();
    }

    /**
     * Logs in first so the things list holds tid, then builds the activity as DeviceFragment
     * starts it: fragment_name picks the fragment and Tid the device. setup drives the activity to
     * resumed, idle lets the first loads finish, and only then is mRoot taken from the current
     * fragment.
     */
    private void open(String account, String password, String tid) {
        MainTabs.login(account, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment_name", DeviceDetailFragment.class.getName())
                .putExtra("Tid", tid);
        mActivity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        mRoot = mActivity.getCurrentFragment().getView();
    }

    /**
     * Polls condition every 20 ms and runs idle between polls, so work finishing off the main
     * thread can post its result; fails with what in the message after about 10 seconds of wall
     * time.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Assumes the view with this id is a TextView; any other type throws ClassCastException.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        return text(mRoot, R.id.tv_device_detail_status);
    }

    /** The titles the device menu offers, common entries first. */
    private List<String> menuTitles() {
        // Each call opens a new menu dialog from the floating button; getLatestDialog returns it
        // because nothing else opens between the click and the read.
        mRoot.findViewById(R.id.fb_device_detail_spread).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        // The common grid is read before the other grid, which gives the order the javadoc
        // promises.
        for (int grid : new int[]{R.id.gv_device_menu_dialog_common, R.id.gv_device_menu_dialog_other}) {
            ListAdapter adapter = ((GridView) menu.findViewById(grid)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Menu titles are string resource ids, resolved here so callers compare text.
                titles.add(mActivity.getString(((DeviceFunctionMenu) adapter.getItem(i)).getTitle()));
            }
        }
        // Hides the menu so the next call starts again from the button.
        menu.hide();
        return titles;
    }

    /** Opens the device menu and taps the entry with this title. */
    private void menu(int title) {
        mRoot.findViewById(R.id.fb_device_detail_spread).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        for (int grid : new int[]{R.id.gv_device_menu_dialog_common, R.id.gv_device_menu_dialog_other}) {
            GridView gridView = (GridView) menu.findViewById(grid);
            for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
                // Titles are int resource ids, so == is an exact match.
                if (((DeviceFunctionMenu) gridView.getAdapter().getItem(i)).getTitle() == title) {
                    // performItemClick with a null view still calls the grid's item click listener
                    // for position i, the same path a tap takes.
                    gridView.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        // Reached when neither grid holds the entry, for example when the account lacks the right
        // for it.
        throw new AssertionError("no menu entry " + mActivity.getString(title));
    }

    /** Types into the PasswordDialog in front and confirms. */
    private static void enter(String input) {
        // The latest dialog must be the one the last action opened; the isShowing check fails here
        // if the action sent its command without asking.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_succeed_dialog_password)).setText(input);
        // idle after confirming lets the command's answer reach the screen before the caller
        // asserts.
        dialog.findViewById(R.id.tv_succeed_dialog_confirm).performClick();
        idle();
    }

    private List<String> messageContents() {
        // Reads the adapter's Message items rather than laid-out rows, so rows out of view still
        // count.
        ListAdapter adapter = ((ListView) mRoot.findViewById(R.id.lv_device_detail_content)).getAdapter();
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            contents.add(((Message) adapter.getItem(i)).getContent());
        }
        return contents;
    }

    private String lastMessage() {
        List<String> contents = messageContents();
        // Throws on an empty list; callers use it only after a command has added a row.
        return contents.get(contents.size() - 1);
    }

    private BaseFragment current() {
        return mActivity.getCurrentFragment();
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates and binds a fresh row for every position,
            // visible or not, so texts come back in adapter order.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Status, zone grid and the panel's history, with the alarm's linked recording. */
    @Test
    public void detailShowsStatusZonesAndHistory() {
        open("demo", "123456", "PNL-0001");
        assertEquals(mActivity.getString(R.string.device_status_open), status());
        GridView zones = (GridView) mRoot.findViewById(R.id.gv_device_detail_zone);
        // The panel's runtime holds three zones; ids are strings.
        assertEquals(3, zones.getAdapter().getCount());
        assertEquals("1", ((Runtime.Zones) zones.getAdapter().getItem(0)).getId());
        // the history answers /message/last from the centre's messages
        assertEquals(1, messageContents().size());
        assertEquals("盗警 防区 1", messageContents().get(0));
        // The first load must leave the pull-down spinner stopped.
        assertFalse(((SwipeRefreshLayout) mRoot.findViewById(R.id.sv_device_detail_content)).isRefreshing());
        // its alarm has a linkage rule (/als/config/query), so the row offers the recording
        ListView list = (ListView) mRoot.findViewById(R.id.lv_device_detail_content);
        // The row is built straight from the adapter so its linkage view can be checked without a
        // layout pass.
        View row = list.getAdapter().getView(0, null, list);
        TextView linkage = (TextView) row.findViewById(R.id.tv_item_device_server_linkage);
        assertEquals(View.VISIBLE, linkage.getVisibility());
        assertTrue(linkage.getText().toString().endsWith(mActivity.getString(R.string.device_detail_linkage)));
    }

    /** A smoke detector shows its signal and voltage instead of a status and zones. */
    @Test
    public void smokeDetectorShowsSignalAndVoltage() {
        open("demo", "123456", "SMK-0001");
        assertEquals(mActivity.getString(R.string.device_detail_smoke_signal) + "-67", text(mRoot, R.id.tv_device_smoke_detail_signal));
        assertEquals(mActivity.getString(R.string.device_detail_smoke_voltage) + "3.0", text(mRoot, R.id.tv_device_smoke_detail_voltage));
        assertEquals(View.INVISIBLE, mRoot.findViewById(R.id.gv_device_detail_zone).getVisibility());
    }

    /**
     * A centre without /message/last answers 503; the screen asks /get_msg_of instead, 20 at a
     * time, and pulling down pages to the older ones.
     */
    @Test
    public void historyFallsBackToGetMsgOfAndPages() throws Exception {
        // Starts from the default data resource and edits it in memory, so the accounts and other
        // devices stay as they are.
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream(AlarmCentre.DATA_RESOURCE), StandardCharsets.UTF_8)).getAsJsonObject();
        // With this flag the centre answers /message/last with 503, which sends the screen to
        // /get_msg_of.
        data.addProperty("old-message-api", true);
        JsonArray messages = data.getAsJsonArray("messages");
        // Twenty-five commands from USR-0001 to the panel: mids 100 to 124 with minutes 10 to 34,
        // so time order matches mid order; even i is away, odd i is open, and i = 24 is away.
        for (int i = 0; i < 25; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("mid", 100 + i);
            message.addProperty("time", "2024-05-01 09:" + (10 + i) + ":00");
            message.addProperty("type", "im");
            message.addProperty("from", "USR-0001");
            message.addProperty("to", "PNL-0001");
            message.addProperty("format", "cmd");
            message.addProperty("content", i % 2 == 0 ? "away,1234" : "open,1234");
            messages.add(message);
        }
        // The edited copy goes to a temp file the property points at; tearDown clears the property
        // so later tests read the default again.
        File file = File.createTempFile("jy-centre", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(AlarmCentre.DATA_PROPERTY, file.getPath());

        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);   // a finger's user
        open("demo", "123456", "PNL-0001");
        List<String> contents = messageContents();
        // One page of 20 out of 26 messages: the 25 added commands and the one alarm in the
        // default data.
        assertEquals(20, contents.size());
        // oldest first: mids 105..124, the last an arming (124 = 100 + 24)
        assertEquals(mActivity.getString(R.string.service_request_away), contents.get(19));

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) mRoot.findViewById(R.id.sv_device_detail_content);
        // the pull-down: the listener the screen set, as the layout calls it
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(refresh)).onRefresh();
        // Lets the older page load and merge into the list.
        idle();
        // the five older commands and the alarm before them
        assertEquals(26, messageContents().size());
        assertEquals("盗警 防区 1", messageContents().get(0));
        // Loading the page must stop the spinner.
        assertFalse(refresh.isRefreshing());

        // still at the list's bottom, the panel's answer to a command comes into view
        menu(R.string.dialog_device_menu_common_open);
        enter("1234");
        ListView list = (ListView) mRoot.findViewById(R.id.lv_device_detail_content);
        assertEquals(mActivity.getString(R.string.device_status_open), status());
        // The last visible position equals the last index, so the new row was scrolled into view.
        assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
    }

    /**
     * Arm through the menu and the password dialog; the panel's update shows the new state.
     * A wrong password leaves the state and shows the centre's answer; the right one disarms.
     */
    @Test
    public void armAndDisarmWithThePassword() {
        open("demo", "123456", "PNL-0001");
        menu(R.string.dialog_device_menu_common_away);
        // 1234 is the panel's code in the default data.
        enter("1234");
        assertEquals(mActivity.getString(R.string.device_status_away), status());
        // Index 1 is the first row after the single alarm loaded from history.
        assertEquals(mActivity.getString(R.string.service_request_away), messageContents().get(1));

        menu(R.string.dialog_device_menu_common_open);
        enter("0000");
        assertEquals(mActivity.getString(R.string.device_status_away), status());
        // The centre's reply becomes the newest row, while the status stays armed.
        assertEquals("密码错误，指令未执行", lastMessage());

        menu(R.string.dialog_device_menu_common_open);
        enter("1234");
        assertEquals(mActivity.getString(R.string.device_status_open), status());
        assertEquals("撤防", lastMessage());
    }

    /** Without the arm and disarm rights the menu offers neither. */
    @Test
    public void withoutTheRightsTheMenuOffersNoArming() {
        open("guard", "888888", "PNL-0001");
        // menuTitles reads both grids, so neither may hold the arm or disarm entries.
        List<String> titles = menuTitles();
        assertFalse(titles.contains(mActivity.getString(R.string.dialog_device_menu_common_away)));
        assertFalse(titles.contains(mActivity.getString(R.string.dialog_device_menu_common_open)));
        assertTrue(titles.contains(mActivity.getString(R.string.device_detail_menu_zone)));
    }

    /**
     * With password_control_save on, the typed password is kept and the next command goes
     * without asking; "clear password" forgets it, so the next command asks again.
     */
    @Test
    public void savedPasswordIsUsedUntilCleared() {
        // The preference is set before open so it is already on when the first command runs.
        FileUtils.saveBooleanPref("password_control_save", true);
        open("demo", "123456", "PNL-0001");
        menu(R.string.dialog_device_menu_common_away);
        enter("1234");
        assertEquals(mActivity.getString(R.string.device_status_away), status());

        menu(R.string.dialog_device_menu_common_open);
        // No PasswordDialog came up: the saved code went with the command, and the status still
        // changed.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        assertEquals(mActivity.getString(R.string.device_status_open), status());

        menu(R.string.device_detail_menu_pass);
        // Clearing is offered as a snackbar action; the click on it forgets the code.
        View action = mActivity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        // The saved code is kept on the Things object; null means none is saved.
        assertEquals(null, ThingsAgent.getInstance().getThingsManager().getThings("PNL-0001").getCmdPassword());

        menu(R.string.dialog_device_menu_common_away);
        // Without a saved code the dialog is back, and the status holds until it is confirmed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mActivity.getString(R.string.device_status_open), status());
    }

    /**
     * A snapshot on the chosen channel; its picture arrives as a message row, opens in the
     * picture viewer and is saved from the picture server.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotOnAChosenChannel() throws Exception {
        // Started first so the download after the save tap has a picture server to reach.
        StubServer.start();
        open("demo", "123456", "DET-0001");
        menu(R.string.dialog_device_menu_common_capture);
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        // DET-0001 offers two channels; item 1 is the second, so the URL and the message name
        // channel 2.
        assertEquals(2, channels.getListView().getAdapter().getCount());
        shadowOf(channels).clickOnItem(1);
        idle();

        ListView list = (ListView) mRoot.findViewById(R.id.lv_device_detail_content);
        Message picture = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        // The URL is passed as the failure message, so a mismatch shows the actual value.
        assertTrue(picture.getUrl(), picture.getUrl().startsWith("DET-0001-ch2-"));
        // Two spaces separate the capture text from the channel text.
        assertTrue(messageContents().contains(mActivity.getString(R.string.service_capture) + "  "
                + mActivity.getString(R.string.service_channel) + "2"));
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.iv_item_device_server_content);
        assertEquals(View.VISIBLE, image.getVisibility());

        image.performClick();
        idle();
        final Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof com.lyx.frame.widget.picture.PictureDialog);
        // "保存" downloads it from the picture server and puts it in the gallery
        View save = findText(viewer.getWindow().getDecorView(), "保存");
        save.performClick();
        // The download finishes off the main thread, so waitFor polls until the save toast
        // appears.
        waitFor("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.getString(R.string.hm_play_image_save).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // The device opened again reads the picture message from its history: the same row
        mActivity = Robolectric.buildActivity(BaseActivity.class, mActivity.getIntent()).setup().get();
        idle();
        // mRoot still points at the first activity's view, so the list is taken from the new
        // fragment.
        list = (ListView) mActivity.getCurrentFragment().getView().findViewById(R.id.lv_device_detail_content);
        image = (ImageView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.iv_item_device_server_content);
        assertEquals(View.VISIBLE, image.getVisibility());
        // A drawable shows the picture was loaded again from the stored message's URL; the NATIVE
        // graphics mode on this test decodes real bitmaps.
        assertNotNull(image.getDrawable());
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null when
     * none matches, and a caller that clicks the result then throws NullPointerException.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Zones from the menu; bypass and unbypass a zone with the password; refresh. */
    @Test
    public void zonesBypassAndUnbypass() {
        open("demo", "123456", "DET-0001");
        menu(R.string.device_detail_menu_zone);
        // The menu entry replaces the current fragment in the same activity.
        assertTrue(current() instanceof ZoneFragment);
        View root = current().getView();
        ListView list = (ListView) root.findViewById(R.id.lv_zone_list);
        // DET-0001 has two zones.
        assertEquals(2, list.getAdapter().getCount());
        String normal = mActivity.getString(R.string.device_zone_list_normal);
        // The title starts with the zone id, its name and its state inside full-width parentheses.
        assertTrue(rowTexts(list, R.id.tv_item_zone_list_title).get(0).startsWith("1 门口（" + normal));

        View row = list.getAdapter().getView(0, null, list);
        TextView bypass = (TextView) row.findViewById(R.id.tv_item_zone_list_bypass);
        assertEquals(mActivity.getString(R.string.device_zone_list_bypass), bypass.getText().toString());
        // Bypass asks for the code through the same PasswordDialog as arming.
        bypass.performClick();
        enter("1234");
        assertTrue(rowTexts(list, R.id.tv_item_zone_list_title).get(0)
                .startsWith("1 门口（" + mActivity.getString(R.string.device_zone_list_bypass)));
        assertEquals(mActivity.getString(R.string.device_zone_list_unbypass),
                rowTexts(list, R.id.tv_item_zone_list_bypass).get(0));

        // The row is built again so its button's listener matches the zone's new state.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_item_zone_list_bypass).performClick();
        enter("1234");
        assertTrue(rowTexts(list, R.id.tv_item_zone_list_title).get(0).startsWith("1 门口（" + normal));

        // the detector refreshes its full status
        int before = ShadowThingsSDK.getCentre().getMessages().size();
        // The message count taken just before lets the test check that exactly one command went
        // out.
        TextView refresh = (TextView) root.findViewById(R.id.tv_zone_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        idle();
        List<JsonObject> messages = ShadowThingsSDK.getCentre().getMessages();
        // before + 1: the refresh sent exactly one command, the last in the centre's list.
        assertEquals(before + 1, messages.size());
        assertEquals("get,status,all", messages.get(messages.size() - 1).get("content").getAsString());
    }

    /** Each area's arm state; arming the panel shows in the areas from the update. */
    @Test
    public void areasShowTheirArmState() {
        open("demo", "123456", "PNL-0001");
        menu(R.string.device_detail_menu_area);
        assertTrue(current() instanceof AreaFragment);
        View root = current().getView();
        ListView list = (ListView) root.findViewById(R.id.lv_area_list);
        String open = mActivity.getString(R.string.area_status_open);
        // Area title: number, then the name inside full-width parentheses.
        assertEquals("1 （一楼）", rowTexts(list, R.id.tv_item_area_list_title).get(0));
        assertEquals(open, rowTexts(list, R.id.tv_item_area_list_status).get(0));
        assertEquals(open, rowTexts(list, R.id.tv_item_area_list_status).get(1));

        // armed elsewhere (another client): the panel's update reaches this screen
        ThingsSDK.pushMessage("PNL-0001,,cmd,away,1234", "im");
        idle();
        String away = mActivity.getString(R.string.area_status_away);
        assertEquals(away, rowTexts(list, R.id.tv_item_area_list_status).get(0));
        assertEquals(away, rowTexts(list, R.id.tv_item_area_list_status).get(1));

        // Refresh asks the panel for its full status, seen as the centre's newest message.
        root.findViewById(R.id.tv_area_refresh).performClick();
        idle();
        List<JsonObject> messages = ShadowThingsSDK.getCentre().getMessages();
        assertEquals("get,status,all", messages.get(messages.size() - 1).get("content").getAsString());
    }

    /** Outputs; open one for N seconds, then close it. */
    @Test
    public void outputsOpenForSecondsAndClose() {
        open("demo", "123456", "PNL-0001");
        menu(R.string.device_detail_menu_output);
        assertTrue(current() instanceof OutputFragment);
        View root = current().getView();
        ListView list = (ListView) root.findViewById(R.id.lv_output_list);
        // The panel has two outputs.
        assertEquals(2, list.getAdapter().getCount());
        Output first = (Output) list.getAdapter().getItem(0);
        String close = mActivity.getString(R.string.output_refresh_item_close);
        String open = mActivity.getString(R.string.output_refresh_item_open);
        // Title: the title text, the output number and its state inside full-width parentheses.
        assertEquals(mActivity.getString(R.string.output_refresh_item_title) + first.getOutput() + "（" + close + "）",
                rowTexts(list, R.id.tv_output_title).get(0));

        // The control button asks for a duration in seconds through the PasswordDialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_output_control).performClick();
        // 30 seconds; the command sent must be output-action,<output>,30.
        enter("30");
        assertEquals(mActivity.getString(R.string.output_cmd_send_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Output) list.getAdapter().getItem(0)).getStat());
        assertEquals(mActivity.getString(R.string.output_refresh_item_title) + first.getOutput() + "（" + open + "）",
                rowTexts(list, R.id.tv_output_title).get(0));
        List<JsonObject> messages = ShadowThingsSDK.getCentre().getMessages();
        // Any message in the centre's list may match, so the loop ORs over all of them instead of
        // checking only the last.
        boolean sent = false;
        for (JsonObject message : messages) {
            sent |= ("output-action," + first.getOutput() + ",30").equals(message.get("content").getAsString());
        }
        assertTrue(sent);

        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_output_control).performClick();
        // Empty input on an open output closes it, and stat returns to 0.
        enter("");
        assertEquals(0, ((Output) list.getAdapter().getItem(0)).getStat());
        assertEquals(mActivity.getString(R.string.output_refresh_item_title) + first.getOutput() + "（" + close + "）",
                rowTexts(list, R.id.tv_output_title).get(0));
    }
}
