/*
 * Shows one conversation's messages, picked by the tid argument, in a list that draws each Message
 * with a server or a local row layout according to isLocal. Each onStart clears the list and loads
 * the latest 20. Pulling to refresh loads the 20 before mThings' last mid, and parserMessage
 * prepends each page while moving that mid. Live messages for this tid arrive through
 * issueMessage, pass through mHandler and are appended. After a 503 on the newer URL scheme,
 * mOldVersionApi stays set and every later URL uses the older scheme.
 */
package com.welnonor.secom.contact;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.lyx.frame.adapter.abs.MultiAdapter;
import com.lyx.frame.adapter.abs.Proxy;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.permission.PermissionManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the tid that onCreate reads back.
     */
    public static final String TID = "Tid";

    public static ChatFragment newInstance(String tid) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TID, tid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Id(id = R.id.sv_chat) private SwipeRefreshLayout mSwipeRefreshLayout;
    @Id(id = R.id.lv_chat) private ListView mListView;
    @Id(id = R.id.tb_chat) private BaseToolBar mToolbar;
    @Id(id = R.id.tv_chat_message_count) private TextView mMessageCountTV;

    private String mTid;
    private Things mThings;
    private MultiAdapter<Message> mAdapter;

    /**
     * Starts true so the first load scrolls to the end; onScroll keeps it current after that.
     */
    private boolean mIsBottom = true;
    /**
     * Counts live messages appended while the list is scrolled away from the bottom; it drops back
     * to zero when the bottom is reached.
     */
    private int mUnReadCount;

    /**
     * 新接口返回503时置为true，之后改用旧版接口
     */
    private boolean mOldVersionApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onServiceBinder() {
        super.onServiceBinder();
    }

    private void init() {
        // Looks up the Things record for mTid. Its name becomes the title, falling back to the tid
        // itself when the name is empty, and its last mid drives paging.
        mThings = ThingsAgent.getInstance().getThingsManager().getThings(mTid);
        setTitle(TextUtils.isEmpty(mThings.getName()) ? mTid : mThings.getName());
        setAdapter();
    }

    private void setAdapter() {
        // The adapter starts empty; onStart and the refresh listener fill it. The two proxies
        // split rows by isLocal, so each message matches exactly one of them.
        mAdapter = new MultiAdapter<>(getBase(), new ArrayList<Message>());
        mAdapter.addProxy(new Proxy<Message>() {
            @Override
            public boolean isApplyFromViewType(Message message, int position) {
                return !message.isLocal();
            }

            @Override
            public void convert(ViewHolder holder, Message message, int position) {
                TextView contentTV = (TextView) holder.getView(R.id.tv_item_chat_list_server_content);
                if (TextUtils.isEmpty(message.getContent())) {
                    contentTV.setVisibility(View.GONE);
                } else {
                    contentTV.setVisibility(View.VISIBLE);
                    contentTV.setText(message.getContent());
                }
                ImageView imageIV = (ImageView) holder.getView(R.id.iv_item_chat_list_server_content);
                // The image path is opened and decoded on the calling thread every time the row is
                // bound, and only when storage read permission is granted. A missing file or a
                // denied permission shows the placeholder instead. Row views are reused, so the
                // else branch must clear and hide any image left from an earlier message.
                if (message.getImage() != null) {
                    imageIV.setVisibility(View.VISIBLE);
                    if (PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        try {
                            imageIV.setImageBitmap(decodeAndClose(new FileInputStream(message.getImage())));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            imageIV.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                        }
                    }else {
                        imageIV.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                    }
                    imageIV.setTag(message.getUrl());
                } else {
                    imageIV.setImageDrawable(null);
                    imageIV.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_chat_list_server;
            }
        });
        // Mirror of the server proxy using the local layout and ids; a change to one row's binding
        // usually needs the same change here.
        mAdapter.addProxy(new Proxy<Message>() {
            @Override
            public boolean isApplyFromViewType(Message message, int position) {
                return message.isLocal();
            }

            @Override
            public void convert(ViewHolder holder, Message message, int position) {
                TextView contentTV = (TextView) holder.getView(R.id.tv_item_chat_list_local_content);
                if (TextUtils.isEmpty(message.getContent())) {
                    contentTV.setVisibility(View.GONE);
                } else {
                    contentTV.setVisibility(View.VISIBLE);
                    contentTV.setText(message.getContent());
                }
                ImageView imageIV = (ImageView) holder.getView(R.id.iv_item_chat_list_local_content);
                if (message.getImage() != null) {
                    imageIV.setVisibility(View.VISIBLE);
                    if (PermissionManager.checkPermission(getBase(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        try {
                            imageIV.setImageBitmap(decodeAndClose(new FileInputStream(message.getImage())));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            imageIV.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                        }
                    }else {
                        imageIV.setImageDrawable(getResources().getDrawable(R.mipmap.image_empty_fresco));
                    }
                    imageIV.setTag(message.getUrl());
                } else {
                    imageIV.setImageDrawable(null);
                    imageIV.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_chat_list_local;
            }
        });
        mListView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_color));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                // The URL depends on two flags. For tid abc with no last mid on the new scheme it
                // is /message/last?of=abc&limit=20. With last mid m9 it adds &dir=before&mid=m9 to
                // fetch the page older than m9.
                String url = mOldVersionApi ? TextUtils.isEmpty(mThings.getLastMid()) ?
                        "/get_msg_of?tid=" + mTid + "&mode=last&cnt=20" :
                        "/get_msg_of?tid=" + mTid + "&mode=before&cnt=20&dir=before&mid=" + mThings.getLastMid() :
                        TextUtils.isEmpty(mThings.getLastMid()) ?
                        "/message/last?of=" + mTid + "&limit=20" :
                        "/message/last?of=" + mTid + "&limit=20&dir=before&mid=" + mThings.getLastMid();
                loadMessage(url);
            }
        });
        // Shows the spinner for the first load, which onStart begins; loadMessage's onFinish hides
        // it.
        mSwipeRefreshLayout.setRefreshing(true);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Bottom means the last item is visible, and an empty list also counts because 0 +
                // 0 equals 0. Reaching the bottom resets and hides the unread counter.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    mIsBottom = true;
                    mUnReadCount = 0;
                    mMessageCountTV.setVisibility(View.GONE);
                } else {
                    mIsBottom = false;
                }
            }
        });
        mMessageCountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListView.setSelection(mAdapter.getCount());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: the list is emptied and the latest 20 requested again, so none
        // shows twice.
        mAdapter.clear();
        // Relies on setAdapter having run in onActivityCreated, which comes before onStart, so
        // mAdapter is already built here.
        loadMessage();
    }

    private void loadMessage() {
        // Same first-page URL as a refresh with no last mid, in whichever scheme mOldVersionApi
        // selects.
        loadMessage(mOldVersionApi ? "/get_msg_of?tid=" + mTid + "&mode=last&cnt=20" : "/message/last?of=" + mTid + "&limit=20");
    }

    private void loadMessage(String url) {
        new Request<Result>(url) {
            @Override
            public void onSuccess(Result result) {
                // A null result leaves the list unchanged, and parserMessage also ignores a null
                // list.
                if (result != null) {
                    parserMessage(result.getResult());
                }
            }

            @Override
            public void onFailure(int rspCode, String errMsg) {
                // Only the first 503 on the new scheme retries. The flag is set before
                // loadMessage() so the retry uses the old URL, and a 503 there is not retried.
                // Other failures are dropped silently.
                if (rspCode == 503 && !mOldVersionApi) {
                    mOldVersionApi = true;
                    loadMessage();
                }
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, ending the spinner started by the first
                // load or by a pull.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.send();
    }

    private static Bitmap decodeAndClose(FileInputStream in) {
        try {
            // decodeStream returns null for data it cannot decode, which leaves the ImageView
            // empty. The finally block closes the stream whether decoding returns or throws.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void parserMessage(List<Message> list) {
        if (list == null) {
            return;
        }
        // Each message's mid overwrites lastMid, so after the loop it holds the mid of the list's
        // last element, which the next refresh pages from. Inserting each one at index 0 reverses
        // the page above the existing rows: server order m3, m2, m1 becomes rows m1, m2, m3.
        // Messages whose transform returns false still move lastMid but are not shown.
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            mThings.setLastMid(message.getMid());
            if (message.transform(getBase())) {
                mAdapter.insert(message, 0);
            }
        }
        // The view jumps to the end only if the user was already at the bottom.
        if (mIsBottom) {
            mListView.setSelection(mAdapter.getCount());
        }
    }

    @Override
    protected boolean registerIssueMessage() {
        return true;
    }

    private static final int issueMessage = 10;
    /**
     * A Handler made without a Looper binds to the thread that creates the fragment, so
     * handleMessage updates the adapter on that thread, whichever thread called issueMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == issueMessage) {
                Message message = (Message) msg.obj;
                mAdapter.add(message);
                // At the bottom the list follows the new row. Otherwise the unread count grows and
                // the badge shows it; three arrivals show 3 followed by the new-message string.
                if (mIsBottom) {
                    mListView.setSelection(mAdapter.getCount());
                } else {
                    mUnReadCount++;
                    mMessageCountTV.setVisibility(View.VISIBLE);
                    mMessageCountTV.setText(mUnReadCount + getString(R.string.base_layout_message_new));
                }
                // With ten rows or fewer the list jumps to the end even when mIsBottom is false.
                if (mAdapter.getCount() <= 10) {
                    mListView.setSelection(mAdapter.getCount());
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected boolean issueMessage(Message message) {
        // Matches both directions of the conversation, messages to or from this tid. A match is
        // queued and reported as handled with true; anything else goes to the base class.
        if (mTid.equals(message.getTo()) || mTid.equals(message.getFrom())) {
            android.os.Message msg = mHandler.obtainMessage();
            msg.what = issueMessage;
            msg.obj = message;
            mHandler.sendMessage(msg);
            return true;
        }
        return super.issueMessage(message);
    }

    /**
     * Response wrapper whose result list is handed to parserMessage.
     */
    private class Result {
        private List<Message> result;

        public List<Message> getResult() {
            return result;
        }

        public void setResult(List<Message> result) {
            this.result = result;
        }
    }

}
