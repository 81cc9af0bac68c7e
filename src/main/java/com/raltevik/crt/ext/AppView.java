package com.raltevik.crt.ext;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's view: an OpenGL ES 2 surface whose renderer hands the surface and each frame to
 * native code on the GL thread, while touches go to native code on the UI thread.
 */
public class AppView extends GLSurfaceView {
	public AppView(Context context, final AppGlue appGlue) {
		super(context);

		// Asks for an OpenGL ES 2 context. GLSurfaceView needs this before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				AppGlue.onSurfaceCreated1();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// Runs on the GL thread. The rotation comes from the activity's default display.
				int rotation = appGlue.getWindowManager().getDefaultDisplay().getRotation();
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
				// The screen area is the whole surface: offset 0,0 with the surface's own width
				// and height.
				AppGlue.onSurfaceChanged1(rotation, width, height, 0, 0, width, height, densityDpi);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				AppGlue.onDrawFrame1();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		// One call per pointer, each with the same masked action and pointer count. Two fingers
		// give two calls.
		for (int i = 0; i < pointerCount; ++i)
			AppGlue.onTouchEvent0(action, event.getPointerId(i), event.getEventTime(), event.getX(i), event.getY(i), pointerCount);
		// Every touch is consumed, so none reaches the views behind this one.
		return true;
	}
}
