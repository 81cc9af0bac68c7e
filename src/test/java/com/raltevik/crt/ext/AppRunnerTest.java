package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunnerTest.ShadowResources.class)
public class AppRunnerTest {
	/** A build whose resources may name a droidapp. */
	@Implements(AppDialog.class)
	public static class ShadowResources {
		static String droidapp;

		@Implementation
		public static String getResourceString(String idName) {
			// Only droidapp is answered; every other id gives null.
			return idName.equals("droidapp") ? droidapp : null;
		}
	}

	/** Records whether its own start() took over and what the handler heard. */
	static class Runner extends AppRunner {
		boolean resourcesCorrect;
		boolean started;
		String outcome;

		Runner() {
			// The activity is built but its lifecycle is never run.
			super(Robolectric.buildActivity(NativeActivityNorm.class).get());
		}

		protected boolean checkResources() { return resourcesCorrect; }
		protected void start() { started = true; }

		Runner run() {
			start(new Handler() {
				public void onAllow() { outcome = "allow"; }
				public void onVeto() { outcome = "veto"; }
			});
			return this;
		}
	}

	private Runner runner;

	@Before
	public void setUp() {
		// Each test starts with a resource address and empty debug properties. Each test sets
		// isDebuggable itself, since it is static and outlives the test.
		ShadowResources.droidapp = "resource.host:80";
		PlatformDetector.debugProperties = new Properties();
		runner = new Runner();
	}

	@Test
	public void releaseUsesConfigFirstThenResources() {
		PlatformDetector.isDebuggable = false;
		PlatformDetector.debugProperties.setProperty("droidapp", "config.host:8000");
		// In release, a configured droidapp wins over resources.
		assertEquals("config.host:8000", runner.run()._droidApp.address);
		assertTrue(runner.started);

		// An empty config value falls back to the resource address.
		PlatformDetector.debugProperties.setProperty("droidapp", "");
		assertEquals("resource.host:80", new Runner().run()._droidApp.address);

		// With neither, the address stays null and the handler is allowed without start().
		ShadowResources.droidapp = "";
		Runner none = new Runner().run();
		assertNull(none._droidApp.address);
		assertEquals("allow", none.outcome);
		assertFalse(none.started);
	}

	@Test
	public void debuggableUsesResourcesOnlyWhenForced() {
		// A debuggable build ignores resources unless force_droidapp is set.
		PlatformDetector.isDebuggable = true;
		Runner unforced = runner.run();
		assertNull(unforced._droidApp.address);
		assertEquals("allow", unforced.outcome);

		PlatformDetector.debugProperties.setProperty("force_droidapp", "true");
		assertEquals("resource.host:80", new Runner().run()._droidApp.address);

		// When forced, the config value still wins over resources.
		PlatformDetector.debugProperties.setProperty("droidapp", "config.host:8000");
		assertEquals("config.host:8000", new Runner().run()._droidApp.address);
	}

	@Test
	public void correctResourcesAllowTheRunUnlessForced() {
		PlatformDetector.isDebuggable = false;
		// Correct resources allow the run without start(). force_droidapp makes it start instead
		// and leaves the handler unheard.
		runner.resourcesCorrect = true;
		runner.run();
		assertEquals("allow", runner.outcome);
		assertFalse(runner.started);

		PlatformDetector.debugProperties.setProperty("force_droidapp", "true");
		Runner forced = new Runner();
		forced.resourcesCorrect = true;
		forced.run();
		assertTrue(forced._droidApp.force);
		assertTrue(forced.started);
		assertNull(forced.outcome);
	}
}
