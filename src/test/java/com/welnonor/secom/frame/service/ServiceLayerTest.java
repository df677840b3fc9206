/*
 * Drives the ThingsAgent service layer through login, the followed-things list, pushed messages
 * and request/response matching, and records every listener callback into lists so a whole
 * sequence can be asserted at once. setUp registers a flow listener before any login, so the
 * download's start, per-thing and end events are all captured. Each test logs in first and then
 * calls idle to drain the main looper, so callbacks queued there have run before the asserts.
 * Input enters through ThingsSDK.pushMessage or the agent's onFlowedUpdate, onThingsPost and
 * onResponse, and results are read back from the agent's ThingsManager, MessageManager and
 * Arguments.
 */
package com.welnonor.secom.frame.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.frame.service.agent.Arguments;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.constant.Keys;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.entity.user.ServerInfo;
import com.welnonor.secom.frame.service.interceptor.CmdInterceptor;
import com.welnonor.secom.frame.service.listener.FlowedUpdateListener;
import com.welnonor.secom.frame.service.listener.IssueMessageListener;
import com.welnonor.secom.frame.service.listener.LoginListener;
import com.welnonor.secom.frame.service.listener.NetworkConnectListener;
import com.welnonor.secom.frame.service.listener.ThingsUpdateListener;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.service.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The service layer (ThingsAgent, ThingsManager, MessageManager, Request) as App sets it up, on the
 * alarm-centre stand-in behind ThingsSDK (stubs/host/resources/jy-centre.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {
    private Application mApp;
    private ThingsAgent mAgent;
    /**
     * Login callback names in arrival order; comparing its toString checks both which callbacks
     * fired and their order, e.g. "[succeed, complete]".
     */
    private final List<String> mLoginEvents = new ArrayList<>();
    /**
     * Flow events as written by the listener below: "start", then one thing name per onNew, then
     * "end".
     */
    private final List<String> mFlowEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAgent = ThingsAgent.getInstance();
        // Set before any login so the very first "start" event of the things download is captured.
        mAgent.getThingsManager().setFlowedUpdateListener(new FlowedUpdateListener() {
            @Override
            public void onStart() {
                mFlowEvents.add("start");
            }

            @Override
            public void onNew(String type, String name) {
                // Only the name is kept and the type is dropped, so the tests check just the first
                // and last entries of this list.
                mFlowEvents.add(name);
            }

            @Override
            public void onEnd() {
                mFlowEvents.add("end");
            }
        });
    }

    private static void idle() {
        // Robolectric keeps the main looper paused, so posted work waits until idle runs every
        // queued task; without this the asserts would run before the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String account, String password, String port) {
        // The host is fixed and only the port changes: the tests use 7000 to reach a working
        // centre and 7001 to get a network failure.
        mAgent.login(account, password, "127.0.0.1", port, new LoginListener() {
            @Override
            public void onLoginComplete() {
                mLoginEvents.add("complete");
            }

            @Override
            public void onSucceed() {
                mLoginEvents.add("succeed");
            }

            @Override
            public void onFailed(int errCode) {
                mLoginEvents.add("failed:" + errCode);
            }
        });
        // Draining here lets every caller assert right after login returns.
        idle();
    }

    @Test
    public void loginWithKnownAccountRunsTheFlowAndParsesTheProfile() {
        login("demo", "123456", "7000");

        // On success, succeed comes before complete; a failed login produces neither of these.
        assertEquals("[succeed, complete]", mLoginEvents.toString());
        assertEquals("start", mFlowEvents.get(0));
        assertEquals("end", mFlowEvents.get(mFlowEvents.size() - 1));
        // Arguments holds the profile parsed during login: session, tid, name, role and ability
        // flags, the intranet address and the two ports.
        Arguments arguments = mAgent.getArguments();
        assertNotNull(arguments.getSession());
        assertEquals("USR-0001", arguments.getTid());
        assertEquals("张三", arguments.getName());
        assertTrue(arguments.getRole().guard);
        assertFalse(arguments.getRole().inspect);
        assertTrue(arguments.getAble().ableDefense);
        assertEquals("127.0.0.1", arguments.getIntranetIP());
        assertEquals(18600, arguments.getOutPort());
        assertEquals(18600, arguments.getPicturePort());
    }

    @Test
    public void failedLoginsReportTheirCodeAndCancel() {
        // A wrong password yields only onFailed with the account error code, and onLoginComplete
        // is not called.
        login("demo", "wrong", "7000");
        assertEquals("[failed:" + LoginListener.LOGIN_ACCOUNT_ERROR + "]", mLoginEvents.toString());
        // After that failure no session is stored, no centre name is saved and the flow listener
        // never sees a start.
        assertNull(mAgent.getArguments().getSession());
        assertEquals("", SPUtils.getPref(mApp, Keys.centerName));
        assertTrue(mFlowEvents.isEmpty());

        // Cleared so the second attempt's events are checked on their own.
        mLoginEvents.clear();
        // With correct credentials, port 7001 produces the network error code rather than the
        // account error, so the two failures can be told apart.
        login("demo", "123456", "7001");
        assertEquals("[failed:" + LoginListener.LOGIN_NETWORK_ERROR + "]", mLoginEvents.toString());
    }

    @Test
    public void thingsManagerKeepsTheFollowedThingsByType() {
        login("demo", "123456", "7000");

        assertEquals(11, mAgent.getThingsManager().getThingsList().size());
        // getThingsList(type) filters the full list, so every entry it returns carries that type.
        for (Things things : mAgent.getThingsManager().getThingsList("device")) {
            assertEquals("device", things.getType());
        }
        assertEquals(8, mAgent.getThingsManager().getThingsList("device").size());
        // users and groups are kept for the contacts tab
        assertEquals(2, mAgent.getThingsManager().getThingsList("user").size());
        assertEquals("GRP-0001", mAgent.getThingsManager().getThingsList("group").get(0).getTid());
        // partId 100 is the centre, whose name is kept
        assertEquals("安防报警中心", SPUtils.getPref(mApp, Keys.centerName));
        // An unknown tid gives back a Things whose tid is null rather than a null reference, so
        // getTid can be called on the result without a null check.
        assertNull(mAgent.getThingsManager().getThings("NONE-0001").getTid());
    }

    @Test
    public void updateKeepsLocalFieldsAndRemoveDropsTheThing() {
        login("demo", "123456", "7000");
        final List<String> updates = new ArrayList<>();
        mAgent.getThingsManager().setThingsUpdateListener(new ThingsUpdateListener() {
            @Override
            public void onUpdate(String topic) {
                updates.add(topic);
            }

            @Override
            public void onRemove(String topic) {
                updates.add("removed " + topic);
            }
        });
        // The panel starts in state 2; the command password and tree id set next are local fields
        // that an update from the centre must keep.
        Things panel = mAgent.getThingsManager().getThings("PNL-0001");
        assertEquals(2, panel.getDeviceState());
        panel.setCmdPassword("1234");
        panel.setHuaMaiTreeID(7);

        // The pushed text is comma-separated: target tid, an empty field, the format, the command
        // and the code; "away" with the matching code 1234 moves the panel from state 2 to 1.
        ThingsSDK.pushMessage("PNL-0001,,cmd,away,1234", "im");
        idle();

        // Looked up again because the update may swap in a new object; the local values 1234 and 7
        // have to survive on it.
        Things updated = mAgent.getThingsManager().getThings("PNL-0001");
        assertEquals("[PNL-0001]", updates.toString());
        assertEquals(1, updated.getDeviceState());
        assertEquals("1234", updated.getCmdPassword());
        assertEquals(7, updated.getHuaMaiTreeID());

        // a wrong code changes nothing
        ThingsSDK.pushMessage("PNL-0001,,cmd,open,0000", "im");
        idle();
        assertEquals(1, mAgent.getThingsManager().getThings("PNL-0001").getDeviceState());

        int size = mAgent.getThingsManager().getThingsList().size();
        // Flowed update kind 20 for a tid removes that thing: the list shrinks by exactly one and
        // the lookup falls back to an empty Things.
        mAgent.onFlowedUpdate(20, "PNL-0001");
        assertEquals(size - 1, mAgent.getThingsManager().getThingsList().size());
        assertNull(mAgent.getThingsManager().getThings("PNL-0001").getTid());
    }

    @Test
    public void postsBecomeMessages() {
        login("demo", "123456", "7000");
        final List<Message> issued = new ArrayList<>();
        final List<String> network = new ArrayList<>();
        // The interceptor goes in before the listener so that cmd-format pushes are turned into
        // issued messages.
        mAgent.getMessageManager().setInterceptor(new CmdInterceptor());
        mAgent.getMessageManager().setIssueMessageListener(new IssueMessageListener() {
            @Override
            public void issue(Message message) {
                issued.add(message);
            }
        });
        mAgent.getMessageManager().setNetworkConnectListener(new NetworkConnectListener() {
            @Override
            public void onConnect() {
                network.add("connect");
            }

            @Override
            public void onDisconnect() {
                network.add("disconnect");
            }
        });

        // A bypass command with a trailing zone argument 2 issues two messages: the im echo of the
        // command and then an event for the panel.
        ThingsSDK.pushMessage("PNL-0001,,cmd,bypass,1234,2", "im");
        idle();

        assertEquals(2, issued.size());
        Message im = issued.get(0);
        assertEquals("im", im.getType());
        assertEquals("cmd", im.getFormat());
        assertEquals("bypass", im.getCmd());
        assertEquals("PNL-0001", im.getTo());
        // The content is the localized bypass text followed by the zone argument, so here it ends
        // in "2".
        assertEquals(mApp.getString(com.welnonor.secom.R.string.service_request_bypass) + "2", im.getContent());
        Message event = issued.get(1);
        assertEquals("8", event.getCode());
        assertEquals("PNL-0001", event.getTo());
        assertEquals("1570", event.getCid());
        assertNotNull(event.getAlarmTime());
        // Besides the messages, the bypass also updates the panel's zone state.
        assertTrue(mAgent.getThingsManager().getThings("PNL-0001").getZoneState().isByPass());

        // A "status" post with payload "0" reports a disconnect and "1" a connect; the listener
        // receives them in call order.
        mAgent.onThingsPost("status".getBytes(), "0".getBytes());
        mAgent.onThingsPost("status".getBytes(), "1".getBytes());
        assertEquals("[disconnect, connect]", network.toString());
    }

    @Test
    public void responsesAreMatchedByIdAndUnmatchedOnesDropped() {
        login("demo", "123456", "7000");
        final List<String> calls = new ArrayList<>();
        // A Request subclass overrides only the callbacks it needs; send issues the path and the
        // matching response is parsed into the type argument, here ServerInfo.
        new Request<ServerInfo>("/get_server_info") {
            @Override
            public void onSuccess(ServerInfo result) {
                calls.add("success:" + result.getDefaultJpgDownloadPort());
            }

            @Override
            public void onFailure(int code, String result) {
                calls.add("failure:" + code);
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        }.send();
        // An unknown path ends in failure with code 404; onFinish is not overridden here, so it
        // adds nothing to the list.
        new Request<Object>("/no/such/path") {
            @Override
            public void onFailure(int code, String result) {
                calls.add("failure:" + code);
            }
        }.send();
        // an answer with an id nothing waits for goes nowhere
        mAgent.onResponse(200, 99999, "{}".getBytes(), new byte[0]);
        // Responses are delivered only after idle, in send order: the first request's success and
        // finish, then the second request's failure.
        idle();

        assertEquals("[success:18600, finish, failure:404]", calls.toString());
    }
}
