/*
 * Guard service that hands out a RemoteProgress stub to whoever binds. When it is destroyed, it
 * starts AppService again. The stub is created in onCreate and returned by onBind.
 * RemoteConnection only logs connect and disconnect events.
 */
package com.welnonor.secom.frame.protect;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.welnonor.secom.AppService;
import com.welnonor.secom.RemoteProgress;

/**
 * 守护进程服务，被销毁时重新启动主服务
 */
public class RemoteService extends Service {
	private static final String TAG = "RemoteService";
	
	private RemoteConnection mRemoteConnection;
	private RemoteStub mRemoteStub;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate()");
		if(mRemoteStub == null) {
			mRemoteStub = new RemoteStub();
		}
		mRemoteConnection = new RemoteConnection();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		Log.w(TAG, "onStartCommand()");
		// START_STICKY asks the system to recreate this service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}
	
	/***
	 *  返回供对方连接的Stub
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.w(TAG, "onBind()");
		
		// The same stub instance is returned to every client.
		return mRemoteStub;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy()");

		// From API 26, background apps may not start services plainly, so startForegroundService
		// is used. AppService must then call startForeground soon or the system stops it.
		if(Build.VERSION.SDK_INT >= 26) {
			startForegroundService(new Intent(RemoteService.this, AppService.class));
		} else {
			startService(new Intent(RemoteService.this, AppService.class));
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.w(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}
	
	/**
	 * 连接对方服务的实现类
	 */
	private class RemoteConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This only logs; the received binder is not kept.
			Log.w(TAG, "AppServer connect succeed!");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "AppServer disconnected!");
		}
	}
	
	/**
	 * 对方可以连接本服务的实现类
	 */
	private class RemoteStub extends RemoteProgress.Stub{

		@Override
		public String getProgressName() throws RemoteException {
			
			// This fixed name identifies this process to the peer calling through the AIDL
			// interface.
			return "RemoteService Stub";
		}
		
	}
	
}
