/*
 * Shows a scrollable news list whose rows come from the "/get_news_info" request.
 * onActivityCreated wires the click listener and a MultiAdapter. It then loads right away if a
 * service binder already exists; otherwise onServiceBinder triggers the load once the service
 * connects. The adapter picks one of eight Proxy row renderers by each News item's type code (0 to
 * 7). Every renderer sizes its images from the screen width. Tapping a row that carries a URL
 * opens it in a WebFragment, and a dialog is shown while a request is running.
 */
package com.welnonor.secom.home;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.News;
import com.welnonor.secom.entity.NewsInfo;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FrescoUtils;
import com.welnonor.secom.utils.TimeUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.lyx.frame.adapter.abs.MultiAdapter;
import com.lyx.frame.adapter.abs.Proxy;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：新闻列表页
 */
public class NewsFragment extends BaseFragment {

    @Id(id = R.id.tb_news_list)
    private BaseToolBar mToolbar;
    @Id(id = R.id.lv_news_list)
    private ListView mListView;

    /**
     * Created in setAdapter. The request callbacks and the click listener read it, so no load may
     * start before init has run.
     */
    private MultiAdapter<News> mNewsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to container, because the fragment framework adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.home_news_title));
        // init has to come before loadNews, since the request callbacks write into mNewsAdapter,
        // which init creates.
        init();
        // When the service is not bound yet, loading is deferred to onServiceBinder, so a single
        // call site handles each case.
        if (null != getServiceBinder()) {
            loadNews();
        }
        // Records a page-usage event with the fixed code 101 each time the activity is created.
        UsageManager.getInstance().pageUsage(101);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        // The listener is attached before the adapter exists. That is fine, because it reads
        // mNewsAdapter only when a row is clicked.
        setOnListener();
        setAdapter();
    }

    /**
     * 连接服务成功的回掉
     */
    @Override
    protected void onServiceBinder() {
        super.onServiceBinder();
        // Runs once the service connects and covers the case where onActivityCreated found no
        // binder. If both paths fire, clear-then-add in onSuccess keeps the list from doubling.
        loadNews();
    }

    /** 绑定监听器 */
    private void setOnListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the ListView and maps straight to the adapter's list,
                // because the list has no headers added.
                News news = mNewsAdapter.getItem(position);
                if (null == news) {
                    return;
                }
                // Rows without a URL ignore the click, so text-only or placeholder items stay
                // inert.
                if (!TextUtils.isEmpty(news.getUrl())) {
                    getBase().switchFragment(WebFragment.newInstance(news.getUrl()), true);
                }
            }
        });
    }

    /** 设置适配器 */
    private void setAdapter() {
        // getView() is non-null here because this runs from onActivityCreated, after onCreateView
        // has returned the layout. The empty view stays visible until the first non-empty load and
        // reappears if a load yields zero items.
        View nullView = getView().findViewById(R.id.view_news_list_empty);
        mListView.setEmptyView(nullView);

        // Starts with an empty list, which the request callbacks fill later.
        mNewsAdapter = new MultiAdapter<>(getBase(), new ArrayList<News>());
        // 大图
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                // Type 1 is a single full-width image. Each proxy claims only its own type code,
                // so the type alone chooses the row layout.
                return 1 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_image_big_title, item.getTitle());
                holder.setText(R.id.tv_item_home_image_big_source, item.getSource());
                holder.setText(R.id.tv_item_home_image_big_time, TimeUtils.showTime(item.getTime()));
                // Both branches set the visibility, because rows can be reused. A row that last
                // showed an ad would otherwise keep its label.
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_big_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_big_ad).setVisibility(View.GONE);
                }
                SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_big_img);
                int width = DpiUtils.getWidth() - DpiUtils.dipTopx(16);
                // Uses integer math with a 7:3 ratio. With a 1080 px screen and dipTopx(16) giving
                // 48, width is 1032 and height is 1032 / 7 * 3 = 147 * 3 = 441.
                int height = width / 7 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_big;
            }
        });
        // 左图
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 2 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_image_left_title, item.getTitle());
                holder.setText(R.id.tv_item_home_image_left_source, item.getSource());
                holder.setText(R.id.tv_item_home_image_left_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_left_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_left_ad).setVisibility(View.GONE);
                }

                SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_left_img);
                // The image takes a third of the padded width. With the same 1080 and 48, width is
                // 1032 / 3 = 344 and height is 344 / 4 * 3 = 258.
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(16)) / 3;
                int height = width / 4 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_left;
            }
        });
        // 右图
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 3 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_image_right_title, item.getTitle());
                holder.setText(R.id.tv_item_home_image_right_source, item.getSource());
                holder.setText(R.id.tv_item_home_image_right_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_right_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_right_ad).setVisibility(View.GONE);
                }
                SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_right_img);
                // Same sizing as the left-image row. Only the layout places the picture on the
                // other side.
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(16)) / 3;
                int height = width / 4 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_right;
            }
        });
        // 多图
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 4 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_image_multi_title, item.getTitle());
                holder.setText(R.id.tv_item_home_image_multi_source, item.getSource());
                holder.setText(R.id.tv_item_home_image_multi_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_multi_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_multi_ad).setVisibility(View.GONE);
                }

                // Subtracts 20 dp instead of 16, leaving room for the gaps between three images.
                // If dipTopx(20) gives 60, width is 1020 / 3 = 340 and height is 340 / 4 * 3 =
                // 255.
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(20)) / 3;
                int height = width / 4 * 3;

                // An empty image field issues no load, and that slot is cleared instead.
                if (!TextUtils.isEmpty(item.getImage1())) {
                    SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_multi_img_one);
                    FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
                } else {
                    ((SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_one)).setImageURI((Uri) null);
                }
                if (!TextUtils.isEmpty(item.getImage2())) {
                    SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_multi_img_two);
                    FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage2(), width, height);
                } else {
                    ((SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_two)).setImageURI((Uri) null);
                }
                if (!TextUtils.isEmpty(item.getImage3())) {
                    SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_image_multi_img_three);
                    FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage3(), width, height);
                } else {
                    ((SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_three)).setImageURI((Uri) null);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_multi;
            }
        });
        // 文本
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 5 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_text_title, item.getTitle());
                // Only the text row shows the content field.
                holder.setText(R.id.tv_item_home_text_content, item.getContent());
                holder.setText(R.id.tv_item_home_text_source, item.getSource());
                holder.setText(R.id.tv_item_home_text_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_text_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_text_ad).setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_text;
            }
        });
        // 视屏
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 6 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_video_title, item.getTitle());
                holder.setText(R.id.tv_item_home_video_source, item.getSource());
                holder.setText(R.id.tv_item_home_video_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_video_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_video_ad).setVisibility(View.GONE);
                }
                SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_video_img);
                int width = DpiUtils.getWidth() - DpiUtils.dipTopx(16);
                // The video thumbnail is full padded width at 2:1, so 1032 gives 516.
                int height = width / 2;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_video;
            }
        });
        // 语音
        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                return 7 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_voice_title, item.getTitle());
                holder.setText(R.id.tv_item_home_voice_source, item.getSource());
                holder.setText(R.id.tv_item_home_voice_time, TimeUtils.showTime(item.getTime()));
                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_voice_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_voice_ad).setVisibility(View.GONE);
                }
                SimpleDraweeView simpleDraweeView = holder.getView(R.id.sv_item_home_voice_img);
                // Sets the URI directly instead of using FrescoUtils.loadImage, so no target size
                // is passed. An empty image field sets null, which clears a reused view.
                simpleDraweeView.setImageURI(TextUtils.isEmpty(item.getImage1()) ? null : Uri.parse(item.getImage1()));
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_voice;
            }
        });

        mNewsAdapter.addProxy(new Proxy<News>() {
            @Override
            public boolean isApplyFromViewType(News item, int position) {
                // Type 0 gets a fixed default layout.
                return item.getItemType() == 0;
            }

            // Binds nothing: the row shows whatever the default layout contains, whatever the item
            // holds.
            @Override
            public void convert(ViewHolder holder, News item, int position) {

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_default;
            }
        });
        // The adapter is set only after all proxies are added, so the first layout pass already
        // knows every row type.
        mListView.setAdapter(mNewsAdapter);
    }

    private void loadNews() {
        // The type parameter tells the request to deliver the response as a List of News. send()
        // starts it right away.
        new Request<List<News>>("/get_news_info") {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onSuccess(List<News> newses) {
                // A null result leaves the current rows in place. A non-null one replaces them
                // all, and an empty list empties the view.
                if (null != newses) {
                    mNewsAdapter.clear();
                    mNewsAdapter.addAll(newses);
                }
            }

            /**
             * 失败信息中可能带有新闻数据的 JSON，尝试解析并显示
             */
            @Override
            public void onFailure(int errno, String errmsg) {
                super.onFailure(errno, errmsg);
                // Any parse or adapter error is printed and swallowed, so a failed load leaves the
                // rows already shown untouched.
                try {
                    if (!TextUtils.isEmpty(errmsg)) {
                        Gson gson = new Gson();
                        NewsInfo newsInfo = gson.fromJson(errmsg, NewsInfo.class);
                        if (null != newsInfo) {
                            mNewsAdapter.clear();
                            mNewsAdapter.addAll(newsInfo.getNewsList());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Pairs with showDialog in onStart, so the dialog closes when the request
                // finishes.
                hideDialog();
            }
        }.send();
    }
}
