package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlatformDetectorTest {
	private static final String ARMV7_NEON =
			"Processor\t: ARMv7 Processor rev 10 (v7l)\n"
			+ "Features\t: swp half thumb fastmult vfp edsp neon vfpv3\n"
			+ "CPU architecture: 7\n";

	@Test
	public void cpuinfoFieldIsTheTextAfterTheFieldsColon() {
		assertEquals("swp half thumb fastmult vfp edsp neon vfpv3", PlatformDetector._extractCpuInfoField(ARMV7_NEON, "Features"));
		assertEquals("7", PlatformDetector._extractCpuInfoField(ARMV7_NEON, "CPU architecture"));
		assertNull(PlatformDetector._extractCpuInfoField(ARMV7_NEON, "Hardware"));
		assertNull(PlatformDetector._extractCpuInfoField(null, "Features"));
		// Without a space after the colon, or with no text after it, the field gives null.
		assertNull(PlatformDetector._extractCpuInfoField("Features\t:neon\n", "Features"));
		assertNull(PlatformDetector._extractCpuInfoField("Features\t:\n", "Features"));
	}

	@Test
	public void everyThreadWaitingForTheDataIsReleasedWhenItIsCollected() throws Exception {
		TestHost.signPackage();
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
		PlatformDetector.init(activity.get());
		PlatformDetector detector = PlatformDetector.getInstance();
		List<Boolean> released = new CopyOnWriteArrayList<Boolean>();
		List<Thread> waiters = List.of(new Thread(() -> released.add(detector.waitUntilDataCollected())),
				new Thread(() -> released.add(detector.waitUntilDataCollected())));
		for (Thread waiter : waiters) {
			waiter.setDaemon(true);
			waiter.start();
		}
		// Both threads block before the activity is visible.
		assertTrue(TestHost.runUntil(() -> waiters.stream().allMatch(waiter -> waiter.getState() == Thread.State.WAITING)));

		// The data is collected once the activity is visible, and every waiter then gets true.
		activity.start().resume().visible();
		assertTrue(TestHost.runUntil(detector::isDataCollected));
		for (Thread waiter : waiters)
			waiter.join(5000);
		assertEquals(List.of(true, true), released);
	}

	@Test
	public void neonIsSupportedWhenFeaturesListIt() {
		assertTrue(PlatformDetector._initIsNeonSupported(ARMV7_NEON));
		assertFalse(PlatformDetector._initIsNeonSupported("Features\t: swp half thumb vfp\n"));
		// Text with no Features line counts as no NEON.
		assertFalse(PlatformDetector._initIsNeonSupported("processor\t: 0\n"));
	}

	@Test
	public void armv7NeedsArchitectureSevenOrMoreAndNoV6Processor() {
		assertTrue(PlatformDetector._initIsARMv7(ARMV7_NEON));
		assertTrue(PlatformDetector._initIsARMv7("CPU architecture: 8\n"));
		assertFalse(PlatformDetector._initIsARMv7("CPU architecture: 6\n"));
		// A v6 processor line wins over architecture 7.
		assertFalse(PlatformDetector._initIsARMv7("Processor\t: ARMv6-compatible processor rev 7 (v6l)\nCPU architecture: 7\n"));
		// A non-numeric architecture is not ARMv7.
		assertFalse(PlatformDetector._initIsARMv7("CPU architecture: AArch64\n"));
		assertFalse(PlatformDetector._initIsARMv7("vendor_id\t: GenuineIntel\n"));
	}
}
