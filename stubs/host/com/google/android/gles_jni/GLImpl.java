/*
 * Part of the renderer's stand-in (see renderer.ShadowGLSurfaceView): the host has no GL, and
 * Android's GLImpl initialises natively. This one only implements GL, so that EGL10's constants
 * can initialise.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
