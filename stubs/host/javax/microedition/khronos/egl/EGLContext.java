/*
 * Part of the renderer's stand-in (see renderer.ShadowGLSurfaceView): the host has no EGL, and
 * Android's EGLContext initialises natively. getEGL() gives the stand-in's EGL10, whose
 * EGL_EXTENSIONS string is the system property host.egl.extensions (empty when unset).
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import renderer.GLStandIn;

public abstract class EGLContext {
	public static EGL getEGL() {
		return GLStandIn.create(EGL10.class, "host.egl.extensions");
	}

	public abstract GL getGL();
}
