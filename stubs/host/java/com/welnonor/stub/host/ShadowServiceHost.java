package com.welnonor.stub.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part of the start (the launcher's, not a stand-in of any library): what Android does for the
 * app's services, which Robolectric only records. A service the app starts is created once and given
 * its start command; bindService with BIND_AUTO_CREATE creates it if needed and hands its binder to
 * the connection, without that flag it binds a running one, or waits until the service is created;
 * a service that the manifest lacks is refused. Everything runs on the main looper, as on Android.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {
    private static final Map<ComponentName, Service> sRunning = new HashMap<>();
    private static final Map<ComponentName, IBinder> sBinders = new HashMap<>();
    private static final Map<ServiceConnection, Intent> sWaiting = new LinkedHashMap<>();
    private static int sStartId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            post(() -> service(name, intent).onStartCommand(intent, 0, ++sStartId));
        }
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        post(() -> {
            if (sRunning.containsKey(name) || (flags & Context.BIND_AUTO_CREATE) != 0) {
                connect(name, intent, connection);
            } else {
                sWaiting.put(connection, intent);
            }
        });
        return true;
    }

    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName name, Intent intent) {
        Service service = sRunning.get(name);
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) RuntimeEnvironment.getApplication()
                        .getClassLoader().loadClass(name.getClassName());
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sRunning.put(name, service);
            for (Map.Entry<ServiceConnection, Intent> waiting : new LinkedHashMap<>(sWaiting).entrySet()) {
                if (name.equals(resolve(waiting.getValue()))) {
                    sWaiting.remove(waiting.getKey());
                    connect(name, waiting.getValue(), waiting.getKey());
                }
            }
        }
        return service;
    }

    private static void connect(ComponentName name, Intent intent, ServiceConnection connection) {
        IBinder binder = sBinders.get(name);
        if (binder == null) {
            binder = service(name, intent).onBind(intent);
            sBinders.put(name, binder);
        }
        if (binder == null) {
            connection.onNullBinding(name);
        } else {
            connection.onServiceConnected(name, binder);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
