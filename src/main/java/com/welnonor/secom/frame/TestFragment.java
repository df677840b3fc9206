/*
 * Manual test screen for the detector streaming library, where each button runs one step: fetching
 * the stream server address, registering a timeline, pushing or stopping a talk stream, pulling or
 * stopping a live stream, and playing a recorded file. getIp fills mServer, which register, push
 * and pull all build on, and register can replace mStreamId with the channel id the server
 * returns, which push and pull then open. Talker and Player are created on first use and reused
 * afterwards, while videoPlayer is created in onResume. The fragment itself is the play listener
 * of the pulled stream and logs its prepared and error events.
 */
package com.welnonor.secom.frame;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.DetTalker;
import com.welnonor.detector.player.Player;
import com.welnonor.detector.player.Talker;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.detector.AddressInfo;
import com.welnonor.secom.entity.detector.Meta;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.utils.FileUtils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Implementing OnPlayListener lets pull register this fragment as the listener of its player.
 */
public class TestFragment extends BaseFragment implements OnPlayListener {
    public static final String PARAM = "param";
    private String mParam;

    @Id(id = R.id.register)
    private Button registerTV;
    @Id(id = R.id.server)
    private Button serverTV;
    @Id(id = R.id.push)
    private Button pushTV;
    @Id(id = R.id.stop_push)
    private Button stopPushTV;
    @Id(id = R.id.pull)
    private Button pullTV;
    @Id(id = R.id.stop_pull)
    private Button stopPullTV;
    @Id(id = R.id.play_view)
    private FrameLayout frameLayout;
    @Id(id = R.id.play_stream)
    private Button playStreamTV;

    private String mServer;

    /**
     * talker is created in push and player in pull, each only once, so later calls reuse the
     * server and session captured at creation.
     */
    private Talker talker;
    private Player player;
    private Player videoPlayer;

    /**
     * Initial stream id; register overwrites it with the ch1 value from the server response.
     */
    private String mStreamId = "q6EHi4EcJvkiNWybUzq3a_gO"; // 我的流ID

    public static TestFragment newInstance(String param) {
        TestFragment fragment = new TestFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM, param);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam = getArguments().getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle("");
        init();
    }

    private void init() {
        setClickListener();
    }

    private void setClickListener() {
        registerTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        serverTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIp();
            }
        });
        pushTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                push();
            }
        });
        stopPushTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPush();
            }
        });
        pullTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pull();
            }
        });
        stopPullTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPull();
            }
        });
        playStreamTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStream();
            }
        });
    }

    private String videoURL1 = "KCb26gIyJ73TQFymtbLH-a3u";
    private String videoURL2 = "l0KuSKtphH2rJm9x5688b-HH";
    private String videoURL3 = "PQgTavhg0f6YUYqBLV1FmhyU";

    @Override
    public void onResume() {
        super.onResume();
        // The null check makes a later resume reuse the player already bound to frameLayout
        // instead of creating another one.
        if (null == videoPlayer) {
            videoPlayer = DetPlayer.newInstance();
            videoPlayer.setPlayWindow(frameLayout);
            videoPlayer.setToken("test");
            videoPlayer.setServer("http://203.0.113.10:7000");


        }
    }

    /**
     * Depends on videoPlayer having been created in onResume.
     */
    private void playStream() {
        // 播放视频文件
        videoPlayer.playFile("qWFRSMppwAkCgMR-IyWFR07v", 1563847240770L, 5, 10);

    }

    /**
     * Uses mServer and the session as they are on the first push; an already created talker does
     * not pick up a server found later by getIp.
     */
    private void push() {
        if (null == talker) {
            talker = DetTalker.newInstance();
            talker.init(mServer, getUserArguments().getSession(), new OnTalkerListener() {
                @Override
                public void onConnect(boolean issuccess) {
                    mLog.i("onConnect() " + issuccess);
                }

                @Override
                public void onTalkError(com.welnonor.detector.entity.Error error) {
                    mLog.e("onTalkError() " + error.getError());
                }
            });

        }

        // Marks this side as the stream source before opening the current mStreamId.
        talker.isSource(true);
        talker.open(mStreamId);
    }

    private void stopPush() {
        // talker stays null until the first push.
        if (talker != null) {
            talker.close();
        }
    }

    /**
     * Same lazy creation as push: token, server and listener are set once, then each call plays
     * the current mStreamId and opens listening.
     */
    private void pull() {
        if (null == player) {
            player = DetPlayer.newInstance();
            player.setToken(getUserArguments().getSession());
            player.setServer(mServer);
            player.setOnPlayListener(this);
        }
        player.play(mStreamId);
        player.openListen();
    }

    /**
     * Stops playback but keeps the player, so the next pull reuses it.
     */
    private void stopPull() {
        if (null != player) {
            player.stop();
        }
    }

    @Override
    public void onBufferUpdate(int percent, Node next) {

    }

    @Override
    public void onCacheComplete() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onPrepared(Info info) {
        mLog.i("audioRate: " + info.audioRate);
    }

    @Override
    public void onError(com.welnonor.detector.entity.Error error) {
        mLog.e("onError()  " + error.getError());
    }

    @Override
    public void onProgress(int position, Node next) {

    }

    /**
     * Gson target for the timeline registration response; only the ch1 field is read, and a
     * response without it leaves ch1 null.
     */
    public class Result {

        private String ch1;

        public String getCh1() {
            return ch1;
        }

        public void setCh1(String ch1) {
            this.ch1 = ch1;
        }
    }

    /**
     * Requests the profile keys fs1 and fs2 and builds mServer from one address of the result: the
     * intranet address when the stream_protocol preference is true, otherwise the outer net
     * address.
     */
    private void getIp() {
        Request<AddressInfo> request = new Request<AddressInfo>("/sys/get-profile?keys=fs1;fs2") {
            @Override
            public void onSuccess(AddressInfo addressInfo) {
                super.onSuccess(addressInfo);
                if (null != addressInfo && null != addressInfo.getResult()) {
                    boolean is_http = FileUtils.getBooleanPref("stream_protocol");
                    String host = null;
                    String port = null;
                    if (is_http) {
                        if (null != addressInfo.getResult().getIntranet()) {
                            host = addressInfo.getResult().getIntranet().getHost();
                            port = addressInfo.getResult().getIntranet().getPort();
                        }
                    } else {
                        if (null != addressInfo.getResult().getOuterNet()) {
                            host = addressInfo.getResult().getOuterNet().getHost();
                            port = addressInfo.getResult().getOuterNet().getPort();
                        }
                    }

                    mServer = "http://" + host + ":" + port;
                }
            }
        };
        request.send();
    }

    /**
     * The body is built on the calling thread, while the request runs on a new thread because
     * Android does not allow network calls on the main thread.
     */
    private void register() {
        final String body = getBody();
        mLog.d(body);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // URL form: mServer + "/timeline/" + tid + "?token=" + session, so a null
                    // mServer makes the URL start with "null".
                    registerTimeline(mServer + "/timeline/" + getUserArguments().getTid() + "?token=" + getUserArguments().getSession(), body);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Sends body with PUT as JSON and, on a 200 response, reads the whole reply and stores its ch1
     * field as the new mStreamId.
     */
    private void registerTimeline(String urlStr, String body) throws IOException, JSONException {
        // 日志中隐藏token
        Log.w("TestFragment", "url: " + urlStr.replaceAll("token=[^&]*", "token=***"));

        URL url = new URL(urlStr);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            //设置请求方法为PUT
            conn.setRequestMethod("PUT");
            //设置请求头
            conn.setRequestProperty("Content-Type", " application/json");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Connection", "keep-alive");
            // The length is taken from the same body.getBytes() call used for writing, so it
            // matches the bytes actually sent.
            conn.setRequestProperty("Content-Length", body.getBytes().length + "");

            // Connecting and reading each give up after 10 seconds and throw an IOException, which
            // the catch below only prints.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            //连接
            conn.connect();
            //往服务器里面发送数据
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes());
            out.flush();
            out.close();
            //读取响应
            if (conn.getResponseCode() == 200) {
                Log.w("TestFragment", "请求200" + conn.getHeaderFields().toString());
                InputStream in = conn.getInputStream();
                // Reads the whole body, then parses it as one JSON object; an empty body changes
                // nothing.
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int length;
                while ((length = in.read(data)) != -1) {
                    response.write(data, 0, length);
                }
                if (response.size() > 0) {
                    String json = response.toString();
                    mLog.i(json);
                    Result result = new Gson().fromJson(json, Result.class);
                    // Written from the background thread started in register; push and pull read
                    // it later on the main thread, and a missing ch1 sets it to null.
                    mStreamId = result.getCh1();
                    mLog.i(mStreamId);
                }
                in.close();
            } else {
                mLog.e("请求失败" + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the JSON {tid, meta{tid, brand, model, name}, streams{ch1{format, meta{track}}}} from
     * the user's tid and fixed descriptive values.
     */
    private String getBody() {
        Register register = new Register();
        register.setTid(getUserArguments().getTid());
        Meta meta = new Meta();
        meta.setTid(getUserArguments().getTid());
        meta.setBrand("ACME");
        meta.setModel("cn6666");
        meta.setName("APP Cloud Talk");
        register.setMeta(meta);

        RegisterStream stream = new RegisterStream();
        RegisterCh ch = new RegisterCh();
        ch.setFormat("cms");
        Metas m = new Metas();
        m.setTrack("id=1,codec=alaw,rate=8000");
        ch.setMeta(m);
        stream.setCh1(ch);
        register.setStreams(stream);
        // Gson会把"="转义成\u003d，这里还原
        String body = new Gson().toJson(register).replaceAll("\\\\u003d", "=");
        return body;
    }

    /**
     * Gson writes the field names of Register and its nested classes as the JSON keys, so renaming
     * a field changes the request the server receives.
     */
    public class Register {
        private String tid;
        private Meta meta;
        private RegisterStream streams;

        public String getTid() {
            return tid;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        public RegisterStream getStreams() {
            return streams;
        }

        public void setStreams(RegisterStream streams) {
            this.streams = streams;
        }
    }

    public class RegisterStream {

        private RegisterCh ch1;

        public RegisterCh getCh1() {
            return ch1;
        }

        public void setCh1(RegisterCh ch1) {
            this.ch1 = ch1;
        }
    }

    public class RegisterCh {
        private String format;
        private Metas meta;

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public Metas getMeta() {
            return meta;
        }

        public void setMeta(Metas meta) {
            this.meta = meta;
        }
    }

    public class Metas {

        private String track;

        public String getTrack() {
            return track;
        }

        public void setTrack(String track) {
            this.track = track;
        }
    }
}
