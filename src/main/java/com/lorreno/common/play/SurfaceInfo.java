/*
 * Sets up an EGL display, window surface and rendering context for a SurfaceView, and later tears
 * them down. initEgl stores the three handles only after every step succeeds; otherwise it undoes
 * what it created and returns false. release destroys the surface, then the context, then
 * terminates the display. It nulls each field, so a second call does nothing.
 */
package com.lorreno.common.play;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welnonor.secom.utils.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class SurfaceInfo
{
	/**
	 * These stay null until initEgl succeeds, and release relies on that to skip unset handles.
	 */
	Object mEglDisplay = null;
	Object mEglSurface = null;
	Object mEglContext = null;

	public boolean initEgl(SurfaceView surface)
	{
		Logger.d("Surface_test", "initSurfaceInfo");
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] majorMinor = new int[2];
		egl.eglInitialize(display, majorMinor);
		int[] configAttribs = { 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12352, 4, 12344 };
		int[] numConfigsOut = new int[1];
		// This first call passes a null config array only to learn how many configs match.
		egl.eglChooseConfig(display, configAttribs, null, 0, numConfigsOut);
		int numConfigs = numConfigsOut[0];
		if (numConfigs <= 0) {
			if (display != null) {
				egl.eglTerminate(display);
			}
			return false;
		}
		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, configAttribs, configs, numConfigs, numConfigsOut);
		// Takes the first matching config without ranking the others.
		EGLConfig config = configs[0];

		int[] contextAttrs = { 12440, 2, 12344 };
		EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
		SurfaceHolder holder = surface.getHolder();
		EGLSurface eglSurface;
	    try {
			eglSurface = egl.eglCreateWindowSurface(display, config, holder, null);
		} catch (Exception e) {  
			eglSurface = EGL10.EGL_NO_SURFACE;
		}
		if (eglSurface == EGL10.EGL_NO_SURFACE) {
			// Unbinds before the context is destroyed and the display terminated.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
			return false;
		}
		mEglDisplay = display;
		mEglSurface = eglSurface;
		mEglContext = context;
		return true;
	}

	public void release()
	{
		EGL10 egl = (EGL10)EGLContext.getEGL();
		if (mEglSurface != null) {
			Logger.d("Surface_test", "uinitSurface");
			egl.eglMakeCurrent((EGLDisplay)mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface((EGLDisplay)mEglDisplay, (EGLSurface)mEglSurface);
			mEglSurface = null;
		}
		if (mEglContext != null) {
			egl.eglMakeCurrent((EGLDisplay)mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext((EGLDisplay)mEglDisplay, (EGLContext)mEglContext);
			mEglContext = null;
		}
		if (mEglDisplay != null) {
			egl.eglTerminate((EGLDisplay)mEglDisplay);
			mEglDisplay = null;
		}
	}
}
