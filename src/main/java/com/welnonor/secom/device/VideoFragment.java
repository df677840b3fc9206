/*
 * Lists a device's recorded video files for a chosen time range and opens the tapped one in
 * VideoPlayFragment. Device id, channel and type come from the fragment arguments, while the
 * address, port, credentials and optional P2P server are read from ThingsSDK sync variables. Each
 * load either logs in directly with INetSDK or first opens a local P2P proxy port through
 * DHProxyClient and logs in via 127.0.0.1. Either way, searchRecords runs on a worker thread and
 * hands its results to mHandler, which rebuilds mRecordList on the main thread. The login handle,
 * mLogin and mKeepWait are shared between the UI thread and these workers, and onStop logs out,
 * cleans up the SDK and ends any P2P wait.
 */
package com.welnonor.secom.device;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.welnonor.sdk.ThingsSDK;
import com.welnonor.secom.R;
import com.welnonor.secom.entity.Record;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.ui.DateTimePickDialog;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.FileUtils;
import com.welnonor.secom.utils.IpUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;
import com.mm.android.dhproxy.client.DHProxyClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 设备远程视频浏览(查看回放)
 * 
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
	private static final String mWelnonorKey = "YOUR_WELNONOR_P2P_KEY";
	private static final String mDHKey = "YOUR_DH_P2P_KEY";
	
	public static final String TID = "tid";
	public static final String CHANNEL = "channel";
	public static final String DEVICE_TYPE = "type";
	private static final int SEARCH_RESULT = 100;
	
	/**
	 * Sent from a worker thread when either login path fails, so that the main thread only hides
	 * the progress dialog.
	 */
	private static final int LOGIN_FAILURE = 104;
	private View mRootView;
	
	@Id(id = R.id.tb_video)
	private BaseToolBar mToolbar;
	/**
	 * Holds 201 for a direct login or 202 for P2P. It is read from preferences on every onResume.
	 */
	private int mConnectType;
	private String mTid;
	private String mDeviceIp;
	private int mPort;
	private String mUserName;
	private String mPassword;
	/**
	 * Stays null unless the device's p2p.enabled variable parses as true. In that case onResume
	 * picks the direct path when no preference is saved.
	 */
	private String mP2PServer;
	private String mDeviceType;
	private DHProxyClient mP2pClient;
	
	private LinearLayout mBottomLayout;
	private TextView mStartTV;
	private TextView mEndTV;
	private TextView mSearchTV;
	private RadioGroup mRadioGroup;
	private RadioButton mTodayBtn;
	private RadioButton mYesterdayBtn;
	private RadioButton mCustomBtn;
	private ListView mListView;
	
	private List<Record> mRecordList = new ArrayList<>();
	/**
	 * Holds 0 while there is no session. A nonzero value lets loadVideoData skip login and search
	 * straight away, and onStop resets it to 0 after logout.
	 */
	private long mLoginHandle;
	private int mChannel;
	private String mChannelString;
	private NET_TIME mStartTime;
	private NET_TIME mEndTime;
	private CommonAdapter<Record> mAdapter;
	/**
	 * Set to true while a login thread is running, so loadVideoData returns early instead of
	 * starting a second login.
	 */
	private boolean mLogin;
	/**
	 * Cleared in onStop. Every wait loop in connectByP2P and the check after it in loginP2P stop
	 * when this is false.
	 */
	private boolean mKeepWait = true;

	/**
	 * Packs the three strings into the arguments Bundle, so they are restored with the fragment
	 * and read back in onCreate.
	 */
	public static VideoFragment newInstance(String tid, String channel, String type) {
		VideoFragment f = new VideoFragment();

		Bundle args = new Bundle();
		args.putString(TID, tid);
		args.putString(CHANNEL, channel);
		args.putString(DEVICE_TYPE, type);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mTid = getArguments().getString(TID);
			mChannelString = getArguments().getString(CHANNEL);
			mDeviceType = getArguments().getString(DEVICE_TYPE);
			
			// Drops the first four characters of the channel string and parses the rest, so
			// "abcd3" gives channel 3. A missing channel argument or a non-numeric tail throws
			// here.
			mChannel = Integer.parseInt(mChannelString.substring(4, mChannelString.length()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_video, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init needs the inflated mRootView, so it runs here, after onCreateView.
		setTitle(getString(R.string.device_video_list_title));
		
		init();
		
		// 界面使用次数统计
		UsageManager.getInstance().pageUsage(209);
	}
	
	@Override
	public BaseToolBar getToolbar() {
		return mToolbar;
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		findView();
		setListener();
		setAdapter();
		// 获取设备配置
		initDeviceConfig();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 连接方式，未设置时默认为P2P
		mConnectType = FileUtils.getIntPref("video_connect_type");
		// 0 means the preference is unset. 202 takes the P2P path in loadVideoData and 201 the
		// direct login, the default when the device has no P2P server.
		if (mConnectType == 0) {
			mConnectType = mP2PServer != null ? 202 : 201;
		}
		
		// Resets the search range on each resume to today, 00:00:00 up to the current time.
		// Time.month is zero-based, hence the +1.
		mStartTime = new NET_TIME();
		mEndTime = new NET_TIME();
		Time time = new Time();
		time.setToNow();
		mStartTime.dwYear = time.year;
		mStartTime.dwMonth = time.month + 1;
		mStartTime.dwDay = time.monthDay;
		mStartTime.dwHour = 0;
		mStartTime.dwMinute = 0;
		mStartTime.dwSecond = 0;
		
		mEndTime.dwYear = time.year;
		mEndTime.dwMonth = time.month + 1;
		mEndTime.dwDay = time.monthDay;
		mEndTime.dwHour = time.hour;
		mEndTime.dwMinute = time.minute;
		mEndTime.dwSecond = time.second;
		
		// Needs initDeviceConfig to have run first, because mP2PServer and the device address come
		// from it.
		loadVideoData();
	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		mRadioGroup = (RadioGroup) mRootView.findViewById(R.id.rg_video);
		mTodayBtn = (RadioButton) mRootView.findViewById(R.id.rb_video_left);
		mYesterdayBtn = (RadioButton) mRootView.findViewById(R.id.rb_video_center);
		mCustomBtn = (RadioButton) mRootView.findViewById(R.id.rb_video_right);
		
		mListView = (ListView) mRootView.findViewById(R.id.lv_video);
		mBottomLayout = (LinearLayout) mRootView.findViewById(R.id.ll_video_bottom);
		mStartTV = (TextView) mRootView.findViewById(R.id.tv_video_time_start);
		mEndTV = (TextView) mRootView.findViewById(R.id.tv_video_time_end);
		mSearchTV = (TextView) mRootView.findViewById(R.id.tv_video_search);
	}

	/**
	 * 增加监听器
	 */
	private void setListener() {
		// Changes the search range: today so far, all of yesterday, or a custom range that waits
		// for the search button.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_video_left:
					mBottomLayout.setVisibility(View.GONE);
					Time time = new Time();
					time.setToNow();
					mStartTime.dwYear = time.year;
					mStartTime.dwMonth = time.month + 1;
					mStartTime.dwDay = time.monthDay;
					mStartTime.dwHour = 0;
					mStartTime.dwMinute = 0;
					mStartTime.dwSecond = 1;
					
					mEndTime.dwYear = time.year;
					mEndTime.dwMonth = time.month + 1;
					mEndTime.dwDay = time.monthDay;
					mEndTime.dwHour = time.hour;
					mEndTime.dwMinute = time.minute;
					mEndTime.dwSecond = time.second;
					loadVideoData();
					break;

				case R.id.rb_video_center:
					mBottomLayout.setVisibility(View.GONE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					// Stepping the Calendar back one day handles month and year rollover.
					// Date.getYear counts from 1900 and getMonth from 0, which is why the two are
					// adjusted below.
					calendar.add(Calendar.DATE, -1);
					Date date = calendar.getTime();
					mStartTime.dwYear = date.getYear() + 1900;
					mStartTime.dwMonth = date.getMonth() + 1;
					mStartTime.dwDay = date.getDate();
					mStartTime.dwHour = 0;
					mStartTime.dwMinute = 0;
					mStartTime.dwSecond = 1;
					
					mEndTime.dwYear = date.getYear() + 1900;
					mEndTime.dwMonth = date.getMonth() + 1;
					mEndTime.dwDay = date.getDate();
					mEndTime.dwHour = 23;
					mEndTime.dwMinute = 59;
					mEndTime.dwSecond = 59;
					loadVideoData();
					break;

				case R.id.rb_video_right:
					mBottomLayout.setVisibility(View.VISIBLE);
					// The custom tab empties the list and shows the start/end pickers. No query
					// runs until the search button is tapped.
					mRecordList.clear();
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the zero-based list position straight into mRecordList, which the adapter
				// displays in the same order.
				getBase().switchFragment(VideoPlayFragment.newInstance(mRecordList.get(position), mTid, mChannel, mDeviceType), true);
			}
		});
		
		mStartTV.setOnClickListener(this);
		mEndTV.setOnClickListener(this);
		mSearchTV.setOnClickListener(this);
		
		mStartTV.setOnTouchListener(this);
		mEndTV.setOnTouchListener(this);
		mSearchTV.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_video_time_start:
			// The dialog writes the picked value into the TextView. The search case then reads
			// both its text and its tag.
			new DateTimePickDialog(getBase(), "").dateTimePicKDialog(mStartTV);
			break;

		case R.id.tv_video_time_end:
			new DateTimePickDialog(getBase(), "").dateTimePicKDialog(mEndTV);
			break;

		case R.id.tv_video_search:
			String startTime = mStartTV.getText().toString();
			String endTime = mEndTV.getText().toString();
			if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
				showToast(getString(R.string.device_video_list_set_start_time));
				break;
			}
			// Reuses the NET_TIME objects stored as tags on the two TextViews. The text fields
			// below overwrite their contents.
			mStartTime = (NET_TIME) mStartTV.getTag();
			mEndTime = (NET_TIME) mEndTV.getTag();
			
			// Parses by fixed character positions: year 0–4, month 5–7, day 8–10, hour 11–13,
			// minute 14–16, so the text must follow a "yyyy-MM-dd HH:mm" layout. Seconds are set
			// to 0.
			mStartTime.dwYear = Integer.parseInt(startTime.substring(0, 4)); 
			mStartTime.dwMonth = Integer.parseInt(startTime.substring(5, 7)); 
			mStartTime.dwDay = Integer.parseInt(startTime.substring(8, 10)); 
			mStartTime.dwHour = Integer.parseInt(startTime.substring(11, 13)); 
			mStartTime.dwMinute = Integer.parseInt(startTime.substring(14, 16)); 
			mStartTime.dwSecond = 0; 
			
			mEndTime.dwYear = Integer.parseInt(endTime.substring(0, 4)); 
			mEndTime.dwMonth = Integer.parseInt(endTime.substring(5, 7)); 
			mEndTime.dwDay = Integer.parseInt(endTime.substring(8, 10)); 
			mEndTime.dwHour = Integer.parseInt(endTime.substring(11, 13)); 
			mEndTime.dwMinute = Integer.parseInt(endTime.substring(14, 16)); 
			mEndTime.dwSecond = 0; 
			
			loadVideoData();
			break;
		}
	}
	
	private void setAdapter() {
		mAdapter = new CommonAdapter<Record>(getBase(), mRecordList, R.layout.item_video_record) {
			@Override
			protected void convert(ViewHolder holder, Record record, int position) {
				// Each row shows the record's time and its size divided by 1024, formatted to two
				// decimals with an "MB" suffix.
				holder.setText(R.id.tv_item_video_list_content, String.format("%s\n%sMB", record.getTime(), String.format("%.02f", record.getSize() / 1024)));
				TextView textView = (TextView) holder.getView(R.id.tv_item_video_list_time);
				// The hour label ("H:00") is shown only on rows that mHandler flagged as starting
				// a new hour. Other rows use INVISIBLE rather than GONE so the layout keeps its
				// width.
				if (record.isShowImage()) {
					textView.setText(record.getInfo().starttime.dwHour + ":00");
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.INVISIBLE);
				}
			} 
		};
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Picks the address to connect to. The device's remote address is used when it is public;
	 * otherwise the configured access IP is used. The port, credentials and optional P2P server
	 * are also filled in here.
	 */
	private void initDeviceConfig() {
		// ip列表
		long[][] ipList = new long[3][2];
		// A类IP
		ipList[0][0] = IpUtils.ipToLong("10.0.0.1");  // 10.0.0.1
		ipList[0][1] = IpUtils.ipToLong("10.255.255.255");  // 10.255.255.255
		// B类IP
		ipList[1][0] = IpUtils.ipToLong("172.16.0.0");   // 172.16.0.0
		ipList[1][1] = IpUtils.ipToLong("172.31.255.255"); // 172.31.255.255
		// C类IP
		ipList[2][0] = IpUtils.ipToLong("192.168.0.0");   // 192.168.0.0
		ipList[2][1] = IpUtils.ipToLong("192.168.255.255"); // 192.168.255.255
		
		String raddr = ThingsSDK.getSyncVar(mTid, "sessions.1.raddr");
		String accessIp = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.ip");
		// An empty remote address or "localhost" falls back to the access IP. A remote address
		// inside one of the three private ranges means the device was seen on a LAN, so the access
		// IP is used there too.
		if (raddr.length() > 0 && !raddr.equals("localhost")) {
			// 判断是否是局域网ip
			if ((IpUtils.ipToLong(raddr) >= ipList[0][0] && IpUtils.ipToLong(raddr) < ipList[0][1]) || 
					(IpUtils.ipToLong(raddr) > ipList[1][0] && IpUtils.ipToLong(raddr) < ipList[1][1]) || 
					(IpUtils.ipToLong(raddr) > ipList[2][0] && IpUtils.ipToLong(raddr) < ipList[2][1])) {
				// 局域网
				mDeviceIp = accessIp;
			} else {
				// 公网
				mDeviceIp = raddr;
			}
			
		} else {
			mDeviceIp = accessIp;
		}
		
		String uPNPPort = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.upnp-port");
		// The UPnP port wins when it is all digits and not "0". Otherwise the plain access port is
		// used. If neither is numeric, mPort keeps whatever value it already had.
		if (uPNPPort.length() > 0 && uPNPPort.matches("[\\d]+") && !uPNPPort.equals("0")) {
			mPort = Integer.parseInt(uPNPPort);
		} else {
			String port = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.port");
			if (port.length() > 0 && port.matches("[\\d]+")) {
				mPort = Integer.parseInt(port);
			}
		}
		
		mUserName = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.user");
		mPassword = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.pass");
		
		String isEnable = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.p2p.enabled");
		if (Boolean.parseBoolean(isEnable)) {
			mP2PServer = ThingsSDK.getSyncVar(mTid, "sessions.1.runtime.devs.videos.default.access.p2p.server");
		}
	}
	
	/**
	 * 加载视频
	 */
	private void loadVideoData() {
		// 判断是否连接成功
		if (mLoginHandle != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					searchRecords();
				}
			}).start();
			return;
		}
		
		if (mLogin) {
			return;
		}
		
		// The dialog is hidden by mHandler on either a search result or a login failure.
		// connectByP2P also hides it on its early failures.
		showDialog(getString(R.string.device_video_list_searching));
		// A P2P login leaves the proxy's address in mDeviceIp and mPort, so they are read again.
		initDeviceConfig();
		switch (mConnectType) {
		case 201:
			mLogin = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					login();
				}
			}).start();
			break;
		case 202:
			new Thread(new Runnable() {
				@Override
				public void run() {
					loginP2P();
				}
			}).start();
			break;
		}
	}

	private void login() {
		// Connection timeouts and the network wait/search times are set before LoginEx, so they
		// apply to this login and to later queries.
		INetSDK.SetConnectTime(3000, 3);

		NET_PARAM pParam = new NET_PARAM();
		pParam.nWaittime = 6000;
		pParam.nSearchRecordTime = 20000;
		INetSDK.SetNetworkParam(pParam);
		
		NET_DEVICEINFO device = new NET_DEVICEINFO();
		Integer err = 0;

		// LoginEx blocks on this worker thread and returns 0 on failure. mLogin is cleared
		// afterwards whatever the result, so a later load can try again.
		mLoginHandle = INetSDK.LoginEx(mDeviceIp, mPort, mUserName, mPassword, 20, null, device, err);
		mLogin = false;
		mLog.e("LoginEx LoginHandle: " + mLoginHandle);
		if (mLoginHandle == 0) {
			mHandler.sendEmptyMessage(LOGIN_FAILURE); // 登录失败
		} else {
			searchRecords();
		}
	}
	
	private void loginP2P() {
		// The client is created only once per run. onStop nulls it, so the next P2P login after a
		// stop builds a new one.
		if (mP2pClient == null) {
			mP2pClient = new DHProxyClient();
		}

		// This is set before connecting, so loadVideoData won't start a second P2P login thread
		// while this one runs. The direct path sets mLogin before its thread starts.
		mLogin = true;
		mKeepWait = true;
		// Returns a local proxy port above 0 on success, or 0 or a negative code on failure.
		int port = connectByP2P();
		if (port <= 0) {
			mHandler.sendEmptyMessage(LOGIN_FAILURE);
			mLogin = false;
			return;
		}
		
		// From here on, the SDK talks to the local proxy end of the P2P tunnel instead of the
		// device address.
		mDeviceIp = "127.0.0.1";
		mPort = port;
		
		// onStop may have run while connectByP2P was waiting. Logging in after Cleanup would then
		// be useless, so the thread gives up.
		if (!mKeepWait) {
			mLogin = false;
			return;
		}
		
		// Unlike the direct path, this path calls Init before logging in. The login call also
		// passes 19 instead of 20 as its fifth argument.
		INetSDK.Init(null);
		INetSDK.SetConnectTime(3000, 3);

		NET_PARAM pParam = new NET_PARAM();
		pParam.nWaittime = 6000;
		pParam.nSearchRecordTime = 20000;
		INetSDK.SetNetworkParam(pParam);
		
		NET_DEVICEINFO device = new NET_DEVICEINFO();
		Integer err = 0;

		mLog.e("LoginEx p2p     mDeviceIp: " + mDeviceIp + "  mPort:" + mPort + "   mUserName:" + mUserName);
		mLoginHandle = INetSDK.LoginEx(mDeviceIp, mPort, mUserName, mPassword, 19, null, device, err);
		mLogin = false;
		mLog.e("LoginEx p2p LoginHandle: " + mLoginHandle);
		if (mLoginHandle == 0) {
			mHandler.sendEmptyMessage(LOGIN_FAILURE); // 登录失败
		} else {
			searchRecords();
		}
	}
	
	/**
	 * 搜索视频
	 */
	private void searchRecords() {
		// 录像存放路径
		String sDirPath = "";
		// 录像类型
		int nRecordFileType = 0;
		// 录像信息个数
		Integer nFileCount = new Integer(0);
		// 录像信息缓冲区
		NET_RECORDFILE_INFO[] infos = new NET_RECORDFILE_INFO[300];
		for (int i = 0; i < 300; i++) {
			infos[i] = new NET_RECORDFILE_INFO();
		}
		// 等待超时
		int nWaitTime = 30000;

		// bTime为true时录像按时间查询，false按文件名查询
		boolean bTime = false;
		
		// The UI channel is one-based and the SDK index is zero-based, so channel 1 queries index
		// 0. The time range comes from mStartTime and mEndTime as last set.
		INetSDK.QueryRecordFile(mLoginHandle, mChannel - 1, nRecordFileType, mStartTime, mEndTime, sDirPath, infos, nFileCount, nWaitTime, bTime);
		
		// Sends the buffer and its count to the main thread, because only mHandler may touch
		// mRecordList and the adapter.
		Message msg = mHandler.obtainMessage();
		msg.what = SEARCH_RESULT;
		msg.obj = infos;
		msg.arg1 = nFileCount;
		mHandler.sendMessage(msg);
	}
	
	private int connectByP2P() {
		// Returns 0 without a server. loginP2P treats 0 as failure.
		if (TextUtils.isEmpty(mP2PServer)) {
			hideDialog();
			return 0;
		}
		
		String key;
		// The server address decides which of the two keys is passed to init.
		if (mP2PServer.equals("p2p.vendor.example")) {
			key = mWelnonorKey;
		} else {
			key = mDHKey;
		}
		
		// 启动P2P代理
		if (!mP2pClient.init(mP2PServer, 8800, key)) {
			mLog.e("P2pClient init failed");
			hideDialog();
			return 0;
		}
		
		// 检查P2P服务器是否连接成功
		int nLoopCount = 30;
		// Polls status() every 100 ms until it reports 3. After 30 tries (about 3 s) it returns 0.
		while(mKeepWait) {
			if (3 == mP2pClient.status()) {
				mLog.e("3 == mP2pClient.status()");
				break;
			}
			if (0 == --nLoopCount) {
				mLog.e("nLoopCount == 0");
				return 0;
			}
			
			try {
				Thread.sleep(100);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		int nLocalP2pPort = 0;
		
		// 查询设备是否存在
		nLoopCount = 50;
		// Polls query() every 100 ms until the device reports 1. After 50 tries (about 5 s) it
		// returns -3.
		while (mKeepWait && (mP2pClient != null)) {
			if (1 == mP2pClient.query(mTid)) {
				mLog.e("1 == mP2pClient.query(mTid)");
				break;
			}
			if (0 == --nLoopCount) {
				mLog.e("while nLoopCount == 0");
				return -3;
			}
			
			try {
				Thread.sleep(100);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// 添加port映射
		boolean bAddPortSuccess = false;
		int nAddPortLoopCount = 300;
		// Asks for a local mapping to the device's mPort and then watches portStatus every 300 ms.
		// Status 1 means success; status 2 drops back to the outer loop, which retries addPort
		// with the last returned port. Running out of status polls returns -4, and 300 failed
		// rounds return -5.
		while (!bAddPortSuccess && mKeepWait) {
			if (mP2pClient == null) {
				break;
			}
			nLocalP2pPort = mP2pClient.addPort(mTid, mPort, nLocalP2pPort);
			if (nLocalP2pPort > 0) {
				int nLoopCount2 = 100;
				while (mKeepWait) {
					int nStatus = mP2pClient.portStatus(nLocalP2pPort);
					if (1 == nStatus) {
						bAddPortSuccess = true;
						mLog.d("1 == nStatus nLocalP2pPort:" + nLocalP2pPort);
						break;
					} else if (2 == nStatus) {
						mLog.d("2 == nStatus");
						break;
					}
					
					if (0 == --nLoopCount2) {
						mLog.e("while while nLoopCount == 0");
						return -4;
					}
					try {
						Thread.sleep(300);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				mLog.w("nLocalP2pPort <= 0");
			}
			
			if (!bAddPortSuccess) {
				if (0 == --nAddPortLoopCount) {
					mLog.w("-5 if (--nLoopCount == 0)");
					return -5;
				}
				
				try {
					Thread.sleep(100);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				mLog.w("if (bAddPortSuccess)  nLocalP2pPort:" + nLocalP2pPort);
				break;
			}
		}
		mLog.e("connectByP2P end");
		// If mKeepWait went false during the loops, this may return 0 or an unconfirmed port.
		// loginP2P checks mKeepWait again after the call.
		return nLocalP2pPort;
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_RESULT:
				// Rebuilds the list from the first arg1 entries of the SDK buffer. An hour label
				// is set on the first record and on any record whose start hour is greater than
				// the previous one's. For example, start hours 8, 8, 9 label the first and third
				// rows.
				mRecordList.clear();
				NET_RECORDFILE_INFO[] infos = (NET_RECORDFILE_INFO[]) msg.obj;
				for (int i = 0; i < msg.arg1; i++) {
					Record record = new Record(infos[i]);
					long dwHour = record.getInfo().starttime.dwHour;
					if (i == 0) {
						record.setShowImage(true);
					} else {
						if (dwHour > infos[i-1].starttime.dwHour) {
							record.setShowImage(true);
						} else {
							record.setShowImage(false);
						}
					}
					mRecordList.add(record);
				}
				hideDialog();
				mAdapter.notifyDataSetChanged();
				break;
				
			// A failed login shows no message. The list is left as it was.
			case LOGIN_FAILURE:
				hideDialog();
				break;
			}
		};
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Scales the pressed view to 0.9 and back over 200 ms. Returning false lets the click
		// still reach onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f, 1.0f);
			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f, 1.0f);
			ObjectAnimator.ofPropertyValuesHolder(v, pvhX, pvhY).setDuration(200).start();
		}
		return false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Logs out the session and zeroes the handle, so the next load logs in again.
		if (mLoginHandle != 0) {
			INetSDK.Logout(mLoginHandle);
			mLoginHandle = 0;
		}
		
		INetSDK.Cleanup();
		
		// Stops any P2P waits and tears down the proxy. delPort gets mPort, which a P2P login set
		// to the local proxy port.
		mKeepWait = false;
		if (mP2pClient != null) {
			mP2pClient.delPort(mPort);
			mP2pClient.exit();
			mP2pClient = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
