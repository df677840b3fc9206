/*
 * Lists the recorded clips of one device channel for a time range and opens the chosen clip in a
 * player fragment. The arguments give the device id and channel, and onCreate parses the channel
 * number from them. onResume and each picker selection call loadVideoList, which queries the
 * device's session address with the current from/to bounds and refills the adapter. Each row shows
 * the time range read from the clip's file name and its formatted size. Clicks on rows are
 * throttled to one every five seconds.
 */
package com.welnonor.secom.detector;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.detector.DetRecord;
import com.welnonor.secom.entity.detector.DetRecordResult;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.widget.RecordTimePickerPanel;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetectorRecordFragment extends BaseFragment implements View.OnTouchListener, RecordTimePickerPanel.SelectListener {

    /**
     * Argument keys for the device id and the channel string, as written by newInstance and read
     * back in onCreate.
     */
    public static final String TID = "tid";
    public static final String CHANNEL = "channel";

    @Id(id = R.id.tb_detector_record_list)
    private BaseToolBar mToolbar;
    @Id(id = R.id.lv_detector_record_list)
    private ListView mListView;

    /**
     * Device id passed through to the SDK lookup and to the play fragment.
     */
    private String mTid;
    /**
     * Channel number sent as the ch query parameter; it stays 0 when the channel argument is
     * missing or empty.
     */
    private int mChannel;

    private CommonAdapter<DetRecord> mAdapter;

    /**
     * Query bounds: yyyyMMdd for today after init, or yyyyMMddHHmmss after a picker selection.
     */
    private String from;
    private String to;

    private RecordTimePickerPanel mRecordTimePickerPanel;

    /**
     * Time of the last accepted row click; starting at 0 means the first click always passes the
     * five-second check.
     */
    private long lastClickTime;

    /**
     * The channel is passed as a string such as ch2; onCreate strips the ch prefix to get the
     * number.
     */
    public static DetectorRecordFragment newInstance(String tid, String channel) {
        DetectorRecordFragment fragment = new DetectorRecordFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        args.putString(CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTid = getArguments().getString(TID);
            String strChannel = getArguments().getString(CHANNEL);
            if (!TextUtils.isEmpty(strChannel)) {
                try {
                    // For example ch2 becomes 2; a value with other text left over after removing
                    // ch fails to parse and falls back to channel 1.
                    mChannel = Integer.parseInt(strChannel.replace("ch", ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    mChannel = 1; //默认取第1通道
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detector_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.detector_record_list_title));
        setRightImage(getResources().getDrawable(R.drawable.ic_detector_record_list_calendar));
        setOnRightImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime();
            }
        });

        // init must run before onResume triggers loadVideoList, since the load uses the adapter
        // and the from/to bounds it sets up.
        init();

        //记录页面使用
        UsageManager.getInstance().pageUsage(208);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        setAdapter();

        // Both bounds start as today's date in yyyyMMdd form, so the first load covers the current
        // day.
        from = to = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    private void setAdapter() {
        mAdapter = new CommonAdapter<DetRecord>(getBase(), new ArrayList<DetRecord>(), R.layout.item_detector_record_list) {
            @Override
            public void convert(ViewHolder viewHolder, DetRecord detRecord, int position) {
                TextView tvTitle = viewHolder.getView(R.id.tv_item_detector_view_list_title);
                TextView tvSize = viewHolder.getView(R.id.tv_item_detector_view_list_size);

                String fileName = detRecord.getFile();

                String time = convertFileNameToTime(fileName);

                tvTitle.setText(time);

                String size = formatSize(detRecord.getSize());
                tvSize.setText(size);
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click less than 5000 ms after the last accepted one only shows a toast;
                // lastClickTime is updated only on accepted clicks, even when the item turns out
                // to be null.
                if (System.currentTimeMillis() - lastClickTime > 5 * 1000) {
                    DetRecord detRecord = mAdapter.getItem(position);
                    if (detRecord != null) {
                        getBase().switchFragment(DetectorRecordPlayFragment.newInstance(mTid, detRecord.getFile()), true);
                    }
                    lastClickTime = System.currentTimeMillis();
                } else {
                    showToast(getString(R.string.operating_frequency_tip));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVideoList();
    }

    /**
     * Clears the list and shows a wait dialog before sending the query, so stale rows from an
     * earlier range never mix with the new result.
     */
    private void loadVideoList() {

        showDialog(getString(R.string.detector_record_list_search_tip));

        mAdapter.clear();

        // The session address for this tid comes from the SDK's synced variables and is the host
        // the query is sent to.
        String sessionAddress = ThingsSDK.getSyncVar(mTid, "sessions.1.addr");
        try {
            // The bounds are made only of digits, so URL encoding leaves them unchanged and
            // repeated loads keep the same values.
            from = URLEncoder.encode(from, "UTF-8");
            to = URLEncoder.encode(to, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Request<DetRecordResult> request = new Request<DetRecordResult>(sessionAddress,
                "/record/query-by-time-range?ch="+ mChannel +"&from=" + from + "&to=" + to) {
            @Override
            public void onSuccess(DetRecordResult result) {
                super.onSuccess(result);
                if (result != null && result.getResult() != null) {
                    // The returned list is reversed in place before display, so rows appear in the
                    // opposite of the order the server returns them.
                    Collections.reverse(result.getResult());
                    mAdapter.addAll(result.getResult());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the dialog opened at the start of the load.
                hideDialog();
            }
        };
        request.send();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press the view pulses from full size to 90% and back over 200 ms; returning false
        // lets the touch event carry on to other handlers such as click.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f))
                    .setDuration(200)
                    .start();
        }

        return false;
    }

    private void selectTime() {
        // The panel is created once and reused, with this fragment registered to receive onSelect.
        if (mRecordTimePickerPanel == null) {
            mRecordTimePickerPanel = new RecordTimePickerPanel(getBase());
            mRecordTimePickerPanel.setSelectListener(this);
        }

        mRecordTimePickerPanel.show(mToolbar);
    }

    /**
     * The seconds arguments are ignored: both bounds are built with 00 seconds.
     */
    @Override
    public void onSelect(int yearStart, int monthStart, int dayOfMonthStart, int hourStart
            , int minuteStart, int secondStart, int yearEnd, int monthEnd, int dayOfMonthEnd
            , int hourEnd, int minuteEnd, int secondEnd) {

        //如果小于10自动补0
        String monthStartStr = monthStart + "";
        // Each field is zero-padded to two digits, for example month 3 becomes 03 and minute 7
        // becomes 07, so from and to form fixed-width yyyyMMddHHmmss strings.
        monthStartStr = monthStart < 10 ? "0" + monthStart : monthStartStr;
        String monthEndStr = monthEnd + "";
        monthEndStr = monthEnd < 10 ? "0" + monthEnd : monthEndStr;
        String dayOfMonthStartStr = dayOfMonthStart + "";
        dayOfMonthStartStr = dayOfMonthStart < 10 ? "0" + dayOfMonthStart : dayOfMonthStartStr;
        String dayOfMonthEndStr = dayOfMonthEnd + "";
        dayOfMonthEndStr = dayOfMonthEnd < 10 ? "0" + dayOfMonthEnd : dayOfMonthEndStr;
        String hourStartStr = hourStart + "";
        hourStartStr = hourStart < 10 ? "0" + hourStart : hourStartStr;
        String hourEndStr = hourEnd + "";
        hourEndStr = hourEnd < 10 ? "0" + hourEnd : hourEndStr;
        String minuteStartStr = minuteStart + "";
        minuteStartStr = minuteStart < 10 ? "0" + minuteStart : minuteStartStr;
        String minuteEndStr = minuteEnd + "";
        minuteEndStr = minuteEnd < 10 ? "0" + minuteEnd : minuteEndStr;

        from = yearStart + monthStartStr + dayOfMonthStartStr
                + hourStartStr + minuteStartStr
                + "00";
        to = yearEnd + monthEndStr + dayOfMonthEndStr
                + hourEndStr + minuteEndStr + "00";

        // Reloads straight away with the new range, replacing the current list.
        loadVideoList();
    }


    /**
     * Turns a clip file name into a readable yyyy-MM-dd HH:mm:ss range for the row title; an empty
     * or null name gives an empty title.
     */
    private String convertFileNameToTime(String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        // find() looks for the pattern anywhere in the name, and its groups capture both stamps
        // wherever they sit.
        Pattern pattern = Pattern.compile("ch[\\d]+-([0-9]{14})-([0-9]{14}).cms");
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            // Group 1 holds the start stamp and group 2 the end stamp, each as yyyyMMddHHmmss,
            // whatever the length of the channel number.
            String start = matcher.group(1);
            String end = matcher.group(2);
            // Slices the 14 digits into year (0-4), month (4-6), day (6-8), hour (8-10), minute
            // (10-12) and second (12-14).
            String timeStart = start.substring(0, 4) + "-" + start.substring(4, 6) + "-" + start.substring(6, 8)
                    + " " + start.substring(8, 10) + ":" + start.substring(10, 12) + ":" + start.substring(12, 14);
            String timeEnd = end.substring(0, 4) + "-" + end.substring(4, 6) + "-" + end.substring(6, 8)
                    + " " + end.substring(8, 10) + ":" + end.substring(10, 12) + ":" + end.substring(12, 14);

            return timeStart + " - " + timeEnd;

        } else {
            // Without a match, characters 4 to 17 are read as the start stamp, which assumes a
            // four-character prefix such as ch1-; only the start time is shown, followed by a
            // trailing dash.
            String timeStart = fileName.substring(4, 8) + "-" + fileName.substring(8, 10) + "-" + fileName.substring(10, 12)
                    + " " + fileName.substring(12, 14) + ":" + fileName.substring(14, 16) + ":" + fileName.substring(16, 18);

            return timeStart + " - ";
        }
    }

    /**
     * Picks the largest unit whose whole count is at least 1 using integer division, then divides
     * as float so two decimals are kept: 1536 gives 1536/1024 = 1, so KB, and 1536/1024f = 1.5
     * formats as 1.50 KB.
     */
    private String formatSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        if (size / 1024 / 1024 / 1024 >= 1) {
            return decimalFormat.format((float) size / 1024 / 1024 / 1024) + " GB";
        } else if (size / 1024 / 1024 >= 1) {
            return decimalFormat.format((float) size / 1024 / 1024) + " MB";
        } else if (size / 1024 >= 1) {
            return decimalFormat.format((float) size / 1024) + " KB";
        } else {
            // Below 1024 the raw byte count is shown without decimals, for example 500 B.
            return size + " B";
        }

    }

}
