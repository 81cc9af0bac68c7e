/*
 * Runs a native module inside a landscape Activity. onCreate waits for PlatformDetector data, then
 * asks a CreatAppRunner whether to run; only on allow does it load the native library and add an
 * AppView. Lifecycle, focus and key events go to native code in two halves: a *0 call made on the
 * calling thread, then a *1 call queued through AppView.queueEvent. The library loads after
 * onCreate returns, so _isStarted, _isResumed and _isFocused record events that arrive earlier,
 * and _onCreate replays them once the view exists. Pause/resume listeners and activity-result
 * handlers are kept in lists and called from the matching callbacks.
 */
package com.raltevik.crt.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AppGlue extends Activity {
	public static native void getWindowSurfaceRequirements1(int arg0, int arg1, int[] arg2, int[] arg3, int[] arg4, int[] arg5, int[] arg6, int[] arg7);
	
	native private void onCreate0();
	native private void onDestroy0();
	native private void onDestroy1();

	native public static void onDrawFrame1();
	native public static boolean onKey0(int key, int action);
	native public static void onSurfaceCreated1();
	native public static void onSurfaceChanged1(int rotation, int physWidth, int physHeight, int screenLeft, int screenTop, int screenWidth, int screenHeight, int arg7);
	native public static void onPause1();
	native public static void onPause0();
	native public static void onResume1();
	native public static void onResume0();
	native public static void onStart0();
	native public static void onStop0();
	native public static void onStop1();
	native public static void onWindowFocusChanged0(boolean hasFocus);
	native public static void onWindowFocusChanged1(boolean hasFocus);
	native public static void onTouchEvent0(int event, int num, long time, float x, float y, int pointerCount);
	native public static void onSwipeEvent0(int direction);
	
	public static native void onStart1();
	
	private static String TAG = "java.AppGlue";
	
	public AppView getAppView() { return _appView; }
	
	/**
	 * Copies the whole source through a FileChannel transfer starting at position 0 for
	 * source.size() bytes; a missing source raises RuntimeException, and a missing destination is
	 * created first; opening it with FileOutputStream truncates any existing content.
	 */
	private static void _copyFile(File sourceFile, File destFile) throws IOException {
		Log.i(TAG, String.format("copyFile: \"%s\" -> \"%s\"", sourceFile.getAbsolutePath(), destFile.getAbsolutePath()));
        
		if (!sourceFile.exists()) {
			throw new RuntimeException(String.format("Source file doesn't exists: %s", sourceFile.getAbsolutePath()));
		}

		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			
			if (destination != null) {
				destination.close();
			}
		}
	}
	
	/**
	 * A null directory loads by short name through System.loadLibrary; otherwise an absolute path
	 * is built as <dir>/lib<name>.so, so dir "/d" with name "CREAT-module" gives
	 * "/d/libCREAT-module.so".
	 */
	private static void _loadLibrary(String moduleDir, String moduleName) {
		if (moduleDir == null) {
			Log.i(TAG, String.format(">>>> System.loadLibrary(\"%s\")", moduleName));
			System.loadLibrary(moduleName);
			Log.i(TAG, String.format("<<<< System.loadLibrary(\"%s\")", moduleName));
		}
		else {
			String modulePath = String.format("%s/lib%s.so", moduleDir, moduleName);
			Log.i(TAG, String.format(">>>> System.load(\"%s\")", modulePath));
			System.load(modulePath);
			Log.i(TAG, String.format("<<<< System.load(\"%s\")", modulePath));
		}
	}
	
	protected void onCreate(Bundle icicle) {
		Log.i(TAG, "onCreate");

		// All setup, including super.onCreate, runs only while no AppView exists.
		if (_appView == null) {
			Log.i(TAG, "'~,.,~'`'~,.,~' -=[ crs android AppGlue launcher ]=- `'~,.,~'`'~,.,~'");
			Log.i(TAG, "=====================================================================");

			PlatformDetector.init(this);
			AppDialog.init(this);
	
			_setupLandscapeOrientation();
			super.onCreate(icicle);

			final AppGlue glue = this;
			// The runner is created only after PlatformDetector reports its data collected;
			// onAllow continues into _onCreate to load the library and build the view, onVeto
			// finishes the Activity.
			PlatformDetector.getInstance().setDataCollectedCallback(new Runnable() {
				@Override
				public void run() {
					_appRunner = new CreatAppRunner(glue);
					_appRunner.start(new AppRunner.Handler() {
						@Override
						public void onAllow() {
							Log.i(TAG, "run allowed - starting");
							_onCreate();
						}
	
						@Override
						public void onVeto() {
							Log.i(TAG, "run veto - finishing");
							finish();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Uses sensor-driven landscape, which allows either landscape side, on API 9 and later, and
	 * fixed landscape on older releases.
	 */
	@SuppressLint("InlinedApi")
	private void _setupLandscapeOrientation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	protected void _onCreate() {
		String moduleName = "CREAT-module";
		String moduleDir = null;
		assert(PlatformDetector.getInstance().waitUntilDataCollected());
		
		// Try the NEON build first, then the plain one, then both again from the files dir
		while (true)	{
			// Re-read on every pass, so after the first pass switches to the files directory the
			// NEON name is tried again there.
			boolean isNeonSupported = PlatformDetector.isNeonSupported;
			if (isNeonSupported) {
				String neonModuleName = moduleName + "-neon";
				try	{
					_loadLibrary(moduleDir, neonModuleName);
					break;
				}
				catch (UnsatisfiedLinkError e) {
					Log.w(TAG, String.format("\tNEON library is not found: %s", neonModuleName));
					Log.w(TAG, String.format("\treverting to version without neon enabled"));
					isNeonSupported = false;
				}
			}

			if (!isNeonSupported) {
				try	{
					_loadLibrary(moduleDir, moduleName);
					break;
				}
				catch (UnsatisfiedLinkError e) {
					// A null moduleDir means the default search path just failed: switch to the
					// files directory and loop again. A second failure shows an error and returns
					// without creating _appView, so every lifecycle forwarder below stays a no-op.
					if (moduleDir == null) {
						moduleDir = getFilesDir().getAbsolutePath();
						Log.w(TAG, String.format("\tnormal library is not found: %s", moduleName));
						Log.w(TAG, String.format("\ttrying to load from another location: %s", moduleDir));
					}
					else {
						Log.w(TAG, String.format("\tno more variants for native library - try through runner"));
						AppDialog.showErrorDialog("Cannot find native library");
						return;
					}
				}
			}
		}
		
		_appView = new AppView(getApplication(), this);
		addContentView(_appView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Replays start, resume and focus in that order when Android delivered them while the
		// library was still loading and _appView was null.
		onCreate0();
		if (_isStarted) {
			_onStart();
			
			if (_isResumed) {
				_onResume();
				
				if (_isFocused) _onFocuse();
			}
		}
	}
	
	/**
	 * Queues onDestroy1 on the view's queue and blocks this thread on a zero-permit semaphore
	 * until it has run, so the queued half ends before onDestroy0. An interrupt is only printed
	 * and teardown goes on. The process then ends through System.exit(0).
	 */
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		if (_appView != null) {
			final Semaphore destroyPassedSema = new Semaphore(0);
			_appView.queueEvent(new Runnable() { public void run() {
				onDestroy1();
				Log.i(TAG, "onDestroy: releasing destroy sema");
				destroyPassedSema.release();
			}});

			Log.i(TAG, "onDestroy: waiting destroy sema");
			try {
				destroyPassedSema.acquire();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "onDestroy: obtained destroy sema");
			
			onDestroy0();
			_appView = null;
		}
    
		Log.i(TAG, "onDestroy: destroying itself");
		super.onDestroy();
		
		Log.i(TAG, "onDestroy: exit");
		System.exit(0);
	}

	/**
	 * Shared by onStart and the replay in _onCreate; it does nothing until the view exists.
	 */
	private void _onStart() {
		if (_appView != null) {
			onStart0();
			_appView.queueEvent(new Runnable() { public void run() { onStart1(); }});
		}
	}
	
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		
		// Set even without a view so that _onCreate can replay the start later.
		_isStarted = true;
		_onStart();
	}

	protected void onStop() {
		Log.i(TAG, "onStop");
		_isStarted = false;
		
		super.onStop();
		if (_appView != null) {
			onStop0();
			_appView.queueEvent(new Runnable() { public void run() { onStop1(); }});
		}
	}

	/**
	 * Resumes the view itself before telling native code.
	 */
	private void _onResume() {
		if (_appView != null) {
			_appView.onResume();
			onResume0();
			_appView.queueEvent(new Runnable() { public void run() { onResume1(); }});
		}
	}
	
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	
		_isResumed = true;
		// Listeners are notified even before the native library is loaded.
		_notifyPauseResumeHandlers(PauseResumeEvent.Resume);
		_onResume();
	}

	protected void onPause() {
		Log.i(TAG, "onPause");

		// Cleared before anything else so a replay in _onCreate cannot resume a paused Activity.
		_isResumed = false;

		super.onPause();
		_notifyPauseResumeHandlers(PauseResumeEvent.Pause);

		if (_appView != null) {
			onPause0();
			// The pause half is queued before the view's own onPause, the reverse of the order in
			// _onResume.
			_appView.queueEvent(new Runnable() { public void run() { onPause1(); }});
			_appView.onPause();
		}
	}

	private void _onFocuse() {
		if (_appView != null) {
			onWindowFocusChanged0(_isFocused);
			// The queued call reads _isFocused when it runs, not the value at queue time.
			_appView.queueEvent(new Runnable() { public void run() { onWindowFocusChanged1(_isFocused); }});
		}
	}
	
	public void registerPauseResumeHandler(AppPauseResumeHandler handler) {
		synchronized (_pauseResumeHandlers) {
			_pauseResumeHandlers.add(handler);
		}
	}
	
	public void unregisterPauseResumeHandler(AppPauseResumeHandler handler) {
		synchronized (_pauseResumeHandlers) {
			_pauseResumeHandlers.remove(handler);
		}
	}
	
	/**
	 * Holds the list lock while each listener runs, so register and unregister calls from other
	 * threads wait until notification ends.
	 */
	private void _notifyPauseResumeHandlers(PauseResumeEvent event) {
		synchronized (_pauseResumeHandlers) {
			for (AppPauseResumeHandler handler : _pauseResumeHandlers)
				switch (event) {
					case Resume:
						handler.onResume();
						break;
						
					case Pause:
						handler.onPause();
						break;
				}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, String.format("onWindowFocusChanged: %b", hasFocus));
		super.onWindowFocusChanged(hasFocus);
	
		_isFocused = hasFocus;
		_onFocuse();
		
		// The empty RelativeLayout is added to the content and at once removed from its parent.
		if (hasFocus) {
			// Briefly attach and detach an empty view
			RelativeLayout dummy = new RelativeLayout(this);
			RelativeLayout.LayoutParams dummyLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addContentView(dummy, dummyLayoutParams);
			ViewGroup viewGroup = (ViewGroup)dummy.getParent();
			viewGroup.removeView(dummy);
		}
	}

	/**
	 * Without a view this returns false and skips the default handling; otherwise native code gets
	 * first refusal and super runs only when onKey0 returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean ret = false;
		if (_appView != null) {
			ret = onKey0(keyCode, keyEvent.getAction());
			if (!ret) ret = super.onKeyDown(keyCode, keyEvent);
		}
		
		return ret;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		boolean ret = false;
		if (_appView != null) {
			// The same native entry serves key down and key up, told apart by
			// keyEvent.getAction().
			ret = onKey0(keyCode, keyEvent.getAction());
			if (!ret) ret = super.onKeyUp(keyCode, keyEvent);
		}
		
		return ret;
	}
	
	public interface ActivityResultHandler
    {
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }
    
    public void addActivityResultHandler(ActivityResultHandler handler)
    {
        _activityResultHandler.add(handler);
    }
	    
    public void delActivityResultHandler(ActivityResultHandler handler)
    {
        _activityResultHandler.remove(handler);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: " + requestCode + "," + resultCode + "," + data);
        boolean resultHandled = false;
        
        // Handlers are asked in registration order and the first one returning true stops the
        // loop; super sees the result only when none accept it.
        for(ActivityResultHandler handler: _activityResultHandler)
        {
            if (handler.handleActivityResult(requestCode, resultCode, data))
            {
                Log.d(TAG, "onActivityResult handled by some of registred handler");
                resultHandled = true;
                break;
            }
        }

        if (!resultHandled)
            super.onActivityResult(requestCode, resultCode, data);
    }

	AppRunner _appRunner;
	AppView _appView;

	private enum PauseResumeEvent { Resume, Pause };
	
	/**
	 * Last lifecycle state reported by Android, kept whether or not the view exists, and read by
	 * _onCreate to replay events.
	 */
	boolean _isFocused;
	boolean _isResumed;
	boolean _isStarted;
	
	private List<AppPauseResumeHandler> _pauseResumeHandlers = new LinkedList<AppPauseResumeHandler>();
	private List<ActivityResultHandler> _activityResultHandler = new ArrayList<ActivityResultHandler>();
}
