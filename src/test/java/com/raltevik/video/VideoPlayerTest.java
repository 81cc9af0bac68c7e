package com.raltevik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.raltevik.crt.ext.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's VideoView shadow is the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.Engine.class)
public class VideoPlayerTest {
	/** The engine's callback, recorded. */
	@Implements(VideoPlayer.class)
	public static class Engine {
		/**
		 * Keeps the player that reported each close, so the test can check which player reported.
		 */
		static final List<VideoPlayer> closed = new ArrayList<VideoPlayer>();

		@Implementation
		protected static void onVideoClosed0(VideoPlayer player) { closed.add(player); }
	}

	private Activity activity;
	private VideoPlayer player;

	@Before
	public void setUp() {
		Engine.closed.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		player = new VideoPlayer(activity);
	}

	private List<VideoView> videoViews() {
		return TestHost.findViews(activity.getWindow().getDecorView(), VideoView.class);
	}

	@Test
	public void aVideoFromTheExternalFilesDirPlaysInTheAreaThatTheFractionsGive() {
		player.playVideo("movies/intro.mp4", 0.25f, 0.1f, 0.75f, 0.9f);
		// A second video while one is showing is ignored: one view remains, with the first path.
		player.playVideo("movies/other.mp4", 0f, 0f, 1f, 1f);

		List<VideoView> views = videoViews();
		assertEquals(1, views.size());
		ShadowVideoView video = shadowOf(views.get(0));
		// A relative path is resolved under the external files directory.
		assertEquals(activity.getExternalFilesDir(null) + "/movies/intro.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) views.get(0).getLayoutParams();
		// Margins and size are fractions of the display, truncated by the cast. On a
		// 480-pixel-wide display, left 0.25 gives 120 and width 0.75 - 0.25 gives 240.
		assertEquals((int) (0.25f * metrics.widthPixels), area.leftMargin);
		assertEquals((int) (0.1f * metrics.heightPixels), area.topMargin);
		assertEquals((int) ((0.75f - 0.25f) * metrics.widthPixels), area.width);
		assertEquals((int) ((0.9f - 0.1f) * metrics.heightPixels), area.height);
	}

	@Test
	public void aTouchTheCompletionAndAnErrorEachCloseTheVideo() {
		player.playVideo("intro.mp4", 0f, 0f, 1f, 1f);
		VideoView view = videoViews().get(0);
		long t = SystemClock.uptimeMillis();
		// A touch down alone closes the video.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
		shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		// One close per event, three in all: repeated closes are all reported to the engine.
		assertEquals(3, Engine.closed.size());
		for (VideoPlayer closed : Engine.closed)
			assertSame(player, closed);
	}

	@Test
	public void stopVideoRemovesTheView() {
		player.playVideo("intro.mp4", 0f, 0f, 1f, 1f);
		VideoView view = videoViews().get(0);
		player.stopVideo();
		assertEquals(0, videoViews().size());
		// The view keeps its own container; it is that container that is taken off the window.
		assertNull(view.getParent().getParent());
		assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
	}
}
