/*
 * Gathers device, CPU, storage, telephony and package facts into a string map and static fields,
 * and reports when an OpenGL probe has also finished. init must run on an activity's UI thread:
 * the constructor fills the map synchronously, then attaches a full-screen GL view. That view's
 * onSurfaceCreated, on the GL thread, reads the EGL and GL extension strings and posts back to the
 * UI thread to store them, remove the view, release the semaphore and run any registered callback.
 * Other threads can block in waitUntilDataCollected until then; before init, getInstance returns
 * null and the static getters throw NullPointerException.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class PlatformDetector {
	
	/**
	 * These static fields are written by the constructor, so they hold defaults until init runs
	 * and are overwritten by each later init.
	 */
	public static boolean isDebuggable;
	public static boolean isNeonSupported;
	public static String internalFilesDir;
	public static String externalFilesDir;
	public static String externalOrInternalFilesDir;
	public static Properties debugProperties;
	
	
	public boolean isARMv7() {
		return _isARMv7;
	}
	
	public static String getUniqueDeviceId() {
		return _instance._uniqueDeviceId;
	}

	public static String getDeviceModel() {
		return _instance._deviceModel;
	}
	
	/**
	 * True once the UI-thread completion step has nulled the semaphore; the field is volatile, so
	 * other threads see that write.
	 */
	public boolean isDataCollected() {
		return _dataCollectedSema == null;
	}
	
	/**
	 * The callback is read and cleared on the UI thread when collection ends, so one set after
	 * that point is never run; check isDataCollected when the order is uncertain.
	 */
	public void setDataCollectedCallback(Runnable callback) {
		Log.i(TAG, "someone setups callback for data collecting finish");
		_dataCollectedCallback = callback;
	}
	
	/**
	 * Copies the volatile field to a local first because the UI thread may null it between the
	 * check and acquire; the local still refers to the semaphore that will be released. Returns
	 * false only when interrupted while waiting.
	 */
	public boolean waitUntilDataCollected() {
		Semaphore dataCollectedSema = _dataCollectedSema;
		if (dataCollectedSema == null) return true; // already released
		
		Log.i(TAG, "someone starts waiting data collecting finish");
		boolean result = false;
		try {
			dataCollectedSema.acquire();
			dataCollectedSema.release(); // passes the permit on to the next waiter
			result = true;
		}
		catch (InterruptedException ex) {
			 ex.printStackTrace();
		}
		
		Log.i(TAG, String.format("someone released waiting data collecting finish: %s", result));
		return result;
	}
	
	public Map<String, String> getPlatformInfo() {
		return _platformInfo;
	}

	
	
	// ------------------------------------------------------------------------
    // GLDetectorView
    // ------------------------------------------------------------------------
	class GLDetectorView extends GLSurfaceView implements GLSurfaceView.Renderer {
		public GLDetectorView(Context context) {
			super(context);
			
			// Requests an OpenGL ES 2.0 context, so the extension strings reported come from a
			// GLES2 context.
			setEGLContextClientVersion(2);
            setRenderer(this);
            setWillNotDraw(false);
		}

		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
			// Runs on the GL thread, where a GL context is current, so the strings are read here
			// and then handed to the UI thread, which does all map, view and callback work.
			EGL10 egl = (EGL10)EGLContext.getEGL();
	        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        final String eglExtensions = egl.eglQueryString(eglDisplay, EGL10.EGL_EXTENSIONS);
	        
	        final String glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
	        
        	_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_putInfoAndPrint("eglExtensions", eglExtensions);
					_putInfoAndPrint("glExtensions", glExtensions);
					
					// remove platform detector view
					ViewGroup parent = (ViewGroup)_glDetectorView.getParent(); 
		            // This block relies on running only once, since the view and semaphore fields
		            // are nulled here and a second run would dereference them.
		            parent.removeView(_glDetectorView);
		            _glDetectorView = null;
		            
		            // data collecting finished
					Log.i(TAG, "data collecting finished - release waiter");
					// Releases one permit, which each thread blocked in waitUntilDataCollected
					// passes on to the next; later callers see a null semaphore and return at once.
					_dataCollectedSema.release();
					_dataCollectedSema = null;
					
					// callback
					if (_dataCollectedCallback != null) {
						Log.i(TAG, "calling callback for data collecting finish");
						_dataCollectedCallback.run();
						// Cleared after running, so the callback is invoked at most once.
						_dataCollectedCallback = null;
					}
				}
			});
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
		}
	};
	
	// ------------------------------------------------------------------------
    // init and singleton instance
    // ------------------------------------------------------------------------
	public static void init(Activity activity) {
		// Each call builds a fresh instance, attaching another probe view and replacing the one
		// getInstance returns.
		_instance = new PlatformDetector(activity);
	}
	
    public static PlatformDetector getInstance() {
        return _instance;
    }

    private PlatformDetector(Activity activity) {
    	_activity = activity;
    	Context context = _activity;
    	
    	_platformInfo = new HashMap<String, String>();
    	
        // Zero permits, so waiters block until the UI-thread completion step releases one.
        _dataCollectedSema = new Semaphore(0);
        
        _glDetectorView = new GLDetectorView(context);
        // The view must be attached for its GL surface, and so onSurfaceCreated, to be created.
        _activity.addContentView(_glDetectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        
        // Tests the debuggable bit of the application flags.
        isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));      
        _putInfoAndPrint("debuggable", Boolean.toString(isDebuggable));
        
        internalFilesDir = context.getFilesDir().getAbsolutePath();
        _putInfoAndPrint("internalFilesDir", internalFilesDir, "internal files dir");

        // getExternalFilesDir(null) gives null when external storage is unavailable;
        // externalFilesDir then keeps its previous value (null on first init) and
        // externalOrInternalFilesDir falls back to the internal directory.
        File externalFilesDirFile = context.getExternalFilesDir(null);
        if (externalFilesDirFile != null) {
            externalFilesDir = externalFilesDirFile.getAbsolutePath();
            externalOrInternalFilesDir = externalFilesDir;
        }
        else {
        	externalOrInternalFilesDir = internalFilesDir;
        }
        // A null value is stored as is when no external directory was found.
        _putInfoAndPrint("externalFilesDir", externalFilesDir, "external files dir");
        _putInfoAndPrint("externalStorageDir", Environment.getExternalStorageDirectory().getAbsolutePath(), "external storage dir");
        
        // The whole cpuinfo text is kept and then parsed by field; if the read fails and yields an
        // empty string, both CPU flags come out false.
        _cpuinfo = _readTextFile(new File("/proc/cpuinfo"));
        _platformInfo.put("cpuinfo", _cpuinfo);
        
        isNeonSupported = _initIsNeonSupported(_cpuinfo);
        _putInfoAndPrint("isNeonSupported", Boolean.toString(isNeonSupported), "NEON support detected");
        
        _isARMv7 = _initIsARMv7(_cpuinfo);
        _putInfoAndPrint("isARMv7", Boolean.toString(_isARMv7), "ARMv7 support detected");
        
        _platformInfo.put("version.codename", Build.VERSION.CODENAME);
        _platformInfo.put("version.release", Build.VERSION.RELEASE);
        _platformInfo.put("version.incremental", Build.VERSION.INCREMENTAL);
        Log.i(TAG, String.format("\tcodename/release/incremental: %s/%s/%s",
        	Build.VERSION.CODENAME,
        	Build.VERSION.RELEASE,
        	Build.VERSION.INCREMENTAL));
        _platformInfo.put("version.sdk", Integer.toString(Build.VERSION.SDK_INT));
        Log.i(TAG, String.format("\tsdk version: %d", Build.VERSION.SDK_INT));

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony values may be null and are stored in the map as null.
        _putInfoAndPrint("telephony.device_id", telephonyManager.getDeviceId(), "telephony device id");
        _putInfoAndPrint("telephony.software_version", telephonyManager.getDeviceSoftwareVersion(), "telephony software version");
        _putInfoAndPrint("telephony.line1_number", telephonyManager.getLine1Number(), "telephony phone line1 number");
        
        _putInfoAndPrint("locale", Locale.getDefault().toString(), "locale code");
        
        // Computed after the telephony lookups; the prefix of the returned id tells which source
        // supplied it.
        _uniqueDeviceId = _getUniqueDeviceId(context);
        _putInfoAndPrint("uniqueDeviceId", _uniqueDeviceId, "uniqueDeviceId");
        
        _deviceModel = _getDeviceModel();
        _putInfoAndPrint("deviceModel", _deviceModel, "device model");
        
        // package.versionCode
        // package.versionName
        // package.keyhash
        // debug.xml
        try {
			final PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			_putInfoAndPrint("package.versionCode", Integer.toString(pInfo.versionCode));
			_putInfoAndPrint("package.versionName", pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        try {
	        // Each signature is SHA-1 hashed and Base64-encoded under the same key, so with
	        // several signatures only the last hash remains; a failure here leaves package.keyhash
	        // unset.
	        PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            _putInfoAndPrint("package.keyhash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
        }
        catch (PackageManager.NameNotFoundException e) {
        } 
        catch (NoSuchAlgorithmException e) {
        }
        
        // Directories are tried in this order and the loop stops at the first debug.xml that
        // loads; a null externalFilesDir makes new File(null, name) resolve debug.xml against the
        // working directory.
        String[] debugConfigDirs = {
        	String.format("/data/local/creat/%s/", _activity.getPackageName()),
        	externalFilesDir,
        };
        debugProperties = new Properties();

        for (String debugConfigDir : debugConfigDirs) {
        	try {
        		File debugConfigFile = new File(debugConfigDir, "debug.xml");
				// A missing or malformed file throws an IOException, which is swallowed so the
				// next directory is tried; loadFromXML adds entries to the existing Properties.
				debugProperties.loadFromXML(new FileInputStream(debugConfigFile));
	            Log.i(TAG, String.format("\tdebug config loaded: %s", debugConfigFile.getAbsolutePath()));
	            Log.d(TAG, String.format("\tdebug config props: %s", debugProperties));
	            break;
			} 
        	catch (IOException e) {
			}
        }
    }
    
    /**
     * Uses the key itself as the log description.
     */
    private void _putInfoAndPrint(String key, String value) {
    	_putInfoAndPrint(key, value, key);
    }
    
    private void _putInfoAndPrint(String key, String value, String descr) {
    	_platformInfo.put(key, value);
    	Log.i(TAG, String.format("\t%s: %s", descr, value));
    }
    
    /**
     * Each line is re-terminated with the platform line separator, so the result ends with one
     * even if the file did not; on an IOException the lines read so far are returned.
     */
    public static String _readTextFile(File filePath) {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder fileContents = new StringBuilder();
        
        try {
			BufferedReader input =  new BufferedReader(new FileReader(filePath));
			try {
			    String line = null;
			    while((line = input.readLine()) != null) {
			    	fileContents.append(line);
			    	fileContents.append(lineSeparator);
			    }
			} finally {
			    input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

        return fileContents.toString();
    }

    /**
     * Returns the text after the first colon-and-space following the field name on the first
     * matching line, or null. E.g. for field Features and line "Features : swp half neon", the
     * colon is at index 9 and "swp half neon" is returned. Matching is by prefix, so a longer name
     * starting with the field also matches; a line lacking the space after its colon is skipped
     * and the search goes on.
     */
    public static String _extractCpuInfoField(String cpuinfo, String field) {
        if (cpuinfo != null) {
            Scanner scanner = new Scanner(cpuinfo);
            
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.startsWith(field)) {
                	int columnIdx = line.indexOf(':', field.length());
                	// A colon at the very end of the line gives no value.
                	if (columnIdx >= 0 && columnIdx + 1 < line.length() && line.charAt(columnIdx + 1) == ' ') {
                		return line.substring(columnIdx + 2);
                	}
                }
            }
        }

    	return null;
    }

	public static boolean _initIsNeonSupported(String cpuinfo) {
		String cpuinfoFeaturesStr = _extractCpuInfoField(cpuinfo, "Features");
		// A plain substring test, so any feature token containing neon counts.
		return cpuinfoFeaturesStr != null && cpuinfoFeaturesStr.indexOf("neon") >= 0;
	}

	/**
	 * Parses leading decimal digits after trimming and stops at the first non-digit; e.g. " 7
	 * (v7l)" gives 7, and an empty or non-numeric string gives 0. Long digit runs overflow int
	 * silently.
	 */
	private static int _strtol_positive_10(String valueStr) {
		int value = 0;

		valueStr = valueStr.trim();
		for (int i = 0; i < valueStr.length(); ++i) {
		    char c = valueStr.charAt(i);
		    if (!Character.isDigit(c)) {
		    	break;
		    }
		    value = value * 10 + (c - '0');
		}

		return value;
	}
    
	/**
	 * True only when the architecture field parses as an int of at least 7 and the Processor field
	 * lacks "(v6l)". E.g. architecture 7 with Processor "ARMv6-compatible processor rev 7 (v6l)"
	 * gives false, 8 with another processor gives true, and a non-numeric value throws
	 * NumberFormatException, which is caught, leaving false.
	 */
	public static boolean _initIsARMv7(String cpuinfo) {
		String cpuinfoCpuArchitecture = _extractCpuInfoField(cpuinfo, "CPU architecture");
		boolean isArmv7 = false;
		
		if (cpuinfoCpuArchitecture != null) {
			
			// some chimeras claims to be ARMv7, but HW is actually ARMv6
			// for example:
			// CPU implementer	: 0x41
			// CPU architecture: 7
			// CPU variant	: 0x0
			// CPU part	: 0xb76
			// Processor	: ARMv6-compatible processor rev 7 (v6l)
			// etc...
			// we should check processour field
			try {
				int cpuArchitectureValue = Integer.parseInt(cpuinfoCpuArchitecture);
				if (cpuArchitectureValue >= 7) {
					String cpuinfoProcessor = _extractCpuInfoField(cpuinfo, "Processor");

					// [fixme] - hack here, actually we should check processor version
					if (cpuinfoProcessor != null && cpuinfoProcessor.indexOf("(v6l)") >= 0) {
						// [hack] - false - ARM v6 actually
					    Log.w(TAG, String.format("\tCPU processor and architecture mismatch:"));
					    Log.w(TAG, String.format("\t\tCPU architecture: %s", cpuinfoCpuArchitecture));
					    Log.w(TAG, String.format("\t\tProcessor: %s", cpuinfoProcessor));
					}
					else {
						// true - ARM v7 or higher
						isArmv7 = true;
					}
				}
			}
			catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		
		return isArmv7;
	}
	
	/**
	 * Each source adds its own prefix (S_, I_, A_, W_), so ids from different sources cannot
	 * coincide; "UNKNOWN" is returned when none yields a value.
	 */
	private static String _getUniqueDeviceId(Context context) {
		// Sources tried in order:
		// 1) serial number
		// 2) telephony device id
		// 3) android id
		// 4) wifi mac
		
		// serial
		String serial = null;
	    try {
	        // Reading SERIAL through reflection turns a missing field or null value into an
	        // exception that is caught, leaving serial null.
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	    }
	    catch (Exception e) {
	    }
		// Empty serials and "unknown" in any letter case are rejected.
		if (serial != null && !serial.isEmpty() && serial.compareToIgnoreCase("unknown") != 0) {
			return "S_" + serial;
		}
		
		// phone
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = telephonyManager.getDeviceId();
		if (tmDevice != null) {
			return "I_" + tmDevice;
		}
		
		// android id
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The Android id is rejected when null or equal to one fixed value.
		if (androidId != null && !androidId.equals("9774d56d682e549c")) {
			return "A_" + androidId;
		}
		
		// wifi mac
	    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    String wifiMac = wm.getConnectionInfo().getMacAddress(); 
	    if (wifiMac != null) {
	    	return "W_" + wifiMac;
	    }
	    
	    // unknown
		return "UNKNOWN";
	}

	private String _getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix test is case-sensitive: manufacturer "abc" with model "abc X1" gives "Abc
		// X1", with model "X1" gives "Abc X1", and with model "ABC X1" gives "Abc ABC X1".
		if (model.startsWith(manufacturer)) {
			return _capitalize(model);
		}
		else {
			return _capitalize(manufacturer) + " " + model;
		}
	}

	private static String _capitalize(String s) {
	    // Null or empty input yields an empty string; only the first character is upper-cased.
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	/**
	 * Log tag used for every message from this class.
	 */
	private static String TAG = "java.PlatformDetector";
	
	private Activity _activity;
	private GLDetectorView _glDetectorView;

	private volatile Semaphore _dataCollectedSema;   // released once data collecting from OpenGL thread is finished
	private Runnable _dataCollectedCallback;
	
	private HashMap<String, String> _platformInfo; // all collected information about current platform
	
	private String _cpuinfo;
	private boolean _isARMv7;
	
	private String _uniqueDeviceId;
	private String _deviceModel;
	
	/**
	 * Set by init and null until then.
	 */
	private static PlatformDetector _instance = null;
}
