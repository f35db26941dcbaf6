/*
 * Checks that CrashLogging derives storage sizes from the data directory's file-system stats and
 * reports 0 battery when no battery broadcast exists. Each test builds a fresh CrashLogging, and
 * tearDown puts back the default uncaught-exception handler saved in setUp.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device readings that each report carries.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggingTest {
	private Thread.UncaughtExceptionHandler previous;
	private Context context;
	private CrashLogging crashLogging;

	@Before
	public void setUp() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		context = RuntimeEnvironment.getApplication();
		crashLogging = new CrashLogging(context);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	@Test
	public void storageIsBlocksTimesBlockSize() {
		// Registers 1000 total, 300 free and 250 available blocks; the expected values show that
		// total uses 1000 and available uses 250, not the 300 free.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);

		assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, crashLogging.getTotalMemorySize());
		assertEquals(250L * ShadowStatFs.BLOCK_SIZE, crashLogging.getAvailableMemorySize());
	}

	@Test
	public void batteryWithoutBroadcastIsZero() {
		// This test sends no sticky battery broadcast, so 0 is expected.
		assertEquals(0, crashLogging.getBatteryPercentage(context));
	}
}
