/*
 * Tests ITVSInterface under Robolectric against the TVVoiceService from stubs. connected()
 * installs the service at most once per test and registers a fresh client, asserting success.
 * register() idles the main looper so the asynchronous OnReturn has run before its flag is read.
 * Both listeners append to heard, so tests can compare the exact order of events across clients.
 */
package com.iflytek.itvs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.iflytek.remote.ITVSChannelItem;
import com.iflytek.remote.TVVoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ITVSInterfaceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null until connected first runs, which lets connect test registration with no service.
	 */
	private TVVoiceService service;
	/** What the listeners heard, in order. */
	private final List<String> heard = new ArrayList<String>();

	private final ITVSInterface.RemoteInvokeReturn voice = new ITVSInterface.RemoteInvokeReturn() {
		public void onTVDemand(String channelName, int channelNo, Intent thiz) {
			heard.add("demand " + channelName + " " + channelNo);
		}
		public boolean onUnknownChannelDemand(String channelName, int channelNo, Intent thiz) {
			heard.add("unknown " + channelName);
			return true;
		}
		public boolean onPreChannel(Intent thiz) {
			heard.add("previous");
			return true;
		}
		public boolean onNextChannel(Intent thiz) {
			heard.add("next");
			return true;
		}
	};
	private final ITVSInterface.DeviceChangeListener devices = new ITVSInterface.DeviceChangeListener() {
		public void onDeviceListChange(int status, String deviceName) {
			heard.add("list " + status + " " + deviceName);
		}
		public void onDeviceChange(String deviceName) {
			heard.add("active " + deviceName);
		}
	};

	/**
	 * result[0] records that OnReturn ran and result[1] holds its flag; it is an array because the
	 * lambda may only capture effectively final locals.
	 */
	private boolean register(ITVSInterface itvs, String name) {
		final boolean[] result = new boolean[2];
		itvs.registerClient(app, name, (sender, bSuccess) -> {
			result[0] = true;
			result[1] = bSuccess;
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("OnReturn was called", result[0]);
		return result[1];
	}

	private ITVSInterface connected(String name) {
		if (service == null) service = TVVoiceService.install(app);
		ITVSInterface itvs = new ITVSInterface();
		assertTrue(register(itvs, name));
		return itvs;
	}

	@Test
	public void connect() {
		assertFalse("no TV service installed", register(new ITVSInterface(), "a"));
		final boolean[] nullContext = {true};
		// There is no looper idle here, and the flag starts true, so this passes only if OnReturn
		// runs with false before registerClient returns.
		new ITVSInterface().registerClient(null, "a", (sender, bSuccess) -> nullContext[0] = bSuccess);
		assertFalse(nullContext[0]);

		ITVSInterface a = connected("a");
		// A second client may not take a name in use. A connected client may re-register under a
		// new name, which replaces its old one, so only a2 is listed afterwards.
		assertFalse("name already registered", register(new ITVSInterface(), "a"));
		assertTrue("registering again drops the old name", register(a, "a2"));
		assertArrayEquals(new String[] {"a2"}, a.getDeviceList());
	}

	@Test
	public void disconnect() {
		ITVSInterface a = connected("a");
		ITVSInterface b = connected("b");
		b.setTVDeviceChangeListener(devices);
		// b's listener was set after both clients registered, so the only event it hears is a
		// leaving, with status 0. Once out, a's calls fail or return null.
		a.unregisterClient();
		assertEquals(Arrays.asList("list 0 a"), heard);
		assertFalse(a.tellLiveStatusChange(true, "1"));
		assertFalse(a.setActiveDevice("b"));
		assertNull(a.getDeviceList());
		assertNull(a.getActiveClient());
		assertArrayEquals(new String[] {"b"}, b.getDeviceList());
	}

	@Test
	public void channelList() {
		ITVSInterface a = connected("a");
		a.setITVSCallBackListner(voice);
		assertTrue(a.setActiveDevice("a"));
		ArrayList<ITVSChannelItem> list = new ArrayList<ITVSChannelItem>();
		list.add(new ITVSChannelItem("CCTV-1", 1));
		list.add(new ITVSChannelItem("CCTV-5", 5));
		assertTrue(a.updateChannelList(list));
		assertTrue(service.speakChannel("CCTV-5"));
		// After deleteChannelList the same name is no longer known to the active device, so it
		// arrives as an unknown channel.
		assertTrue(a.deleteChannelList());
		assertTrue(service.speakChannel("CCTV-5"));
		assertEquals(Arrays.asList("demand CCTV-5 5", "unknown CCTV-5"), heard);
	}

	@Test
	public void devices() {
		ITVSInterface a = connected("a");
		connected("b");
		// Devices are listed in registration order, and none is active until one is set.
		assertArrayEquals(new String[] {"a", "b"}, a.getDeviceList());
		assertNull(a.getActiveClient());
		assertTrue(a.setActiveDevice("b"));
		assertEquals("b", a.getActiveClient());
		assertTrue(a.isDeviceSetted("b"));
		assertFalse(a.isDeviceSetted("c"));
		// An unknown name fails and leaves b active.
		assertFalse(a.setActiveDevice("c"));
		assertEquals("b", a.getActiveClient());
	}

	@Test
	public void deviceParameters() {
		ITVSInterface a = connected("a");
		ITVSInterface b = connected("b");
		assertTrue(a.setDeviceParameter(ITVSInterface.PARAM_INPUT_SOURCE, "HDMI1"));
		assertEquals("HDMI1", a.getDeviceParameter(ITVSInterface.PARAM_INPUT_SOURCE));
		// Parameters belong to the client that set them. a and b share app's package, though, so a
		// lookup by package name finds a's value.
		assertNull("each device keeps its own", b.getDeviceParameter(ITVSInterface.PARAM_INPUT_SOURCE));
		assertEquals("HDMI1", b.getDeivceParameter(app.getPackageName(), ITVSInterface.PARAM_INPUT_SOURCE));
		assertNull(b.getDeivceParameter("com.example.none", ITVSInterface.PARAM_INPUT_SOURCE));

		// A null key is refused on set and gives null on every get.
		assertFalse(a.setDeviceParameter(null, "x"));
		assertNull(a.getDeviceParameter(null));
		assertNull(a.getDeivceParameter(app.getPackageName(), null));
		assertNull(a.getDeivceParameter(null, ITVSInterface.PARAM_INPUT_SOURCE));
	}

	@Test
	public void liveStatus() {
		ITVSInterface a = new ITVSInterface();
		// A client that never registered cannot report live status.
		assertFalse(a.tellLiveStatusChange(true, "1"));
		assertTrue(connected("a").tellLiveStatusChange(true, "1"));
	}

	@Test
	public void voiceCommands() {
		ITVSInterface a = connected("a");
		assertTrue(a.setActiveDevice("a"));
		// a is active but has no voice listener yet, so both commands come back false.
		assertFalse("no listener", service.speakPreviousChannel());
		assertFalse("no listener", service.speakNextChannel());
		a.setITVSCallBackListner(voice);
		assertTrue(service.speakPreviousChannel());
		assertTrue(service.speakNextChannel());
		assertEquals(Arrays.asList("previous", "next"), heard);
	}

	@Test
	public void deviceEvents() {
		ITVSInterface a = connected("a");
		a.setTVDeviceChangeListener(devices);
		connected("b");
		assertTrue(a.setActiveDevice("b"));
		// a hears b join with status 1, then b made active, in that order.
		assertEquals(Arrays.asList("list 1 b", "active b"), heard);
	}
}
