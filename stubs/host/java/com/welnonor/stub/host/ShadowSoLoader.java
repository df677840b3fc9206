package com.welnonor.stub.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;

/**
 * Host part for Fresco's SoLoader (the host's side, not a stand-in of the library): Android gives
 * every application a native library directory, Robolectric leaves ApplicationInfo.nativeLibraryDir
 * null, and SoLoader.init then fails. This supplies an empty directory under the app's data dir
 * before the real SoLoader.init runs. No .so file is ever loaded on the JVM, so Fresco's native
 * decoders stay unavailable and images show their placeholders.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) throws java.io.IOException {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            File dir = new File(context.getFilesDir().getParentFile(), "lib");
            dir.mkdirs();
            info.nativeLibraryDir = dir.getAbsolutePath();
        }
        reflector(SoLoaderReflector.class).init(context, flags);
    }

    @ForType(SoLoader.class)
    interface SoLoaderReflector {
        @Static
        @Direct
        void init(Context context, int flags);
    }
}
