package com.raltevik.socialNetwork.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.Request;
import com.facebook.Session;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.TestHost;
import com.raltevik.crt.ext.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookAdapterTest.Engine.class)
public class FacebookAdapterTest {
	/** The engine's callbacks, recorded. */
	@Implements(FacebookAdapter.class)
	public static class Engine {
		/**
		 * Copy-on-write, so a callback that records while the test polls a list cannot cause a
		 * ConcurrentModificationException.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();
		static final List<FacebookUserData> users = new CopyOnWriteArrayList<FacebookUserData>();

		@Implementation
		protected static void onSessionOpenedChanged(boolean isSessionOpened) { calls.add("opened " + isSessionOpened); }

		@Implementation
		protected static void onPersonalData(FacebookUserData personalData) {
			calls.add("personal");
			users.add(personalData);
		}

		@Implementation
		protected static void onFriendDataStart() { calls.add("friends start"); }

		@Implementation
		protected static void onFriendDataNext(FacebookUserData friend) {
			calls.add("friend " + friend.id);
			users.add(friend);
		}

		@Implementation
		protected static void onFriendDataFinish() { calls.add("friends finish"); }
	}

	private TestServer graph;
	private AppGlue game;
	private FacebookAdapter adapter;
	private String appId;

	@Before
	public void setUp() throws Exception {
		// The lists are static and outlive a test, so each test starts them empty.
		Engine.calls.clear();
		Engine.users.clear();
		graph = new TestServer();
		// Graph requests go to the local server; the system property outlives the test, hence the
		// clear in tearDown.
		System.setProperty(Request.GRAPH_URL_PROPERTY, graph.url(""));
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		adapter = new FacebookAdapter(game);
		appId = "app-" + java.util.UUID.randomUUID();
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		System.clearProperty(Request.GRAPH_URL_PROPERTY);
		graph.close();
	}

	private void loggedIn() throws Exception {
		adapter.login(appId, true);
		// Waits for the open, then drops its callbacks so the test sees only what follows.
		assertTrue(TestHost.runUntil(() -> Engine.calls.contains("opened true")));
		Engine.calls.clear();
	}

	@Test
	public void loginWithTheDialogOpensTheSessionOnce() throws Exception {
		adapter.login(appId, true);
		TestHost.settle();
		// Exactly one entry: the session must not report opening twice.
		assertEquals(List.of("opened true"), Engine.calls);
	}

	@Test
	public void loginWithoutTheDialogOpensOnlyWithACachedToken() throws Exception {
		adapter.login(appId, false);
		TestHost.settle();
		// With no cached token, a silent login reports nothing, not even a closed session.
		assertTrue(Engine.calls.isEmpty());

		loggedIn();
		adapter.logout();
		// Logout reports "opened false". A new adapter's silent login must then open from the
		// token the earlier login cached, so logout keeps that token.
		FacebookAdapter later = new FacebookAdapter(game);
		later.login(appId, false);
		TestHost.runUntil(() -> Engine.calls.size() >= 2);
		assertEquals(List.of("opened false", "opened true"), Engine.calls);
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		loggedIn();
		adapter.logout();
		TestHost.runUntil(() -> !Engine.calls.isEmpty());
		assertEquals(List.of("opened false"), Engine.calls);
	}

	@Test
	public void personalDataReachesTheEngineWithAbsentFieldsLeftEmpty() throws Exception {
		graph.serve("/me", "{\"id\":\"42\",\"link\":\"http://profile/42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
				+ "\"picture\":{\"data\":{\"url\":\"http://pic/42.jpg\"}},\"gender\":\"female\",\"locale\":\"en_GB\",\"installed\":true}");
		loggedIn();
		adapter.loadPersonalData();
		assertTrue(TestHost.runUntil(() -> !Engine.users.isEmpty()));

		FacebookUserData user = Engine.users.get(0);
		assertEquals("42", user.id);
		assertEquals("http://profile/42", user.link);
		assertEquals("Ann", user.firstName);
		assertEquals("Lee", user.lastName);
		assertEquals("http://pic/42.jpg", user.pictureUrl);
		assertEquals("female", user.gender);
		assertEquals("en_GB", user.locale);
		assertTrue(user.installed);
		assertNull(user.birthday);
		// The profile is requested with an explicit field list.
		assertTrue(graph.requests.get(0).startsWith("/me?fields="));

		// A reply with only an id: absent strings stay null and an absent installed flag is false.
		graph.serve("/me", "{\"id\":\"43\"}");
		adapter.loadPersonalData();
		assertTrue(TestHost.runUntil(() -> Engine.users.size() == 2));
		assertNull(Engine.users.get(1).gender);
		assertFalse(Engine.users.get(1).installed);
	}

	@Test
	public void friendsComeBetweenStartAndFinish() throws Exception {
		graph.serve("/me/friends", "{\"data\":[{\"id\":\"1\",\"first_name\":\"Bo\"},{\"id\":\"2\",\"first_name\":\"Cy\"}]}");
		loggedIn();
		adapter.loadFriends();
		assertTrue(TestHost.runUntil(() -> Engine.calls.contains("friends finish")));
		// Friends arrive in array order, between exactly one start and one finish.
		assertEquals(List.of("friends start", "friend 1", "friend 2", "friends finish"), Engine.calls);
		assertEquals("Cy", Engine.users.get(1).firstName);
	}

	@Test
	public void aFailedRequestGivesNothing() throws Exception {
		graph.respond("/me", 500).respond("/me/friends", 500);
		loggedIn();
		adapter.loadPersonalData();
		adapter.loadFriends();
		// Waits until both requests reach the server, then settles so any late callback would be
		// recorded. A failure gives not even a friends start or finish.
		TestHost.runUntil(() -> graph.requests.size() == 2);
		TestHost.settle();
		assertEquals(2, graph.requests.size());
		assertTrue(Engine.calls.isEmpty());
	}
}
