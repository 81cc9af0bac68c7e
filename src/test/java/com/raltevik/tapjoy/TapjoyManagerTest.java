package com.raltevik.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapjoyManagerTest.Engine.class)
public class TapjoyManagerTest {
	/** The engine's callback, counted. */
	@Implements(TapjoyManager.class)
	public static class Engine {
		/**
		 * Static, so setUp resets it for each test.
		 */
		static int closed;

		@Implementation
		protected static void onOfferWallClosed() { ++closed; }
	}

	private ActivityController<NativeActivityNorm> game;

	@Before
	public void setUp() {
		Engine.closed = 0;
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup();
	}

	private static List<String> tapjoyLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapjoyConnect"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void aConnectedManagerFollowsTheActivitysPauseAndResume() {
		new TapjoyManager(game.get(), "app-1", "secret", false);
		game.pause().resume();
		// A connected manager follows the activity lifecycle: one pause entry, then one resume
		// entry, in that order.
		assertEquals(List.of("session of app app-1 paused", "session of app app-1 resumed"), tapjoyLog());
	}

	@Test
	public void aFailedConnectionRegistersNothing() {
		new TapjoyManager(game.get(), "app-1", "", true);
		game.pause().resume();
		// An empty secret key refuses the connection, and no pause or resume entries follow, so
		// nothing was registered.
		assertEquals(List.of("connect refused: app id and secret key are required"), tapjoyLog());
	}

	@Test
	public void showOfferWallShowsItForTheGivenUserAndItsCloseReachesTheEngine() throws Exception {
		TapjoyManager manager = new TapjoyManager(game.get(), "app-1", "secret", true);
		manager.showOfferWall("player-7");
		assertTrue(tapjoyLog().contains("offer wall shown for user player-7"));
		AlertDialog wall = TestHost.waitingAlert("Offer wall");
		// The engine hears of the close only after the wall's button is clicked.
		assertEquals(0, Engine.closed);

		wall.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's callback may be posted, so it runs before the count is checked.
		TestHost.settle();
		assertEquals(1, Engine.closed);
	}
}
