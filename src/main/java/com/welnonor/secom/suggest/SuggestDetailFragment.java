/*
 * Shows one feedback item passed in as a serialized argument, together with its reply thread and
 * its open or closed state, and lets the user reply to it, close it and rate it. newInstance
 * stores the item in the arguments, onCreate reads it back into mSuggest, and onActivityCreated
 * calls init, which builds the reply adapter before update fills every view. mSuggest is the
 * shared state: the reply, close and evaluate requests each replace it with the item the server
 * returns and call update to redraw. A successful close leads straight into the rating dialog, so
 * evaluation follows closing.
 */
package com.welnonor.secom.suggest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.suggest.Post;
import com.welnonor.secom.entity.suggest.Suggest;
import com.welnonor.secom.entity.suggest.SuggestProvider;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.HttpsApiRequest;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.widget.EvaluateDialog;
import com.welnonor.secom.utils.TimeUtils;
import com.google.gson.Gson;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.widget.scroll.ScrollListView;

import java.util.ArrayList;

/**
 * 意见列表详情页面
 */
public class SuggestDetailFragment extends BaseFragment {

    /**
     * Each Id annotation names the layout view that the field stands for; the fields are first
     * used in init, after the view has been inflated.
     */
    @Id(id = R.id.tb_suggest_detail)
    private BaseToolBar mToolbar;

    @Id(id = R.id.tv_item_suggest_detail_time)
    private TextView mTimeTV;

    @Id(id = R.id.tv_item_suggest_detail_type)
    private TextView mTypeTV;

    @Id(id = R.id.tv_item_suggest_detail_title)
    private TextView mTitleTV;

    @Id(id = R.id.tv_item_suggest_detail_content)
    private TextView mContentTV;

    /**
     * Shows the reply-count label that update builds from the tip text and the number of posts.
     */
    @Id(id = R.id.tv_suggest_detail_reply)
    private TextView mReplyTV;

    //回复内容列表
    @Id(id = R.id.lv_suggest_detail)
    private ScrollListView mListView;

    @Id(id = R.id.tv_suggest_detail_nickname)
    private TextView mNicknameTV;

    @Id(id = R.id.tv_suggest_detail_status)
    private TextView mStatusTV;

    /**
     * The reply input and the send label are hidden by update once the item is closed.
     */
    @Id(id = R.id.et_suggest_detail_reply)
    private EditText mReplyEt;

    @Id(id = R.id.tv_suggest_detail_ask)
    private TextView mAskTV;

    /**
     * Created in setAdapter; update calls clear and addAll on it, so setAdapter has to run before
     * the first update.
     */
    private CommonAdapter<Post> mAdapter;

    /**
     * The item on screen; it stays null when no arguments were given, and update then leaves the
     * views as laid out. Server responses replace it.
     */
    private Suggest mSuggest;
    /**
     * The rating bar and the evaluation text are made visible only for closed items.
     */
    @Id(id = R.id.rb_suggest_detail_score)
    private RatingBar mRatingBar;
    @Id(id = R.id.tv_suggest_detail_evaluate)
    private TextView mEvaluateTV;
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String SUGGEST = "SUGGEST";

    /**
     * The item goes into the fragment arguments through putSerializable, so Suggest must be
     * Serializable. Arguments are kept when the fragment is recreated, and onCreate reads the item
     * back from them.
     */
    public static SuggestDetailFragment newInstance(Suggest suggest) {
        SuggestDetailFragment fragment = new SuggestDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(SUGGEST, suggest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSuggest = (Suggest) getArguments().getSerializable(SUGGEST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_suggest_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.suggest_detail_title));
        // init needs the inflated views, so it runs here and not in onCreate.
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {

        mNicknameTV.setText(getJYNickname());

        // Tapping the status label offers to close the item; showCloseDialog ignores the tap once
        // the item is closed.
        mStatusTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseDialog();
            }
        });

        mAskTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply();
            }
        });

        // The adapter must exist before update fills it.
        setAdapter();

        update();
    }

    private void update() {

        if (mSuggest != null) {
            // The stored time is converted from UTC to local time before it is formatted for
            // display.
            mTimeTV.setText(TimeUtils.showTime(TimeUtils.UTCToLocal(mSuggest.getTime())));
            mTypeTV.setText(SuggestProvider.getTypeName(getBase(), mSuggest.getType()));
            mTitleTV.setText(mSuggest.getTitle());
            mContentTV.setText(mSuggest.getContent());
            // For example, with three posts the label reads the tip text followed by " 3". getPost
            // must not return null here or in addAll below.
            String replyTip = getString(R.string.suggest_detail_reply_tip) + " " +
                    mSuggest.getPost().size();
            mReplyTV.setText(replyTip);
            // Clearing first stops posts from piling up when update runs again after each server
            // response.
            mAdapter.clear();
            mAdapter.addAll(mSuggest.getPost());

            if (mSuggest.isClosed()) {
                mReplyEt.setVisibility(View.GONE);
                mAskTV.setVisibility(View.GONE);
                mStatusTV.setText(getString(R.string.suggest_detail_status_close));
                mStatusTV.setTextColor(getResources().getColor(R.color.gray_a8));
                mRatingBar.setVisibility(View.VISIBLE);
                mEvaluateTV.setVisibility(View.VISIBLE);
                mRatingBar.setRating(mSuggest.getScore());
                // A null or empty evaluation shows the placeholder tip instead of blank text.
                if (TextUtils.isEmpty(mSuggest.getEvaluate())) {
                    mEvaluateTV.setText(getString(R.string.suggest_detail_not_evaluate_tip));
                } else {
                    mEvaluateTV.setText(mSuggest.getEvaluate());
                }
            } else {
                mStatusTV.setText(getString(R.string.suggest_detail_status_open));
                mStatusTV.setTextColor(getResources().getColor(R.color.deep_green));
            }
        }

    }

    private void setAdapter() {
        // The adapter starts with an empty list, and update fills it from mSuggest.
        mAdapter = new CommonAdapter<Post>(getBase(), new ArrayList<Post>(), R.layout.item_suggest_detail_post) {
            @Override
            protected void convert(ViewHolder holder, Post post, int position) {
                holder.setText(R.id.tv_item_suggest_detail_post_time, TimeUtils.showTime(TimeUtils.UTCToLocal(post.getTime())));
                holder.setText(R.id.tv_item_suggest_detail_post_content, post.getContent());
                TextView nicknameTV = (TextView) holder.getView(R.id.tv_item_suggest_detail_post_nickname);
                nicknameTV.setText(post.getUser());
                ImageView avatar = (ImageView) holder.getView(R.id.iv_item_suggest_detail_post_avatar);
                // A post whose user id matches the item's author gets the theme colour and the
                // own-avatar drawable; every other post gets orange and the other avatar. equals
                // is called on the post's id, so it must not be null.
                if (post.getUserid().equals(mSuggest.getUserid())) {
                    nicknameTV.setTextColor(getResources().getColor(R.color.theme_color));
                    avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_login_jy_avatar));
                } else {
                    nicknameTV.setTextColor(getResources().getColor(R.color.sample_orange));
                    avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_suggest_detail_avatar_other));
                }
            }
        };

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void reply() {
        // Trimming means input made only of whitespace counts as empty, and nothing is sent.
        String content = mReplyEt.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            return;
        }

        // Uses the id of the item on screen, so mSuggest must be set by this point.
        reply(mSuggest.getId(), content);
    }

    private void reply(String id, String content) {
        String token = getJYCookie();
        // The session token and the item id go in the query string; the reply text goes in the
        // body.
        String url = "https://service.example:8443" + "/suggest/reply?" + "token=" + token + "&id=" + id;
        // Gson turns the string into a quoted and escaped JSON literal. For example, a"b becomes
        // "a\"b", so the body is {"content":"a\"b"}.
        String body = "{\"content\":" + new Gson().toJson(content) + "}";
        mLog.w(body);
        new HttpsApiRequest<Suggest>(url) {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onSuccess(Suggest suggest) {
                super.onSuccess(suggest);
                // The input is cleared only on success; after a failure the text stays so the user
                // can send it again.
                mReplyEt.setText(null);
                showToast(getString(R.string.suggest_detail_reply_succeed));
                // The server returns the updated item. A null response keeps the current display,
                // and the cleared input and the toast still apply.
                if (suggest != null) {
                    mSuggest = suggest;
                    update();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorInfo) {
                super.onFailure(errorCode, errorInfo);
                showToast(getString(R.string.suggest_detail_reply_failed));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Hides the progress dialog that onStart opened.
                hideDialog();
            }
        }.addBody(body).post();
    }

    private void showCloseDialog() {
        // A closed item cannot be closed again, so no dialog is shown.
        if (mSuggest.isClosed()) {
            return;
        }

        // The cancel button has a null listener, so it only dismisses the dialog; only the confirm
        // button calls close.
        new AlertDialog.Builder(getBase())
                .setTitle(getString(R.string.suggest_detail_status_dialog_title))
                .setMessage(getString(R.string.suggest_detail_status_dialog_message))
                .setNegativeButton(getString(R.string.suggest_detail_status_dialog_cancel), null)
                .setPositiveButton(getString(R.string.suggest_detail_status_dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .create()
                .show();

    }

    private void close() {
        // Unlike reply and evaluate, the close request is a GET with no body.
        String url = "https://service.example:8443" + "/suggest/close?" + "token=" + getJYCookie() + "&id=" + mSuggest.getId();
        new HttpsApiRequest<Suggest>(url) {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onSuccess(Suggest suggest) {
                super.onSuccess(suggest);
                if (suggest != null) {
                    mSuggest = suggest;
                    update();
                }

                // The rating dialog opens after any successful close, even when the response
                // carries no item.
                showEvaluateDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }
        }.get();
    }

    private void showEvaluateDialog() {
        new EvaluateDialog(getBase())
                .setOnConfirmListener(new EvaluateDialog.OnConfirmListener() {
                    @Override
                    public void onResult(EvaluateDialog dialog, int score, String content) {
                        dialog.dismiss();
                        // The dialog is dismissed before the request starts, so the progress
                        // dialog is not stacked on top of it.
                        evaluate(score, content);
                    }
                })
                .show();
    }

    private void evaluate(int score, String reply) {
        String url = "https://service.example:8443" + "/suggest/evaluate?" + "token=" + getJYCookie() + "&id=" + mSuggest.getId();
        // The score is written as a bare number and the text as an escaped JSON string. For
        // example, score 4 with text ok gives {"score":4, "content":"ok"}.
        String body = "{\"score\":" + score + ", \"content\":" + new Gson().toJson(reply) + "}";
        mLog.w(body);
        new HttpsApiRequest<Suggest>(url) {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onSuccess(Suggest suggest) {
                super.onSuccess(suggest);
                if (suggest != null) {
                    mSuggest = suggest;
                    update();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }
        }.addBody(body).post();
    }

}
