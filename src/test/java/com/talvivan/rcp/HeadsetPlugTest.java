/*
 * Tests that headset plug broadcasts become onPlugged events, once through a plain RcpApi
 * registered as a receiver and once through RcpApi2's onReceive. A state extra of 1 gives true and
 * 0 gives false.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.talvivan.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPlugTest {
	private final Events events = new Events();
	private final Context app = RuntimeEnvironment.getApplication();

	private static Intent plug(int state) {
		return new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	@Test
	public void aRegisteredRcpApiReportsPlugAndUnplug() throws Exception {
		RcpApi.setAudioEvent(events.audio());
		// RcpApi is registered for the plug action, so the test's broadcasts reach it through the
		// framework rather than by a direct call.
		app.registerReceiver(new RcpApi(), new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

		app.sendBroadcast(plug(1));
		// Robolectric delivers broadcasts on the main looper, so the looper is idled before
		// waiting for the event.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onPlugged(true)", events.await("onPlugged"));
		app.sendBroadcast(plug(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onPlugged(false)", events.await("onPlugged"));
	}

	@Test
	public void rcpApi2ReplaysTheLastStateToANewListener() throws Exception {
		RcpApi2 api = RcpApi2.getInstance();
		// The plug arrives before any audio listener exists; setting the listener afterwards
		// replays the last state, true, to it.
		api.onReceive(app, plug(1));
		api.setOnAudioEventListener(events.audio());
		assertEquals("onPlugged(true)", events.await("onPlugged"));
		api.onReceive(app, plug(0));
		assertEquals("onPlugged(false)", events.await("onPlugged"));
	}
}
