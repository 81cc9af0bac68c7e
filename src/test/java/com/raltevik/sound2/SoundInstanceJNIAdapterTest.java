package com.raltevik.sound2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Robolectric's MediaPlayer shadow is the device: preparing takes 100 ms on the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundInstanceJNIAdapterTest.Engine.class)
public class SoundInstanceJNIAdapterTest {
	/** The engine's callbacks, recorded. */
	@Implements(SoundInstanceJNIAdapter.class)
	public static class Engine {
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void onCompletion(int soundInstanceIdx) { calls.add("completion " + soundInstanceIdx); }

		@Implementation
		protected static void onError(int soundInstanceIdx) { calls.add("error " + soundInstanceIdx); }
	}

	private static final String SOUND = "/sdcard/sounds/click.ogg";

	private ShadowMediaPlayer player;
	private SoundInstanceJNIAdapter sound;

	@Before
	public void setUp() {
		Engine.calls.clear();
		// 2000 ms long and 100 ms to prepare; prepareTime idles exactly those 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(2000, 100));
		// Set before load, so the shadow of the player the adapter creates is captured.
		ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> player = shadow);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The index 7 is what the engine callbacks report back.
		sound = new SoundInstanceJNIAdapter(activity, 7);
		sound.load(SOUND);
		sound.attach();
	}

	private static void prepareTime() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void aPlayRequestedWhilePreparingStartsWhenPreparingEnds() {
		// Attach starts preparing, and preparing does not finish until the looper idles.
		assertEquals(State.PREPARING, player.getState());
		sound.play(false);
		// A play during preparation is held rather than started.
		assertEquals(State.PREPARING, player.getState());
		prepareTime();
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void aPreparedSoundPlaysPausesAndResumes() {
		prepareTime();
		assertEquals(State.PREPARED, player.getState());
		sound.play(true);
		assertEquals(State.STARTED, player.getState());
		sound.pause();
		assertEquals(State.PAUSED, player.getState());
		sound.resume();
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void afterStopAttachPreparesAgain() {
		prepareTime();
		sound.play(false);
		sound.stop();
		assertEquals(State.STOPPED, player.getState());
		// A stopped player cannot start again without preparing, so attach prepares it anew.
		sound.attach();
		assertEquals(State.PREPARING, player.getState());
		prepareTime();
		sound.play(false);
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void completionAndErrorReachTheEngineWithTheIndex() {
		prepareTime();
		sound.play(false);
		player.invokeCompletionListener();
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(List.of("completion 7", "error 7"), Engine.calls);
		// IDLE: after the error the adapter leaves the player reset, so it can be given a source
		// again.
		assertEquals(State.IDLE, player.getState());
	}
}
