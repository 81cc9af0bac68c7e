/*
 * Picks which native activity to start, then finishes itself without showing anything.
 * NativeActivityNeon is chosen only when PlatformDetector reports neon support and the neon
 * module's shared library exists in the app's native library directory; otherwise
 * NativeActivityNorm starts.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class LauncherActivity extends Activity
{
	private static String TAG = "com.raltevik.crt.ext.LauncherActivity";

	/**
	 * System.mapLibraryName turns the module name into the platform's library file name,
	 * lib<name>.so on Android; only the file's presence is checked.
	 */
	private static boolean isModuleExists(Activity activity, String moduleName)
	{
	    boolean result = false;
	    
	    ActivityInfo activityInfo;
	    try 
	    {
            activityInfo = activity.getPackageManager().getActivityInfo(activity.getIntent().getComponent(), PackageManager.GET_META_DATA);
        } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        throw new RuntimeException("Error getting activity info", e);
        }
	    
	    ApplicationInfo applicationInfo = activityInfo.applicationInfo;
	    
	    File neonLibraryFile = new File(applicationInfo.nativeLibraryDir, System.mapLibraryName(moduleName));
        if (!neonLibraryFile.exists() )
	    {
            Log.w(TAG, String.format("\tNEON library is not found: %s", neonLibraryFile.getPath()));
	        Log.w(TAG, String.format("\treverting to version without neon enabled"));
	    }
        else
        {
            result = true;
        }
        
        return result;
	}

    @Override
    protected void onCreate(Bundle icicle)
    {
    	Log.i(TAG, "'~,.,~'`'~,.,~' -=[ crs android launcher ]=- `'~,.,~'`'~,.,~'");
    	Log.i(TAG, "=============================================================");

    	// PlatformDetector is set up first, since the neon flag read next belongs to it.
    	PlatformDetector.init(this);

    	boolean startNeonVersion = PlatformDetector.isNeonSupported;
    	if (startNeonVersion && !isModuleExists(this, "CREAT-module-neon"))
    	{
    	    startNeonVersion = false;
    	}
    	
    	Intent intent;
		if (startNeonVersion)
			intent = new Intent(this, NativeActivityNeon.class);
		else
			intent = new Intent(this, NativeActivityNorm.class);

		startActivity(intent);

        super.onCreate(icicle);

        Log.i(TAG, "initiate finishing launcher activity");

        // Finishing inside onCreate keeps the launcher off the back stack, so back from the native
        // activity does not return here.
        finish();
    }

    @Override
    protected void onDestroy()
    {
    	Log.i(TAG, "onDestroy");
    	super.onDestroy();
    }
}
