package com.raltevik.crt.ext;

/**
 * The game activity that LauncherActivity starts when its NEON rule picks the NEON build.
 */
public class NativeActivityNeon extends AppGlue {
}
