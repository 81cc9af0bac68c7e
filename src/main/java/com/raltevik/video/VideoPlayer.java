/*
 * Plays one video in a rectangle over the activity, with corners given as fractions of the screen
 * size, and reports to native code when the video finishes, fails or is touched. The public
 * playVideo and stopVideo can be called from any thread. They post the work to the UI thread,
 * where _playVideo builds a RelativeLayout holding a VideoView and adds it to the activity, and
 * _stopVideo stops playback and removes that layout. The two view fields are non-null only while a
 * video is shown, and this is what blocks a second video from starting.
 */
package com.raltevik.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayer {
	
	private static String TAG = "video.java";
	
	private Activity _activity;
	private RelativeLayout _layoutView;					// layout to place VideoView
	private VideoView _viewVideo;						// view for video to be played
	
	public VideoPlayer(Activity activity) {
		
		Log.i(TAG, "created");
		
		_activity = activity;
	}
	
	/**
	 * Cuts at the last dot, so "a.b.mp4" becomes "a.b", and a name with no dot comes back
	 * unchanged.
	 */
	private String _stripExtension(String str) { 
		int i = str.lastIndexOf("."); 
		if (i == -1)
			return str;
		else
			return str.substring(0, i);
	}
	
	private void _playVideo(String filename, float x0, float y0, float x1, float y1) {
		
		// Only one video can be shown at a time, and a request during playback is ignored.
		if (_viewVideo != null) {
			Log.e(TAG, "video is already in play - will do nothing!");
		}
		
		else {
			_viewVideo = new VideoView(_activity);
			
			// compute area				
			DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
							
			int x = (int)(x0*screenWidth);
			int y = (int)(y0*screenHeight);
			// The fractions scale the screen size in pixels. For example, x0 = 0.25 and x1 = 0.75
			// on a 1080-pixel-wide screen give a left margin of 270 and a width of 540.
			int w = (int)((x1-x0)*screenWidth);
			int h = (int)((y1-y0)*screenHeight);
			// create and attach layout to activity
			_layoutView = new RelativeLayout(_activity);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			_layoutView.addView(_viewVideo, layoutParams);
			// The full-screen layout goes on top of the activity's existing content, and only the
			// VideoView inside it is sized and placed.
			_activity.addContentView(_layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			final VideoPlayer player = this;
			
			_viewVideo.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i(TAG, "onTouch recieved");
					// Touching the video, completing playback and a playback error all report
					// closing to native code through the same callback, which receives this
					// player.
					onVideoClosed0(player);
					return true;
				}
			});
			_viewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.i(TAG, "onCompletion recieved");
		    		mp.stop();
					onVideoClosed0(player);
				}
			});
			_viewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	            public boolean onError(MediaPlayer mp, int what, int extra) {
	    			Log.i(TAG, "onError recieved: what: " + what + "; extra: " + extra);
	    			onVideoClosed0(player);
	            	return true;
	            }
			});
			
			// set up controller for video
			final MediaController mediaController = new MediaController(_activity);
			_viewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// hide all controls
					int nChildren = mediaController.getChildCount();
					// The MediaController is still attached, but all its child controls are
					// hidden, so no playback buttons appear.
					for (int i = 0; i < nChildren; i++)
					    mediaController.getChildAt(i).setVisibility(View.GONE);
				}
			});
			_viewVideo.setMediaController(mediaController);
		
			// set up source for video
			File file = new File(filename);
			String fileName = file.getName(); 			// get last part of the path
			fileName = _stripExtension(fileName);
			// The file name without directory and extension is looked up as a raw resource, so
			// "movies/intro.mp4" looks up "intro", and getIdentifier returns 0 when none exists.
			int id = _activity.getResources().getIdentifier(fileName, "raw", _activity.getPackageName());				
			
			if (id != 0) {
				String videoUri = "android.resource://" + _activity.getPackageName() + "/raw/" + fileName;
				Log.i(TAG, "playVideo: using raw resource: " + videoUri);
				_viewVideo.setVideoURI(Uri.parse(videoUri));
			}			
			else {
				// assume file on external storage
				String videoPath = _activity.getExternalFilesDir(null).toString() + "/" + filename;
				Log.i(TAG, "playVideo: raw resource is not found: using external storage: " + videoPath);
				_viewVideo.setVideoPath(videoPath);
			}
			
			// Keeps the video surface above the activity's other windows so it stays visible.
			_viewVideo.setZOrderOnTop(true);
			_viewVideo.requestFocus();
			_viewVideo.start();
		}
	}
	
	private void _stopVideo() {
		if (_viewVideo != null) {
			_viewVideo.stopPlayback();
			_viewVideo.clearFocus();
			// Clearing the field lets the next playVideo create a new view.
			_viewVideo = null;
			ViewGroup parent = (ViewGroup)_layoutView.getParent();
			if (parent != null)
				parent.removeView(_layoutView);
			_layoutView = null;
		}
	}
	
	public void playVideo(final String filename, final float x0, final float y0, final float x1, final float y1) {
		Log.i(TAG, String.format("playVideo requested: %s", filename));
		// Views may only be created and changed on the UI thread, so the work is posted there.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "playVideo performing");	
				_playVideo(filename, x0, y0, x1, y1);
			}
		});
	}
	
	public void stopVideo() {
		Log.i(TAG, "stopVideo requested");
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "stopVideo performing");			
				_stopVideo();
			}
		});
	}

	public static native void onVideoClosed0(VideoPlayer player);
}
