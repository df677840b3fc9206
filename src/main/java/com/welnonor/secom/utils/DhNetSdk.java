package com.welnonor.secom.utils;

import android.util.Log;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.CB_fHaveReConnect;
import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CB_fSubDisConnect;
import com.company.NetSDK.CB_pfAudioDataCallBack;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.company.NetSDK.SDKDEV_TALKDECODE_INFO;
import com.company.NetSDK.SDK_DEV_ENABLE_INFO;
import com.company.NetSDK.SDK_DEV_FUNC;
import com.mm.android.dhproxy.client.DHProxyClient;

public class DhNetSdk {
    /**
     * Non-zero only after LoginEx succeeds. It guards realPlay and startTalk, and blocks a second
     * login.
     */
    public long mLoginHandle = 0;
    /**
     * Holds either the live stream or the playback, whichever started last, so the stop and
     * playback-control methods act on that one handle.
     */
    private long mStreamHandle = 0;
    private long mTalkHandle = 0;

    public boolean mLogining = false;
    /**
     * Volatile because cancelWait and release set it from the caller's thread while the login
     * thread polls it.
     */
    private volatile boolean mKeepWait = true;

    /**
     * Passed straight to LoginEx as its login type.
     */
    private int mLoginType = 0;//0:直连;19：P2P
    /**
     * Stored zero-based: realPlay and SearchRecords subtract one from the caller's channel number.
     */
    private int mChannel = 1;
    private String mDevIp;
    private int mDevPort;
    private String mUser;
    private String mPwd;

    private String mP2PServer = "p2p.example";
    private int mP2PPort = 8800;
    private String mTid = "";
    /**
     * Local forwarded port from connectByP2P. Once positive, disconnectP2P deletes it.
     */
    private int mLocalP2PPort = 0;
    private static final String mWelnonorKey = "YOUR_P2P_KEY";
    private static final String mDHKey = "YOUR_DH_P2P_KEY";
    private int mBitStreamType = 2;//0：主码流，1：子码流1，2：子码流2，3：子码流3
    private boolean mSpeedControlEnable = false;

    private final DHProxyClient mP2pClient = new DHProxyClient();

    private LoginResultCallBack mLoginResultCallBack = null;
    private SearchRecordCallBack mSearchResultCallBack = null;

    /**
     * 设备协议(直连或P2P)登录
     *
     * @param devIp  设备IP
     * @param devPort 设备端口
     * @param user 设备用户名
     * @param pwd 设备密码
     * @param resultCallBack 登录结果回掉，登录线程的pID指示登录的状态,0：登录失败，其他：登录成功
     * @return 0:登录请求已发送，可从callback中取结果；-1:正在尝试登陆或已登录;-2:resultCallBack未设置
     */
    public long login(String devIp,int devPort,String user,String pwd,LoginResultCallBack resultCallBack){
        // A pending or finished login returns -1 before any field is overwritten.
        if(mLogining == true || mLoginHandle != 0){
            return -1;
        }

        if(resultCallBack == null){
            return -2;
        }

        mLoginResultCallBack = resultCallBack;
        mLoginType = 0;
        mDevIp = devIp;
        mDevPort = devPort;
        mUser = user;
        mPwd = pwd;

        mLogining = true;
        mKeepWait = true;
        new Thread(new LoginRunnable()).start();
        return 0;
    }
    /**
     * 设备协议(直连或P2P)登录
     *
     * @param p2pServer  p2p服务器ip地址
     * @param p2pPort  p2p服务器端口
     * @param tid 设备唯一码
     * @param devPort 设备上的requestcgi功能端口
     * @param user 设备用户名
     * @param pwd 设备密码
     * @param resultCallBack 登录结果回掉，登录线程的pID指示登录的状态,0：登录失败，其他：登录成功
     * @return 0:登录请求已发送，可从callback中取结果；-1:正在尝试登陆或已登录;-2:resultCallBack未设置
     */
    public long loginByP2P(String p2pServer,int p2pPort,String tid,int devPort,String user,String pwd,LoginResultCallBack resultCallBack){
        if(mLogining == true || mLoginHandle != 0){
            return -1;
        }

        if(resultCallBack == null){
            return -2;
        }

        mLoginType = 19;
        mP2PServer = p2pServer;
        mP2PPort = p2pPort;
        mTid = tid;
        mDevPort = devPort;
        mUser = user;
        mPwd = pwd;

        mLoginResultCallBack = resultCallBack;
        // Fields and callback are already set here, so the callback hears 0 before -2 is returned.
        if(mP2PServer == null || mP2PServer.length() == 0){
            mLoginResultCallBack.OnLoginResult(0);
            return -2;
        }
        mLogining = true;
        mKeepWait = true;
        new Thread(new LoginRunnable()).start();
        return 0;
    }

    private boolean logout(){
        boolean rst = INetSDK.Logout(mLoginHandle);
        mLoginHandle = 0;
        return rst;
    }

    public boolean realPlay(int channelNum,int bitStream,RealStreamCalllBack callback){
        // realPlay fails while logged out. An existing stream is stopped first so its handle is
        // not lost.
        if(mLoginHandle == 0){
            return false;
        }

        if(mStreamHandle != 0){
            stopRealPlay();
        }

        mChannel = channelNum - 1;
        // The handle is stored even when it is 0, so a failed call leaves no stream recorded.
        long handle = INetSDK.RealPlayEx(mLoginHandle, mChannel, bitStream);
        if(handle != 0){
            INetSDK.SetRealDataCallBackEx(handle,callback, 1);
            mBitStreamType = bitStream;
        }

        mStreamHandle = handle;
        return handle != 0;
    }

    public void stopRealPlay(){
        if(mStreamHandle != 0){
            INetSDK.StopRealPlay(mStreamHandle);
        }
        mStreamHandle = 0;
    }

    public int startTalk(AudioStreamCallBack callBack){
        // Talk requires both a login and an active stream.
        if(mLoginHandle == 0 || mStreamHandle == 0){
            return -1;
        }

        //SDK_TALK_ENCODE_TYPE，目前仅有2代表ADPCM
        if (!INetSDK.SetDeviceMode(mLoginHandle, 0, null)){
            Log.i("player","startTalkEx SetDeviceMode SDK_TALK_SERVER_MODE error");
            return -2;
        }

        SDKDEV_TALKDECODE_INFO pTalkDecodeInfo = new SDKDEV_TALKDECODE_INFO();
        // The audio format is 8000 Hz, 16-bit samples, encode type 2.
        pTalkDecodeInfo.dwSampleRate = 8000;
        pTalkDecodeInfo.encodeType = 2;
        pTalkDecodeInfo.nAudioBit = 16;
        pTalkDecodeInfo.nPacketPeriod = 0;

        if(!INetSDK.SetDeviceMode(mLoginHandle, 2, pTalkDecodeInfo)){
            return -2;
        }

        // The callback receives the device's audio for the whole talk session.
        mTalkHandle = INetSDK.StartTalkEx(mLoginHandle, callBack);
        if (mTalkHandle == 0){
            Log.i("player", "INetSDK.RecordStart error,code=" + INetSDK.GetLastError());
            System.out.println();
            return  -1;
        }
        return 0;
    }

    public void stopTalk(){
        INetSDK.StopTalkEx(mTalkHandle);
        mTalkHandle = 0;
    }

    public boolean sendTalkDataToDevice(byte[] buffer){
        // TalkSendData returning non-zero counts as success.
        return INetSDK.TalkSendData(mTalkHandle, buffer) != 0;
    }

    public boolean startPlayBackByTime(){
        return false;
    }

    public boolean startPlayBackByFile(NET_RECORDFILE_INFO recordFileInfo,DownLoadPosCallBack posCallBack, DownLoadDataCallBack dataCallBack){
        // The playback handle replaces mStreamHandle, so later stop and speed calls act on it.
        long handle = INetSDK.PlayBackByRecordFileEx(mLoginHandle, recordFileInfo, posCallBack, dataCallBack);
        if(handle == 0){
            return false;
        }
        mStreamHandle = handle;
        SDK_DEV_ENABLE_INFO devInfo = new SDK_DEV_ENABLE_INFO();
        // mSpeedControlEnable is set only when the system-info query succeeds within 3000 ms and
        // reports the playback speed-control function enabled. stopPlayBack clears it.
        if(INetSDK.QuerySystemInfo(mLoginHandle, 26, devInfo, 3000) && devInfo.IsFucEnable[SDK_DEV_FUNC.EN_PLAYBACK_SPEED_CTRL] != 0){
            mSpeedControlEnable = true;
        }
        return true;
    }

    public boolean stopPlayBack(){
        boolean rst = INetSDK.StopPlayBack(mStreamHandle);
        mStreamHandle = 0;
        mSpeedControlEnable = false;
        return rst;
    }

    public boolean playBackFast(){
        return INetSDK.FastPlayBack(mStreamHandle);
    }

    public boolean playBackSlow(){
        return INetSDK.SlowPlayBack(mStreamHandle);
    }

    public boolean playBackPause(boolean pause){
        return INetSDK.PausePlayBack(mStreamHandle, pause);
    }

    public boolean playBackSeek(int seekTime,int se){
        return INetSDK.SeekPlayBack(mStreamHandle, seekTime, se);
    }

    /**
     * Returns at once. Results arrive later through resultCallBack on the search thread.
     */
    public void SearchRecords(int channel,NET_TIME startTime,NET_TIME endTime,SearchRecordCallBack resultCallBack){

        mChannel = channel - 1;
        Integer nfileNum = new Integer(0);
        NET_RECORDFILE_INFO[] pFileInfo = new NET_RECORDFILE_INFO[300];
        for(int i =  0; i < 300; i++){
            pFileInfo[i] = new NET_RECORDFILE_INFO();
        }
        System.out.println();

        // The callback is stored before the thread starts, so SearchRunnable reads it.
        mSearchResultCallBack = resultCallBack;

        new Thread(new SearchRunnable(startTime,endTime)).start();
    }

    public void cancelWait(){
        // Makes each wait loop in connectByP2P end, and makes LoginRunnable report 0 if login has
        // not reached LoginEx.
        mKeepWait = false;
    }

    public void release(){
        // Clearing mKeepWait first stops any login still waiting. Streams are then stopped, the
        // P2P port is removed, and logout runs last. The callbacks are dropped so no later result
        // is delivered.
        mKeepWait = false;
        stopRealPlay();
        stopPlayBack();
        disconnectP2P();
        logout();

        mLoginResultCallBack = null;
        mSearchResultCallBack = null;
    }

    private void disconnectP2P() {
        // The forwarded port is deleted only if one was opened. The proxy client exits either way.
        if(mLocalP2PPort > 0 && mP2pClient != null){
            mP2pClient.delPort(mLocalP2PPort);
            mLocalP2PPort = 0;
        }
        mP2pClient.exit();
    }

    /**
     * Returns a positive local port on success. It returns 0 on init failure or status timeout, -3
     * if the device id is never found, and -4 or -5 on port timeouts.
     */
    private int connectByP2P() {
        // The proxy key depends on whether the server equals the default name.
        String key = mP2PServer.equals("p2p.example") ? mWelnonorKey : mDHKey;

        if (false == mP2pClient.init(mP2PServer, mP2PPort, key)) {
            System.out.println("err 1");
            return 0;
        }

        // Waits up to 30 polls of 100 ms, about 3 s, for proxy status 3.
        int count = 30;
        while (mKeepWait && 3 != mP2pClient.status()) {
            count--;
            if (0 == count) {
                System.out.println("err 2");
                return 0;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        count = 50;
        // Waits about 5 s (50 × 100 ms) for query to report the device id.
        while (mKeepWait && 1 != mP2pClient.query(mTid)) {
            count--;
            if (0 == count) {
                System.out.println("err 3");
                return -3;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        count = 300; //wait 30s
        int port = 0;
        int connected = 0;
        // Each outer try calls addPort with the previous port, then polls portStatus every 300 ms
        // up to 100 times. Status 1 means connected. Status 2 abandons this port and tries again,
        // up to 300 tries.
        while (0 == connected && mKeepWait) {
            port = mP2pClient.addPort(mTid, mDevPort, port);
            if (port > 0) {
                int loop = 100; //wait 30s
                while (mKeepWait) {
                    int status = mP2pClient.portStatus(port);
                    if (1 == status) {
                        connected = 1;
                        break;
                    } else if (2 == status) {
                        break;
                    }
                    loop--;
                    if (0 == loop)  {
                        System.out.println("err 4");
                        mP2pClient.delPort(port);
                        return -4;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (0 == connected) {
                count--;
                if (0 == count) {
                    System.out.println("err 5");
                    if (port > 0) {
                        mP2pClient.delPort(port);
                    }
                    return -5;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }

        System.out.println("err 6");
        return port;
    }

    public interface RealStreamCalllBack extends CB_fRealDataCallBackEx{};

    public interface AudioStreamCallBack extends CB_pfAudioDataCallBack{};

    public interface DownLoadPosCallBack extends CB_fDownLoadPosCallBack{};

    public interface DownLoadDataCallBack extends CB_fDataCallBack {};

    /**
     * pID is the login handle: 0 for failure, anything else for success.
     */
    public interface LoginResultCallBack{
        void OnLoginResult(long pID);
    }

    public interface SearchRecordCallBack{
        void OnSearchResult(NET_RECORDFILE_INFO[] info,int pID);
    }

    /**
     * Registered with INetSDK.Init during login. This handler and the two below do nothing.
     */
    private class DeviceDisConnect implements CB_fDisConnect{
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {

        }
    }

    private class DeviceReConnect implements CB_fHaveReConnect{
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {

        }
    }

    private class DeviceSubDisConnect implements CB_fSubDisConnect{
        @Override
        public void invoke(int nDisConnectChannel, boolean bIsFirstAllChannelDis, long lOperateHandle, long dwUser) {

        }
    }

    private class SearchRunnable implements Runnable{
        final NET_TIME _startTime;
        final NET_TIME _endTime;

        public SearchRunnable(NET_TIME startTime,NET_TIME endTime){
            _startTime = startTime;
            _endTime = endTime;
        }
        @Override
        public void run() {
            // Room for at most 300 record files, with a 30000 ms query timeout.
            Integer nfileNum = new Integer(0);
            NET_RECORDFILE_INFO[] recordFiles = new NET_RECORDFILE_INFO[300];
            for(int i =  0; i < 300; i++){
                recordFiles[i] = new NET_RECORDFILE_INFO();
            }
            System.out.println();
            INetSDK.QueryRecordFile(mLoginHandle, mChannel, 0, _startTime, _endTime, "", recordFiles, nfileNum, 30000, false);
            if(mSearchResultCallBack != null){
                // Called on this worker thread once the query returns. The info array holds 300
                // pre-built entries.
                mSearchResultCallBack.OnSearchResult(recordFiles, nfileNum);
            }
        }
    }

    private class LoginRunnable implements Runnable {
        @Override
        public void run() {
            // mKeepWait is set by the caller before this thread starts, so an early cancelWait is kept.
            mLogining = true;

            // P2P login builds the tunnel first. A non-positive port ends the login with a 0
            // result.
            if(mLoginType == 19){
                mLocalP2PPort = connectByP2P();

                // 0 or a negative error code means the P2P connection failed
                if(mLocalP2PPort <= 0){
                    if(mLoginResultCallBack != null){
                        mLoginResultCallBack.OnLoginResult(0);
                    }
                    mLogining = false;
                    return;
                }
                //连接成功，重新设置地址
                mDevIp = "127.0.0.1";
                mDevPort = mLocalP2PPort;
            }

            // Catches a cancel made before or during the P2P wait, so the session stops before the
            // SDK is set up.
            if(!mKeepWait){
                if(mLoginResultCallBack != null){
                    mLoginResultCallBack.OnLoginResult(0);
                }
                mLogining = false;
                return;
            }

            // The SDK is initialised and configured on every login, before LoginEx.
            INetSDK.Init(new DeviceDisConnect());
            INetSDK.SetConnectTime(3000, 3);

            NET_PARAM netParam = new NET_PARAM();
            netParam.nWaittime = 6000;
            netParam.nSearchRecordTime = 20000;
            INetSDK.SetNetworkParam(netParam);

            NET_DEVICEINFO netDevInfo = new NET_DEVICEINFO();
            Integer nError = 0;
            //设置断线重连回调函数
            INetSDK.SetAutoReconnect(new DeviceReConnect());
            INetSDK.SetSubconnCallBack(new DeviceSubDisConnect());
            Object pSpaceParam = null;

            long loginID = INetSDK.LoginEx(mDevIp, mDevPort, mUser, mPwd, mLoginType, pSpaceParam, netDevInfo, nError);

            // Only a non-zero ID is kept. The callback always receives the raw ID, so 0 signals
            // failure.
            if(loginID != 0){
                mLoginHandle = loginID;
            }

            if(mLoginResultCallBack != null){
                mLoginResultCallBack.OnLoginResult(loginID);
            }
            // Cleared last, so a new login is refused until the result is delivered.
            mLogining = false;
        }
    }
}
