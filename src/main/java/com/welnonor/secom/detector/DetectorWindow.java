/*
 * Shows an alarm popup for a detector event: a grid of linked channels, a live stream in one frame
 * and a recorded clip from around the alarm time in another. refresh feeds event messages into the
 * channel adapter. A new event id clears the list and calls play, which configures both players
 * and calls requestPlaySteam; that starts the live stream and findBackStream, an HTTP lookup that
 * picks a clip and hands it to the playback player. Callbacks from both players become message
 * codes posted to mHandler, which makes every UI change they cause. Closing the window or opening
 * the image browser stops, then releases, both players before removing the window.
 */
package com.welnonor.secom.detector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnonor.detector.entity.Info;
import com.welnonor.detector.entity.Node;
import com.welnonor.detector.listener.OnPlayListener;
import com.welnonor.detector.listener.OnTalkerListener;
import com.welnonor.detector.player.DetPlayer;
import com.welnonor.detector.player.Player;
import com.welnonor.detector.view.ISeekBar;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Stream;
import com.welnonor.secom.entity.tag.Clip;
import com.welnonor.secom.entity.tag.ClipResult;
import com.welnonor.secom.frame.network.ApiRequest;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.yolanda.nohttp.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The class itself is the OnPlayListener of the playback player, while the inner Listener class
 * serves the live player, so the two players report through separate callback sets and separate
 * message codes.
 */
public class DetectorWindow implements View.OnClickListener, OnPlayListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "DetectorWindow";
    private View root;
    private Context mContext;
    private TextView mTitleTV;
    private ImageView mCloseIV;
    private GridView mGridView;
    private TextView mContentTV;
    private FrameLayout mRealLayout;
    private FrameLayout mBackLayout;
    private ImageView mReplayIV;
    private ImageView mTalkIV;
    private ImageView mListenIV;
    private TextView mRealTipTV;
    private TextView mRealPlayTV;
    private ImageView mAlarmWindowIV;
    private TextView mBackTipTV;
    private CommonAdapter<Linkage> mAdapter;
    private int currentPosition;
    private Player mRealPlayer;
    private Player mBackPlayer;
    private ImageView mPlayIV;
    private ImageView mCycleIV;
    private ImageView mFileIV;
    private ImageView mVoiceIV;
    private ISeekBar mSeekBar;
    /**
     * Listen and talk flags for the live player; talk and listen are kept mutually exclusive by
     * talk and listen, and both are reset by stopPlay and replay.
     */
    private boolean mIsListen = false;
    private boolean mIsTalk = false;
    /**
     * True only between the live player's onPrepared and onError or the next stop; talk and listen
     * do nothing while it is false.
     */
    private boolean mIsRealPlay = false;
    /**
     * Set from the playback player's Info in onPrepared; it switches the pause, seek, loop and
     * voice rules between video clips and the non-video path.
     */
    private boolean mIsVideo;
    private boolean mBackIsListen = false;
    private String currentEid;
    /**
     * mIsCache becomes true on onCacheComplete or onError; in video mode, seeking and looping wait
     * for it.
     */
    private boolean mIsCache = false;
    private boolean mIsPlaying = false;
    /**
     * mEnableControl gates the pause button in video mode and the playback voice button. For video
     * it turns true only after caching ends or fails; for non-video it turns true as soon as
     * playback is prepared.
     */
    private boolean mEnableControl = false;
    /**
     * Alarm span reported by the playback player's buffer updates, in the player's position units;
     * a position of 0 means no alarm span is known yet, which disables looping for non-video
     * clips.
     */
    private int mAlarmPosition;
    private int mAlarmCount;
    /**
     * Stamp of the latest clip lookup, copied onto the linkage's tag. A retry keeps going only
     * while its linkage still carries this value, so starting a new lookup makes older retry
     * chains stop at their next failure.
     */
    private volatile long REQUEST_ID;
    private boolean isCloseWindow;
    private long mPlayTime;

    /**
     * Every player and lookup event is posted to the one mHandler, so these codes must stay
     * distinct: the 10s belong to the live player and talker, the 20s to the playback player, and
     * 101 to the clip lookup.
     */
    private static final int onRealPrepared = 10;
    private static final int onRealError = 12;

    private static final int onRealTalkConnect = 13;
    private static final int onRealTalkError = 14;

    private static final int onFindStreamFailed = 101;

    private static final int onPrepared = 20;
    private static final int onBufferUpdate = 21;
    private static final int onProgress = 22;
    private static final int onComplete = 23;
    private static final int onCacheComplete = 24;
    private static final int onError = 25;

    /**
     * Number of extra clip queries after the first one, so a lookup makes at most 11 requests.
     */
    private static final int REQUEST_MAX = 10;
    private int requestCount;

    public View getRootView() {
        return root;
    }

    public DetectorWindow(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // The layout is inflated without a parent; the resulting view is handed out through
        // getRootView.
        root = LayoutInflater.from(mContext).inflate(R.layout.window_detector, null);
        // Views must be found first because the adapter, listeners and player windows all use the
        // fields filled here.
        findView();
        setAdapter();
        setListener();

        initPlayer();
    }

    private void findView() {
        mTitleTV = (TextView) root.findViewById(R.id.tv_window_detector_title);
        mCloseIV = (ImageView) root.findViewById(R.id.iv_window_detector_close);
        mGridView = (GridView) root.findViewById(R.id.gv_window_detector_channel);
        mContentTV = (TextView) root.findViewById(R.id.tv_window_detector_content);
        mRealLayout = (FrameLayout) root.findViewById(R.id.fl_window_detector_real);
        mBackLayout = (FrameLayout) root.findViewById(R.id.fl_window_detector_back);
        mReplayIV = (ImageView) root.findViewById(R.id.iv_real_replay);
        mTalkIV = (ImageView) root.findViewById(R.id.iv_real_talk);
        mListenIV = (ImageView) root.findViewById(R.id.iv_real_listen);
        mRealTipTV = (TextView) root.findViewById(R.id.tv_real_tip);
        mRealPlayTV = (TextView) root.findViewById(R.id.tv_window_detector_play);
        mAlarmWindowIV = (ImageView) root.findViewById(R.id.iv_window_detector_back_window);
        mBackTipTV = (TextView) root.findViewById(R.id.tv_window_detector_back_tip);
        mPlayIV = (ImageView) root.findViewById(R.id.iv_back_play);
        mCycleIV = (ImageView) root.findViewById(R.id.iv_back_cycle);
        mFileIV = (ImageView) root.findViewById(R.id.iv_back_image);
        mVoiceIV = (ImageView) root.findViewById(R.id.iv_back_voice);
        mSeekBar = (ISeekBar) root.findViewById(R.id.sb_back);
    }

    private void setAdapter() {
        // Adapter over the current event's linkages; each cell is labelled with its channel number
        // and the cell at currentPosition is drawn as selected.
        mAdapter = new CommonAdapter<Linkage>(mContext, new ArrayList<>(), R.layout.item_detector_window_channel) {
            @Override
            protected void convert(ViewHolder holder, Linkage item, int position) {
                TextView channelTV = (TextView) holder.getView(R.id.tv_item_detector_window_channel_title);
                int ch = item.getCh();
                // Channel 0 is labelled the same as channel 1, so a linkage with ch 0 shows the
                // channel label followed by 1, while ch 3 shows the label followed by 3.
                channelTV.setText(ch == 0 ? mContext.getString(R.string.service_channel) + 1 : mContext.getString(R.string.service_channel) + ch);
                if (position == currentPosition) {
                    channelTV.setBackground(mContext.getResources().getDrawable(R.drawable.bg_detector_window_channel_checkedl));
                    channelTV.setTextColor(mContext.getResources().getColor(R.color.sample_red));
                } else {
                    channelTV.setBackground(mContext.getResources().getDrawable(R.drawable.bg_detector_window_channel_normal));
                    channelTV.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
        };

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the channel that is already selected does nothing; any other cell stops
                // both players, moves the selection, redraws the highlight and starts the new
                // channel through play.
                if (currentPosition == position) {
                    return;
                }
                stopPlay();
                mBackTipTV.setVisibility(View.GONE);
                currentPosition = position;
                mAdapter.notifyDataSetChanged();
                play();
            }
        });
    }

    private void setListener() {
        mCloseIV.setOnClickListener(this);
        mReplayIV.setOnClickListener(this);
        mTalkIV.setOnClickListener(this);
        mListenIV.setOnClickListener(this);
        mRealPlayTV.setOnClickListener(this);

        mPlayIV.setOnClickListener(this);
        mCycleIV.setOnClickListener(this);
        mFileIV.setOnClickListener(this);
        mVoiceIV.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Both players come from the same factory; the live one draws into mRealLayout and also
     * reports talk events, the playback one draws into mBackLayout and reports to this class.
     */
    private void initPlayer() {
        mRealPlayer = DetPlayer.newInstance();
        mRealPlayer.setPlayWindow(mRealLayout);
        mRealPlayer.setOnPlayListener(new Listener());
        mRealPlayer.setOnTalkerListener(new TalkerListener());

        mBackPlayer = DetPlayer.newInstance();
        mBackPlayer.setPlayWindow(mBackLayout);
        mBackPlayer.setOnPlayListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_window_detector_close:
                // Setting isCloseWindow before stopping ends any pending clip retry chain;
                // stopPlay runs before releasePlay, which nulls both players.
                isCloseWindow = true;
                stopPlay();
                releasePlay();
                DetectorWindowManager.getInstance().removeWindow(mContext);
                break;
            case R.id.iv_real_replay:
            case R.id.tv_window_detector_play:
                // The play prompt is hidden before replay, which may still refuse to restart
                // within two seconds of the last stream request.
                mRealPlayTV.setVisibility(View.GONE);
                replay();
                break;
            case R.id.iv_real_talk:
                talk();
                break;
            case R.id.iv_real_listen:
                listen();
                break;
            case R.id.iv_back_play:
                // In video mode pause and resume need mEnableControl. Resuming seeks to the seek
                // bar position, or to 0 when the bar is at its maximum, so a finished clip
                // restarts from the beginning.
                if (mIsVideo) {
                    if (!mEnableControl || mBackPlayer == null) {
                        return;
                    }

                    if (mIsPlaying) {
                        mIsPlaying = false;
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_play);
                        mBackPlayer.pause();
                    } else {
                        mIsPlaying = true;
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);
                        if (mSeekBar.getProgress() == mSeekBar.getMax()) {
                            mBackPlayer.seekTo(0);
                        } else {
                            mBackPlayer.seekTo(mSeekBar.getProgress());
                        }
                    }
                } else {
                    // The non-video path has no mEnableControl check and resumes in place with
                    // resume, seeking to 0 only when the bar sits at its maximum.
                    if (mIsPlaying) {
                        mIsPlaying = false;
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_play);
                        if (mBackPlayer != null) {
                            mBackPlayer.pause();
                        }
                    } else {
                        mIsPlaying = true;
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);
                        if (mSeekBar.getProgress() == mSeekBar.getMax()) {
                            if (mBackPlayer != null) {
                                mBackPlayer.seekTo(0);
                            }
                        } else {
                            if (mBackPlayer != null) {
                                mBackPlayer.resume();
                            }
                        }
                    }
                }
                break;
            case R.id.iv_back_cycle:
                cyclePlay();
                break;
            case R.id.iv_back_image:
                openActivityToBrowseBackImages();
                break;
            case R.id.iv_back_voice:
                // The playback voice toggle only acts while the clip is playing and control is
                // enabled; the voice button is only made visible for video clips in onPrepared.
                if (mBackPlayer == null || !mIsPlaying) {
                    return;
                }
                if (!mEnableControl) {
                    return;
                }
                if (mBackIsListen) {
                    mBackIsListen = false;
                    mBackPlayer.closeListen();
                    mVoiceIV.setImageResource(R.drawable.ic_detector_window_listen_off);
                } else {
                    mBackIsListen = true;
                    mBackPlayer.openListen();
                    mVoiceIV.setImageResource(R.drawable.ic_detector_window_listen);
                }
                break;
        }
    }

    private class Listener implements OnPlayListener {

        @Override
        public void onPrepared(Info info) {
            // The message is posted before mIsRealPlay is set, but the handler only reads
            // resources, so the tip update does not depend on the flag.
            mHandler.sendEmptyMessage(onRealPrepared);
            mIsRealPlay = true;
        }

        @Override
        public void onBufferUpdate(int current, Node nodeList) {

        }

        @Override
        public void onProgress(int current, Node nodeList) {

        }

        @Override
        public void onCacheComplete() {

        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(com.welnonor.detector.entity.Error error) {
            //播放出错
            mIsRealPlay = false;
            mHandler.sendEmptyMessage(onRealError);
        }
    }

    private class TalkerListener implements OnTalkerListener {

        @Override
        public void onConnect(boolean isConnect) {
            // The talk flag follows the connection result reported here, not the tap in talk, so
            // the icon and tip change only when the handler receives onRealTalkConnect.
            mIsTalk = isConnect;
            mHandler.sendEmptyMessage(onRealTalkConnect);
        }

        @Override
        public void onTalkError(com.welnonor.detector.entity.Error error) {
            //对讲出错
            mIsTalk = false;
            mHandler.sendEmptyMessage(onRealTalkError);
        }
    }

    /**
     * Messages with the same event id add channels to the current list without restarting
     * playback. A new event id clears the list, resets the selection to the first channel and
     * stops both players before the new channels are added.
     */
    public void refresh(com.welnonor.secom.frame.service.entity.Message message) {
        if (message != null) {
            Log.w(TAG, message.toString());
            String eid = message.getEid();
            if (!eid.equals(currentEid)) {
                //新事件,清空原来的listView
                mAdapter.clear();
                currentPosition = 0;
                stopPlay();
            }
            Linkage linkage = message.getLinkage();
            List<Linkage> extras = linkage.getExtras();
            // Without extras, the message's own linkage is the only channel. With extras, each
            // extra becomes a channel that takes content, server and token from the message and
            // its main linkage. An empty extras list adds nothing.
            if (extras == null) {
                // A linkage without its own tid falls back to the message's recipient, which then
                // titles the window and filters streams and clips in findBackStream.
                if (TextUtils.isEmpty(linkage.getTid())) {
                    linkage.setTid(message.getTo());
                }
                linkage.setContent(message.getContent());
                mAdapter.add(linkage);
            } else {
                if (extras.size() > 0) {
                    for (Linkage l : extras) {
                        if (TextUtils.isEmpty(l.getTid())) {
                            l.setTid(message.getTo());
                        }
                        l.setContent(message.getContent());
                        l.setServer(linkage.getServer());
                        l.setToken(linkage.getToken());
                        mAdapter.add(l);
                    }
                }
            }

            // currentEid is updated only after the channels are added, so this check still sees
            // the new event and starts playback of the first channel.
            if (!eid.equals(currentEid)) {
                currentEid = eid;
                play();
            }
        }
    }

    private void play() {
        // Starts the selected channel: the title prefers the device name over the tid, both
        // players get that channel's token and server, and the playback state from the previous
        // clip is reset before the stream request.
        Linkage linkage = mAdapter.getItem(currentPosition);
        if (linkage != null) {
            if (!TextUtils.isEmpty(linkage.getDeviceName())) {
                mTitleTV.setText(linkage.getDeviceName());
            } else {
                mTitleTV.setText(linkage.getTid());
            }
            mContentTV.setText(linkage.getContent());
            mRealPlayer.setToken(linkage.getToken());
            mRealPlayer.setServer(linkage.getServer());
            mBackPlayer.setToken(linkage.getToken());
            mBackPlayer.setServer(linkage.getServer());
            mBackPlayer.setTid(linkage.getTid());
            // Control stays off until the new clip reports prepared or its caching ends, and the
            // old alarm span must not be reused for the new clip.
            mEnableControl = false;
            mIsCache = false;
            mAlarmPosition = 0;
            mAlarmCount = 0;
            requestPlaySteam();
        }
    }

    /**
     * Resets only the live-player UI and flags and hides the lookup tip; the playback flags are
     * reset later, in play and the playback callbacks.
     */
    private void stopPlay() {
        mRealTipTV.setText(mContext.getString(R.string.detector_window_real_play_tip));
        mIsListen = false;
        mIsTalk = false;
        mIsRealPlay = false;
        mTalkIV.setImageResource(R.drawable.ic_detector_window_talk_off);
        mListenIV.setImageResource(R.drawable.ic_detector_window_listen_off);
        mBackTipTV.setVisibility(View.GONE);
        if (mRealPlayer != null) {
            mRealPlayer.stop();
        }
        if (mBackPlayer != null) {
            mBackPlayer.stop();
        }
    }

    /**
     * Players are nulled after release, which is why the click and callback paths check for null
     * players.
     */
    private void releasePlay() {
        if (mRealPlayer != null) {
            mRealPlayer.release();
            mRealPlayer = null;
        }
        if (mBackPlayer != null) {
            mBackPlayer.release();
            mBackPlayer = null;
        }
    }

    private void requestPlaySteam() {
        // This timestamp is what replay measures its two-second guard against.
        mPlayTime = System.currentTimeMillis();
        Linkage linkage = mAdapter.getItem(currentPosition);
        String netif = linkage.getNetif();
        // A non-empty network interface that is neither ethernet nor one of the two Chinese
        // prefixes meaning wired is treated as mobile data. Then the live stream is not started
        // automatically and a tip plus a play button are shown instead; an empty or wired
        // interface starts it at once.
        if (!TextUtils.isEmpty(netif) && (TextUtils.isEmpty(netif) || !(netif.equalsIgnoreCase("ethernet") || netif.startsWith("有线") || netif.startsWith("有線")))) {
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_4g_tip));
            mRealPlayTV.setVisibility(View.VISIBLE);
        } else {
            mRealPlayer.play(linkage.getStreamReal());
            mRealPlayTV.setVisibility(View.GONE);
        }

        // A fresh stamp and a zeroed retry count start a new lookup chain; any chain still running
        // for an older linkage sees a different tag and stops.
        REQUEST_ID = System.nanoTime();
        linkage.setTag(REQUEST_ID);
        requestCount = 0;

        mBackTipTV.setVisibility(View.VISIBLE);
        mBackTipTV.setText(mContext.getString(R.string.alarm_log_finding_linkage));
        findBackStream(linkage);
    }

    private void findBackStream(final Linkage linkage) {
        String eid = linkage.getEid();
        // Without an event id there is nothing to query, so the failure tip is shown at once with
        // no retries.
        if (TextUtils.isEmpty(eid)) {
            mHandler.sendEmptyMessage(onFindStreamFailed);
            return;
        }

        try {
            eid = URLEncoder.encode(eid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String server = linkage.getServer();
        String url = server + "/cms/query-clip-by-tag";
        // The query uses the session from ThingsAgent as its token, not the linkage token, and
        // sends the event id URL-encoded as the value of the eid tag.
        String session = ThingsAgent.getInstance().getArguments().getSession();
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("?tag-name=").append("eid").append("&tag-value=").append(eid).append("&token=").append(session);

        new ApiRequest<ClipResult>(stringBuilder.toString()) {
            @Override
            protected void onResponse(Headers responseHeaders, byte[] rawData) {
                super.onResponse(responseHeaders, rawData);
                Log.d(TAG, new String(rawData));
            }

            @Override
            protected void onSuccess(ClipResult response) {
                super.onSuccess(response);
                long timestamp = 0;
                String streamId = null;
                Clip target = null;
                if (response != null) {
                    Map<String, Stream> streams = response.getStreams();
                    if (streams != null) {
                        // Picks the stream whose timeline is this channel's tid and whose device
                        // videos value, once "ch" is removed, equals the channel number; for
                        // example "ch2" matches ch 2. The first match in map iteration order wins,
                        // and streamId stays null if none match.
                        for (String key : streams.keySet()) {
                            Stream stream = streams.get(key);
                            if (stream != null && stream.getTimeline() != null && stream.getTimeline().equals(linkage.getTid())) {
                                if (stream.getMeta() != null && stream.getMeta().getDev() != null) {
                                    String videos = stream.getMeta().getDev().getVideos();
                                    if (videos != null && videos.replace("ch", "").equals(String.valueOf(linkage.getCh()))) {
                                        streamId = key;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    List<Clip> clips = response.getClips();
                    if (clips != null) {
                        //毫秒
                        long timeAlarm = 0;
                        try {
                            // The alarm time is parsed as milliseconds; a missing or non-numeric
                            // value leaves it at 0.
                            timeAlarm = Long.valueOf(linkage.getTimeAlarm());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        long minus = 0;

                        // This keeps the clip whose start time is the latest one not after the
                        // alarm. For example, with the alarm at 10000 and clips starting at 4000,
                        // 8000 and 12000, the gaps are 6000 and 2000 and the 12000 clip is
                        // skipped, so the 8000 clip is chosen. A null target means no candidate has
                        // been taken yet.
                        for (Clip clip : clips) {
                            // Clips must belong to this channel's tid and to the stream chosen
                            // above. With no chosen stream, no clip passes and the lookup counts
                            // as failed.
                            if (clip == null || clip.getTrack() == null || !clip.getTrack().equals(linkage.getTid())) {
                                continue;
                            }
                            if (clip.getStream() == null || !clip.getStream().equals(streamId)) {
                                continue;
                            }
                            String ts_from = clip.getTs_from();
                            if (!TextUtils.isEmpty(ts_from)) {
                                long utcToLocal = TimeUtils.UTCToLocal(ts_from);
                                if (utcToLocal <= timeAlarm) {
                                    long temp = timeAlarm - utcToLocal;
                                    if (target == null || temp < minus) {
                                        minus = temp;
                                        target = clip;
                                    }
                                }
                            }
                        }
                        // The alarm time is passed on to playFile, not the chosen clip's start
                        // time.
                        timestamp = timeAlarm;
                    }
                }

                if (target != null) {
                    if (mBackPlayer != null) {
                        // playFile receives the clip's file id, the alarm time and the linkage's
                        // start and duration; the playback callbacks then drive the seek bar and
                        // controls.
                        mBackPlayer.playFile(target.getFid(), timestamp, linkage.getStart(), linkage.getDuration());
                    }
                } else {
                    //查询失败，稍后可能还没有产生clip，再次查询
                    if (linkage.getTag() == REQUEST_ID && !isCloseWindow) {
                        // Each retry waits two seconds before querying again; after REQUEST_MAX
                        // retries the failure tip is shown instead. For example, the first query
                        // plus 10 retries means 11 queries and about 20 seconds of waiting in
                        // total.
                        if (requestCount < REQUEST_MAX) {
                            requestCount++;
                            try {
                                //线程沉睡2秒再次查询
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.w(TAG, "第" + requestCount + "次查询失败，再次请求");
                            findBackStream(linkage);
                        } else {
                            Log.e(TAG, "查询失败，已达请求上限，停止请求");
                            mHandler.sendEmptyMessage(onFindStreamFailed);
                        }
                    }
                }
            }

            @Override
            protected void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                super.onFailed(what, url, tag, exception, responseCode, networkMillis);
                // A transport or HTTP failure shows the failure tip at once and does not retry,
                // unlike an empty result.
                mHandler.sendEmptyMessage(onFindStreamFailed);
            }
        }.get();
    }

    private void replay() {
        long current = System.currentTimeMillis();
        // Restarts are refused within 2000 ms of the last requestPlaySteam. For example, a tap
        // 1500 ms after the stream request only shows a tip, while a tap at 2500 ms restarts it.
        // replay does not update mPlayTime, so later taps are not throttled.
        if (current - mPlayTime < 2000) {
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_replay_tip));
            return;
        }
        mRealTipTV.setText(mContext.getString(R.string.detector_window_real_play_tip));
        mIsListen = false;
        mIsTalk = false;
        mIsRealPlay = false;
        mTalkIV.setImageResource(R.drawable.ic_detector_window_talk_off);
        mListenIV.setImageResource(R.drawable.ic_detector_window_listen_off);
        if (mRealPlayer != null) {
            mRealPlayer.stop();
            // The live stream is restarted directly, bypassing the mobile-data check in
            // requestPlaySteam.
            Linkage linkage = mAdapter.getItem(currentPosition);
            mRealPlayer.play(linkage.getStreamReal());
        }
    }

    /**
     * Talk needs a running live stream and no active listening. The tap only asks the player to
     * open or close talk; mIsTalk changes when TalkerListener reports the result.
     */
    private void talk() {
        //在开启视频之后才可以操作
        if (!mIsRealPlay) {
            return;
        }
        //如果在听
        if (mIsListen) {
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_stop_listen_tip));
            return;
        }
        if (mIsTalk) {
            mRealPlayer.closeTalk();
        } else {
            mRealPlayer.openTalk();
        }
    }

    /**
     * Listening is the mirror of talk but toggles its flag, tip and icon immediately, without
     * waiting for a callback.
     */
    private void listen() {
        //在开启视频之后才可以操作
        if (!mIsRealPlay) {
            return;
        }
        if (mIsTalk) {
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_stop_talk_tip));
            return;
        }
        if (mIsListen) {
            mIsListen = false;
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_listen_stop));
            mListenIV.setImageResource(R.drawable.ic_detector_window_listen_off);
            mRealPlayer.closeListen();
        } else {
            mIsListen = true;
            mRealTipTV.setText(mContext.getString(R.string.detector_window_real_listening));
            mListenIV.setImageResource(R.drawable.ic_detector_window_listen);
            mRealPlayer.openListen();
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this window; every UI change caused by a player callback goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case onRealPrepared:
                    mRealTipTV.setText(mContext.getString(R.string.detector_window_real_playing_tip));
                    break;
                case onRealError:
                    mRealTipTV.setText(mContext.getString(R.string.detector_window_real_stop_play_tip));
                    break;
                case onRealTalkConnect:
                    if (mIsTalk) {
                        mRealTipTV.setText(mContext.getString(R.string.detector_window_real_talking));
                        mTalkIV.setImageResource(R.drawable.ic_detector_window_talk);
                    } else {
                        mRealTipTV.setText(mContext.getString(R.string.detector_window_real_talk_stop));
                        mTalkIV.setImageResource(R.drawable.ic_detector_window_talk_off);
                    }
                    break;
                case onRealTalkError:
                    mRealTipTV.setText(mContext.getString(R.string.detector_window_real_talk_stop));
                    break;
                case onPrepared:
                    // A prepared clip hides the lookup tip and clears the old alarm marker. Video
                    // clips show the voice button but wait for caching before enabling control;
                    // other clips show the image button and enable control at once.
                    mBackTipTV.setVisibility(View.GONE);
                    mSeekBar.refreshAlarmProgress(0, 0);
                    if (mIsVideo) {
                        mIsPlaying = true;
                        mVoiceIV.setVisibility(View.VISIBLE);
                        mFileIV.setVisibility(View.GONE);
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);
                    } else {
                        mEnableControl = true;
                        mIsPlaying = true;
                        mVoiceIV.setVisibility(View.GONE);
                        mFileIV.setVisibility(View.VISIBLE);
                        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);
                    }
                    break;
                case onBufferUpdate:
                    // arg1 becomes both the maximum and the buffered progress. A non-zero alarm
                    // position is turned into percentages of it: with position 30, count 10 and
                    // max 120, the marker spans 25 to 33, since integer division gives 4000 / 120
                    // = 33.
                    int max = msg.arg1;
                    mSeekBar.setMax(max);
                    mSeekBar.setSecondaryProgress(max);
                    Node node = (Node) msg.obj;
                    if (node.getAlarmPosition() != 0) {
                        mAlarmPosition = node.getAlarmPosition();
                        mAlarmCount = node.getAlarmCount();
                        int start = mAlarmPosition * 100 / max;
                        int end = (mAlarmPosition + mAlarmCount) * 100 / max;
                        mSeekBar.refreshAlarmProgress(start, end);
                    }
                    break;
                case onProgress:
                    // Progress is shown one step ahead of the reported position. The alarm overlay
                    // is visible while arg1 lies from mAlarmPosition - 1 up to, but not including,
                    // mAlarmPosition - 1 + mAlarmCount; with position 30 and count 10 that is 29
                    // to 38, and it stays hidden when no alarm is known.
                    mSeekBar.setProgress(msg.arg1 + 1);
                    if (msg.arg1 < mAlarmPosition - 1 || msg.arg1 >= mAlarmPosition - 1 + mAlarmCount || mAlarmPosition == 0) {
                        mAlarmWindowIV.setVisibility(View.GONE);
                    } else {
                        mAlarmWindowIV.setVisibility(View.VISIBLE);
                    }
                    break;
                case onComplete:
                    // At the end of a clip the button shows play again; for video clips playback
                    // audio is also switched off, so the voice toggle starts from off on the next
                    // run.
                    mIsPlaying = false;
                    mPlayIV.setImageResource(R.drawable.ic_detector_play_control_play);
                    if (mIsVideo) {
                        mBackIsListen = false;
                        if (mBackPlayer != null) {
                            mBackPlayer.closeListen();
                        }
                        mVoiceIV.setImageResource(R.drawable.ic_detector_window_listen_off);
                    }
                    break;
                case onCacheComplete:
                    mIsCache = true;
                    mEnableControl = true;
                    break;
                case onError:
                    // A playback error still marks caching done and enables control, so the user
                    // can seek, loop or retry play afterwards.
                    mIsPlaying = false;
                    mIsCache = true;
                    mEnableControl = true;
                    break;
                case onFindStreamFailed:
                    mBackTipTV.setVisibility(View.VISIBLE);
                    mBackTipTV.setText(mContext.getString(R.string.device_detail_not_found_linkage));
                    break;
            }
        }
    };

    @Override
    public void onPrepared(Info info) {
        // mIsVideo is written here before the message is posted, so the handler and the click
        // handlers see the type of the current clip.
        mIsVideo = info.video;

        Message message = mHandler.obtainMessage();
        message.what = onPrepared;
        mHandler.sendMessage(message);
    }

    @Override
    public void onBufferUpdate(int current, Node nodeList) {
        Message progress = mHandler.obtainMessage();
        progress.what = onBufferUpdate;
        progress.arg1 = current;
        progress.obj = nodeList;
        mHandler.sendMessage(progress);
    }

    @Override
    public void onProgress(int current, Node nodeList) {
        // Only the position is forwarded; the node list is used on buffer updates, not on
        // progress.
        Message progress = mHandler.obtainMessage();
        progress.what = onProgress;
        progress.arg1 = current;
        mHandler.sendMessage(progress);
    }

    @Override
    public void onCacheComplete() {
        mHandler.sendEmptyMessage(onCacheComplete);
    }

    @Override
    public void onComplete() {
        mHandler.sendEmptyMessage(onComplete);
    }

    @Override
    public void onError(com.welnonor.detector.entity.Error error) {
        mHandler.sendEmptyMessage(onError);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // In video mode a drag is ignored until caching has ended. Otherwise the player seeks to
        // the released position and the UI switches to the playing state.
        if (mIsVideo && !mIsCache) {
            return;
        }
        int position = seekBar.getProgress();
        if (mBackPlayer != null) {
            mBackPlayer.seekTo(position);
        }

        mIsPlaying = true;
        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);
    }

    private void cyclePlay() {
        // Looping needs a fully cached video clip, or for other clips a known alarm position from
        // a buffer update; when allowed, the UI switches to playing and the player loops over its
        // key frames.
        if (mIsVideo && !mIsCache) {
            return;
        }
        if (!mIsVideo && mAlarmPosition == 0) {
            return;
        }
        mIsPlaying = true;
        mPlayIV.setImageResource(R.drawable.ic_detector_play_control_pause);

        if (mBackPlayer != null) {
            mBackPlayer.cyclePlayKeyFrame();
        }
    }

    private void openActivityToBrowseBackImages() {
        Intent intent0 = new Intent();
        // The broadcast carries the channel's tid, alarm time and the playback player's node list.
        // The list is read here, before releasePlay nulls the player at the end of this method.
        intent0.setAction("DETECTOR_ACTION");
        Linkage linkage = mAdapter.getItem(currentPosition);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tid", linkage.getTid());
        bundle.putSerializable("timestamp", linkage.getTimeAlarm());
        bundle.putSerializable("list", (ArrayList) mBackPlayer.getNodeList());
        intent0.putExtras(bundle);
        mContext.sendBroadcast(intent0);

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mContext, MainActivity.class));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be an
        // activity; CLEAR_TOP brings an existing MainActivity to the front instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);

        // The popup closes itself after handing off, with the same stop, release and remove order
        // as the close button.
        stopPlay();
        releasePlay();
        DetectorWindowManager.getInstance().removeWindow(mContext);
    }
}
