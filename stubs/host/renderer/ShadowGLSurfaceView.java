/*
 * The renderer's stand-in: the host (Robolectric) has no GL. Once a GLSurfaceView is attached to
 * a window, its renderer gets onSurfaceCreated, onSurfaceChanged (the display's size) and
 * onDrawFrame on the stand-in's own thread, and queued events run on that thread in order. The GL
 * it hands the renderer answers glGetString(GL_EXTENSIONS) with the system property
 * host.gl.extensions (empty when unset), and every other call with a default.
 */
package renderer;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread stand-in");
		thread.setDaemon(true);
		return thread;
	});

	@RealObject
	private GLSurfaceView realView;

	/** Waits until every event queued so far on the GL thread has run. */
	public static void waitForGlThread() throws Exception {
		glThread.submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	@Implementation
	protected void setEGLContextClientVersion(int version) {
	}

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				final GL10 gl = GLStandIn.create(GL10.class, "host.gl.extensions");
				DisplayMetrics metrics = view.getResources().getDisplayMetrics();
				final int width = metrics.widthPixels;
				final int height = metrics.heightPixels;
				// Draws one frame only, where GLSurfaceView keeps drawing in its default
				// continuous render mode.
				glThread.execute(() -> {
					renderer.onSurfaceCreated(gl, null);
					renderer.onSurfaceChanged(gl, width, height);
					renderer.onDrawFrame(gl);
				});
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
			}
		});
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		glThread.execute(r);
	}

	/**
	 * Does nothing, where GLSurfaceView pauses its rendering thread.
	 */
	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onResume() {
	}
}
