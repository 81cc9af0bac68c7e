package com.raltevik.crt.ext;

/**
 * The game activity that LauncherActivity starts when its NEON rule picks the plain build.
 */
public class NativeActivityNorm extends AppGlue {
}
