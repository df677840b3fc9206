/*
 * Builds the home tab: a slide banner, three grids of feature tiles and a feed of news items in
 * several layouts. Once the host activity exists, onActivityCreated wires the click handlers and
 * creates empty adapters. Each onStart then refills the grids from ProjectFactory and requests
 * slides and news from the server. Most taps open a BaseActivity whose "fragment_name" extra names
 * the fragment to show, plus a "url" extra for web pages. A separate chain (showAlarm,
 * requestForeignKey, alarm, sendAlarmReport) fetches a key, optionally takes a location fix and
 * pushes an AlarmReport through ThingsSDK.
 */
package com.welnonor.secom.home;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.district.DistrictResult;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.MainActivity;
import com.welnonor.secom.R;
import com.welnonor.secom.detector.AlarmLogFragment;
import com.welnonor.secom.entity.AlarmReport;
import com.welnonor.secom.entity.AlarmThings;
import com.welnonor.secom.entity.News;
import com.welnonor.secom.entity.NewsInfo;
import com.welnonor.secom.entity.Project;
import com.welnonor.secom.entity.ProjectFactory;
import com.welnonor.secom.entity.SlideImage;
import com.welnonor.secom.entity.SlideInfo;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseActivity;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.repair.RepairFragment;
import com.welnonor.secom.suggest.SuggestFragment;
import com.welnonor.secom.utils.DpiUtils;
import com.welnonor.secom.utils.FrescoUtils;
import com.welnonor.secom.utils.GPSUtil;
import com.welnonor.secom.utils.MapBuilder;
import com.welnonor.secom.utils.TimeUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.MultiAdapter;
import com.lyx.frame.adapter.abs.Proxy;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.lyx.frame.permission.PermissionManager;
import com.lyx.frame.slide.SlideView;
import com.lyx.frame.widget.scroll.ScrollGridView;
import com.lyx.frame.widget.scroll.ScrollListView;
import com.lyx.utils.CWUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Created lazily by showAlarm on first use and reused after that, so its result listener is
     * attached only once.
     */
    private AlarmDialog mAlarmDialog;

    @Id(id = R.id.sv_home)
    private SlideView<SlideImage> mSlideView;
    @Id(id = R.id.gv_home_function)
    private ScrollGridView mFunctionGV;
    /**
     * The three grid adapters start empty in setAdapter and are filled in onStart. Click handlers
     * look up the tapped Project through them by position.
     */
    private CommonAdapter<Project> mFunctionAdapter;
    @Id(id = R.id.gv_home_basic)
    private ScrollGridView mBasicGV;
    private CommonAdapter<Project> mBasicAdapter;
    @Id(id = R.id.gv_home_query)
    private ScrollGridView mQueryGV;
    private CommonAdapter<Project> mQueryAdapter;
    @Id(id = R.id.lv_home_hot)
    private ScrollListView mListView;
    /**
     * Holds the news feed. Each item is drawn by the proxy whose item type matches, with types 0
     * to 7 registered in setAdapter.
     */
    private MultiAdapter<News> mNewsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapters and listeners are set up here rather than in onCreateView. Fragment lifecycle
        // runs onActivityCreated before onStart, so the adapters exist before onStart calls
        // clear() on them.
        init();
    }

    private void init() {
        //设置监听
        setOnListener();
        //设置适配器
        setAdapter();
    }

    @Override
    public void onStart() {
        // Tiles are rebuilt on every start, so a change in the user arguments shows up when the
        // user returns to this tab. Each adapter is cleared first so the lists do not pile up
        // duplicates.
        super.onStart();
        // ProjectFactory needs a Context; without one the grids keep their old contents, but the
        // slide and news requests below still run.
        if (getContext() != null) {
            mFunctionAdapter.clear();
            mFunctionAdapter.addAll(ProjectFactory.getFunctionList(getUserArguments(), getContext()));
            mBasicAdapter.clear();
            mBasicAdapter.addAll(ProjectFactory.getBasicList(getUserArguments(), getContext()));
            mQueryAdapter.clear();
            mQueryAdapter.addAll(ProjectFactory.getMainList(getUserArguments(), getContext()));
        }
        // Both network loads repeat on each start. They replace adapter contents rather than
        // appending to them.
        loadSlide();
        loadNews();
    }

    private void setOnListener() {
        // The banner is half the screen width tall, a 2:1 frame; for a width of 1080 px it is 540
        // px.
        int height = DpiUtils.getWidth() / 2;
        mSlideView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mSlideView.setOnItemClickListener(new SlideView.OnItemClickListener<SlideImage>() {
            @Override
            public void onItemClick(SlideImage data, int position) {
                // Slides without a URL are not clickable; the rest open WebFragment with that
                // address.
                if (!TextUtils.isEmpty(data.getUrl())) {
                    Intent intent = new Intent(getBase(), BaseActivity.class);
                    intent.putExtra("url", data.getUrl());
                    intent.putExtra("fragment_name", WebFragment.class.getName());
                    startActivity(intent);
                }
            }
        });

        mFunctionGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Project project = mFunctionAdapter.getItem(position);
                // Only the tile with id 104 reacts here. Taps on other function tiles do nothing.
                if (project.getId() == 104) {
                    Intent intent = new Intent(getBase(), BaseActivity.class);
                    intent.putExtra("fragment_name", RepairFragment.class.getName());
                    startActivity(intent);
                }
            }
        });
        mBasicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Project project = mBasicAdapter.getItem(position);
                // Ids 201 and 203 only show a "will open" toast; 202 opens ToolBoxFragment. Any
                // other id is ignored.
                switch (project.getId()) {
                    case 201: {
                        showToast(getString(R.string.main_function_will_open));
                        break;
                    }
                    case 202: {
                        Intent intent = new Intent(getBase(), BaseActivity.class);
                        intent.putExtra("fragment_name", ToolBoxFragment.class.getName());
                        startActivity(intent);
                        break;
                    }
                    case 203:
                        showToast(getString(R.string.main_function_will_open));
                        break;

                }
            }
        });
        mQueryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Project project = mQueryAdapter.getItem(position);
                // Ids 301 and 3004 share one destination. Ids with no case fall through the switch
                // and nothing happens.
                switch (project.getId()) {
                    case 301:
                    case 3004: {
                        Intent intent = new Intent(getBase(), BaseActivity.class);
                        intent.putExtra("fragment_name", AlarmLogFragment.class.getName());
                        startActivity(intent);
                        break;
                    }
                    // Switches MainActivity's tab host to index 1 instead of starting an activity.
                    // The cast fails if this fragment is hosted by any other activity.
                    case 3001: {
                        ((MainActivity) getBase()).getTabHost().setCurrentTab(1);
                        break;
                    }
                    case 3002: {
                        showToast(getString(R.string.main_function_will_open));
                        break;
                    }
                    case 3003: {
                        Intent intent = new Intent(getBase(), BaseActivity.class);
                        intent.putExtra("fragment_name", SuggestFragment.class.getName());
                        startActivity(intent);
                        break;
                    }

                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                News item = mNewsAdapter.getItem(position);
                // The null check and empty-URL check leave ads or text items without a link inert.
                if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                    Intent intent = new Intent(getBase(), BaseActivity.class);
                    intent.putExtra("url", item.getUrl());
                    intent.putExtra("fragment_name", WebFragment.class.getName());
                    startActivity(intent);
                }
            }
        });
    }

    private void setAdapter() {
        // Each grid adapter sets this fragment as the touch listener on its item view, so every
        // tile gets the press animation in onTouch.
        mFunctionAdapter = new CommonAdapter<Project>(getBase(), new ArrayList<Project>(), R.layout.item_home_function) {

            @Override
            protected void convert(ViewHolder holder, Project project, int position) {
                holder.getConvertView().setOnTouchListener(HomeFragment.this);
                holder.setImageResource(R.id.iv_item_home_function, project.getImage());
                holder.setText(R.id.tv_item_home_function, project.getTitle());

            }
        };
        mFunctionGV.setAdapter(mFunctionAdapter);

        mBasicAdapter = new CommonAdapter<Project>(getBase(), new ArrayList<Project>(), R.layout.item_home_basic) {

            @Override
            public void convert(ViewHolder holder, Project project, int position) {
                holder.getConvertView().setOnTouchListener(HomeFragment.this);
                holder.setImageResource(R.id.iv_item_home_basic, project.getImage());
                holder.setText(R.id.tv_item_home_basic_tip, project.getTip());
                TextView tvTitle = (TextView) holder.getView(R.id.tv_item_home_basic_title);
                tvTitle.setText(project.getTitle());
                // Title color is chosen by id: 201 gets the alarm color, 202 and 203 the privilege
                // color. Other ids keep the color from the layout.
                if (project.getId() == 201) {
                    tvTitle.setTextColor(getResources().getColor(R.color.text_home_alarm));
                } else if (project.getId() == 202) {
                    tvTitle.setTextColor(getResources().getColor(R.color.text_home_privilege));
                } else if (project.getId() == 203) {
                    tvTitle.setTextColor(getResources().getColor(R.color.text_home_privilege));
                }
            }
        };
        mBasicGV.setAdapter(mBasicAdapter);


        // Integer math divides before multiplying: a 1080 px screen gives 1080 / 11 = 98, then 98
        // * 2 = 196 px per query tile row.
        int height = DpiUtils.getWidth() / 11 * 2;
        // The asset font is loaded once here and captured by the adapter below, so every title
        // shares one Typeface object instead of reading the asset on each bind.
        Typeface typeface = Typeface.createFromAsset(getBase().getAssets(), "fonts/fz_cy.ttf");
        mQueryAdapter = new CommonAdapter<Project>(getBase(), new ArrayList<Project>(), R.layout.item_home_main) {

            @Override
            public void convert(ViewHolder holder, Project project, int position) {
                //设置item 布局高度
                holder.getConvertView().setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                // The touch listener and the background image go on the inner ll_item_home_main
                // layout, so that layout scales on press.
                holder.getView(R.id.ll_item_home_main).setOnTouchListener(HomeFragment.this);
                holder.getView(R.id.ll_item_home_main).setBackgroundResource(project.getImage());
                holder.setText(R.id.tv_item_home_query_tip, project.getTip());
                holder.setImageResource(R.id.iv_item_home_query, project.getIcon());
                TextView tvTitle = (TextView) holder.getView(R.id.tv_item_home_query_title);
                tvTitle.setTypeface(typeface);
                tvTitle.setText(project.getTitle());
            }
        };
        mQueryGV.setAdapter(mQueryAdapter);

        // MultiAdapter picks a proxy for each item by calling isApplyFromViewType, and inflates
        // the layout that proxy returns from getItemViewLayoutId.
        mNewsAdapter = new MultiAdapter<>(getBase(), new ArrayList<News>());
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
                // Type 1 is the full-width picture layout. The viewType argument is ignored in
                // every proxy; only News.getItemType decides.
                return 1 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_image_big_title, item.getTitle());
                holder.setText(R.id.tv_item_home_image_big_source, item.getSource());
                holder.setText(R.id.tv_item_home_image_big_time, TimeUtils.showTime(item.getTime()));

                if (item.isAd()) {
                    holder.getView(R.id.tv_item_home_image_big_ad).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tv_item_home_image_big_ad).setVisibility(View.GONE);
                }
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_big_img);
                int width = DpiUtils.getWidth() - DpiUtils.dipTopx(16);
                // The image spans the screen minus 16 dp of padding at a 7:3 ratio. If that width
                // is 1032 px, 1032 / 7 = 147 and 147 * 3 = 441 px high, since the division
                // truncates first.
                int height = width / 7 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_big;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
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

                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_left_img);
                // Side-picture layouts give the image a third of the padded width at 4:3: 1032 / 3
                // = 344 wide, 344 / 4 * 3 = 258 high.
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(16)) / 3;
                int height = width / 4 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_left;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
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

                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_right_img);
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(16)) / 3;
                int height = width / 4 * 3;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_right;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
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

                // Three thumbnails sit in a row, so 20 dp is subtracted for the extra gaps. If
                // that is 60 px on a 1080 px screen, (1080 - 60) / 3 = 340 wide and 340 / 4 * 3 =
                // 255 high.
                int width = (DpiUtils.getWidth() - DpiUtils.dipTopx(20)) / 3;
                int height = width / 4 * 3;

                SimpleDraweeView sd_image_one = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_one);
                if (!TextUtils.isEmpty(item.getImage1())) {
                    FrescoUtils.loadImage(getBase(), sd_image_one, item.getImage1(), width, height);
                } else {
                    // Clearing the URI is needed because list rows are recycled; without it a slot
                    // with no image would keep the picture from an earlier item.
                    sd_image_one.setImageURI((Uri) null);
                }

                SimpleDraweeView sd_image_two = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_two);
                if (!TextUtils.isEmpty(item.getImage2())) {
                    FrescoUtils.loadImage(getBase(), sd_image_two, item.getImage2(), width, height);
                } else {
                    sd_image_two.setImageURI((Uri) null);
                }

                SimpleDraweeView sd_image_three = (SimpleDraweeView) holder.getView(R.id.sv_item_home_image_multi_img_three);
                if (!TextUtils.isEmpty(item.getImage3())) {
                    FrescoUtils.loadImage(getBase(), sd_image_three, item.getImage3(), width, height);
                } else {
                    sd_image_three.setImageURI((Uri) null);
                }


            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_image_multi;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
                return 5 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {
                holder.setText(R.id.tv_item_home_text_title, item.getTitle());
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
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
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

                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.sv_item_home_video_img);
                int width = DpiUtils.getWidth() - DpiUtils.dipTopx(16);
                // Video covers use the padded full width at 2:1, for example 1032 px wide and 516
                // px high.
                int height = width / 2;
                FrescoUtils.loadImage(getBase(), simpleDraweeView, item.getImage1(), width, height);

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_video;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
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

                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.sv_item_home_voice_img);
                // The voice item sets its URI directly, with no target size passed to FrescoUtils.
                // An empty URL clears the view.
                simpleDraweeView.setImageURI(TextUtils.isEmpty(item.getImage1()) ? null : Uri.parse(item.getImage1()));

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_voice;
            }
        });
        mNewsAdapter.addProxy(new Proxy<News>() {

            @Override
            public boolean isApplyFromViewType(News item, int viewType) {
                // Type 0 inflates the default layout and binds nothing into it.
                return 0 == item.getItemType();
            }

            @Override
            public void convert(ViewHolder holder, News item, int position) {

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_home_list_default;
            }
        });

        mListView.setAdapter(mNewsAdapter);
    }

    /**
     * 加载幻灯片
     */
    private void loadSlide() {
        // On success an empty or null list falls back to the built-in default slides, so the
        // banner is not left empty.
        new Request<List<SlideImage>>("/get_slideshow_info") {

            @Override
            public void onSuccess(List<SlideImage> result) {
                if (result == null || result.size() == 0) {
                    mSlideView.init(SlideImage.getDefaultSlideList());
                } else {
                    mSlideView.init(result);
                }
            }

            @Override
            public void onFailure(int code, String result) {
                super.onFailure(code, result);
                // A failed request may still carry a JSON body. It is parsed as SlideInfo and used
                // if it has slides. An empty body leaves the banner unchanged, and a parse error
                // or a null slide list throws inside the try and is only printed.
                try {
                    if (!TextUtils.isEmpty(result)) {
                        SlideInfo info = new Gson().fromJson(result, SlideInfo.class);
                        if (info == null || info.getSlideImageList().size() == 0) {
                            mSlideView.init(SlideImage.getDefaultSlideList());
                        } else {
                            mSlideView.init(info.getSlideImageList());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.send();
    }

    private void loadNews() {
        new Request<List<News>>("/get_news_info") {

            @Override
            public void onSuccess(List<News> result) {
                // A null result keeps the current feed. A non-null list, even an empty one,
                // replaces it.
                if (result != null) {
                    mNewsAdapter.clear();
                    mNewsAdapter.addAll(result);
                }
            }

            @Override
            public void onFailure(int code, String result) {
                super.onFailure(code, result);
                try {
                    // Same recovery as loadSlide: a failure body that parses to NewsInfo replaces
                    // the feed. Errors are caught and printed, leaving the old items in place.
                    if (!TextUtils.isEmpty(result)) {
                        NewsInfo info = new Gson().fromJson(result, NewsInfo.class);
                        if (info != null) {
                            mNewsAdapter.clear();
                            mNewsAdapter.addAll(info.getNewsList());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.send();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // The press effect runs only on ACTION_DOWN. It shrinks the view to 94% and back in 100
        // ms, one shared animation for both axes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.94f, 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.94f, 1.0f));
            anim.setDuration(100).start();
        }
        // Returning false leaves the event unconsumed, so the grid's item click listener still
        // gets the tap after the animation starts.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showAlarm() {
        // On first use the dialog is created and given its listener; later calls only show it
        // again.
        if (mAlarmDialog == null) {
            mAlarmDialog = new AlarmDialog(getBase());
            mAlarmDialog.setOnResultListener(new AlarmDialog.OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    mLog.e("onResult -- " + success);
                    // A positive result starts the alarm chain and records a page usage of 100. A
                    // negative one only shows the "will open" toast.
                    if (success) {
                        requestForeignKey();
                        UsageManager.getInstance().pageUsage(100);
                    } else {
                        showToast(getString(R.string.main_function_will_open));
                    }
                }
            });
        }
        mAlarmDialog.show();
    }

    private void requestForeignKey() {
        // Only success is handled. The foreign key comes from result.getResult(), and either level
        // being null stops the chain quietly.
        new Request<AlarmThings>("/sys/get-profile?type=pub") {

            @Override
            public void onSuccess(AlarmThings result) {
                if (result != null && result.getResult() != null) {
                    mLog.e("ForeignKey -- " + result.getResult().getForeignkey());
                    alarm(result.getResult().getForeignkey());
                }
            }
        }.send();
    }

    private void alarm(final String foreignKey) {
        // An empty key ends the flow with a toast before the progress dialog is shown, so there is
        // nothing to hide.
        if (TextUtils.isEmpty(foreignKey)) {
            showToast(getString(R.string.home_can_not_find_foreign_key));
            return;
        }

        // The dialog stays up until sendAlarmReport calls hideDialog. Each branch below ends in
        // that method once the location step finishes or is skipped.
        showDialog();

        // Without fine location permission no fix is attempted and the report goes out with null
        // coordinates.
        if (PermissionManager.checkPermission(getBase(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            MapBuilder.getInstance(getBase()).setOnLocationListener(new MapBuilder.OnLocationListener() {

                @Override
                public void onDistrictResult(DistrictResult districtResult) {

                }

                @Override
                public void onResult(AMapLocation result, boolean success) {
                    if (success) {
                        double la = result.getLatitude();
                        double lo = result.getLongitude();
                        float ac = result.getAccuracy();

                        // The fix is passed through GPSUtil.gcj02ToGps84 before sending. Index 0
                        // is used as latitude and index 1 as longitude, and each is turned into a
                        // string by concatenation with "".
                        double[] gps84Array = GPSUtil.gcj02ToGps84(la, lo);
                        sendAlarmReport(foreignKey, "" + gps84Array[0], "" + gps84Array[1], "" + ac);
                    } else {
                        // A failed fix still sends the alarm, only without position, so a location
                        // error never blocks the report.
                        sendAlarmReport(foreignKey, null, null, null);
                    }
                }
            }).startLocation();

        } else {
            sendAlarmReport(foreignKey, null, null, null);
        }

    }

    private void sendAlarmReport(String foreignKey, String la, String lo, String ac) {
        String cardKey;
        // Only the last four characters of the key are kept, for example "ABCDEFG" becomes "DEFG".
        // Keys of four characters or fewer are used whole; alarm has already ruled out an empty
        // key.
        if (foreignKey.length() > 4) {
            cardKey = foreignKey.substring(foreignKey.length() - 4, foreignKey.length());
        } else {
            cardKey = foreignKey;
        }

        AlarmReport report = new AlarmReport();
        // Geo, Msg and Usr are inner classes, so each one is created through an AlarmReport
        // instance and then attached to report with the setters below.
        AlarmReport.Geo geo = new AlarmReport().new Geo(la, lo, ac);
        AlarmReport.Msg msg = new AlarmReport().new Msg("text", getString(R.string.home_police_submit_data), geo);
        // The user id joins the four-character card key with a fixed numeric suffix. The second
        // field is built by CWUtils.eidConstructor from the user's tid.
        AlarmReport.Usr usr = new AlarmReport().new Usr(cardKey + "18112901001", CWUtils.eidConstructor(getUserArguments().getTid()));
        report.setMsg(msg);
        report.setUsr(usr);

        // The report body is handed to ThingsSDK.pushMessage with the channel argument "e". The
        // dialog is hidden and success is announced right after this call returns.
        ThingsSDK.pushMessage(report.getRequestBody(), "e");
        hideDialog();
        // getView() is null once the view is destroyed, for example if location returns after the
        // user left. The check skips the Snackbar in that case.
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.home_police_succeed_tip), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean registerIssueMessage() {
        // Opts this fragment in to receiving issued messages, which are delivered to issueMessage
        // below.
        return true;
    }

    /**
     * Each message is forwarded to MainActivity.receiveMessage; the cast assumes that activity
     * hosts this fragment. The method always returns false.
     */
    @Override
    protected boolean issueMessage(Message msg) {
        ((MainActivity) getBase()).receiveMessage(msg);
        return false;
    }


}
