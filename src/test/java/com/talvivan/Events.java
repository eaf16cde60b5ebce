/*
 * Test helper that implements the five listener interfaces with a single dynamic proxy, turning
 * each callback into a "name(args)" string on a blocking queue. Tests hand the library the
 * matching cast view, then poll the queue directly or call await to wait for one named event.
 */
package com.talvivan;

import com.talvivan.rcp.iAudioEvent;
import com.talvivan.rcp.iBluetoothEvent;
import com.talvivan.rcp.iCustomLogger;
import com.talvivan.rcp.iRcpEvent;
import com.talvivan.rcp.iRcpEvent2;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records every callback of the library's listener interfaces as "name(args)". */
public class Events {
	public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
	/**
	 * One proxy serves every interface, so all listeners a test registers feed the same queue in
	 * the order the calls arrive.
	 */
	private final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { iRcpEvent.class, iRcpEvent2.class, iAudioEvent.class, iBluetoothEvent.class, iCustomLogger.class },
			(p, method, args) -> {
				List<String> text = new ArrayList<>();
				for (Object a : args == null ? new Object[0] : args)
					text.add(a instanceof int[] ? Arrays.toString((int[]) a)
							: a instanceof byte[] ? hex((byte[]) a) : String.valueOf(a));
				queue.add(method.getName() + "(" + String.join(", ", text) + ")");
				return null;
			});

	public iRcpEvent rcp() { return (iRcpEvent) proxy; }
	public iRcpEvent2 rcp2() { return (iRcpEvent2) proxy; }
	public iAudioEvent audio() { return (iAudioEvent) proxy; }
	public iBluetoothEvent bluetooth() { return (iBluetoothEvent) proxy; }
	public iCustomLogger logger() { return (iCustomLogger) proxy; }

	/** The next event whose name is the given one, or null after five seconds. */
	public String await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Events with other names are taken off the queue and thrown away while waiting, so a
		// later await cannot find them; all polls share one deadline, which is not restarted per
		// event.
		for (String e; (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			if (e.startsWith(name + "("))
				return e;
		return null;
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
