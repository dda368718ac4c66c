/*
 * Walks one client of the TV voice service through its life in a single Robolectric test, printing
 * results instead of asserting them, so only an exception fails it. run installs the service and
 * registers, and onConnected, run off the main looper, sets up channels, the active device, a
 * parameter and the listeners. run then speaks as the viewer would, and finally unregisters and
 * calls the client again.
 */
package com.iflytek.itvs.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.iflytek.itvs.ITVSInterface;
import com.iflytek.remote.ITVSChannelItem;
import com.iflytek.remote.TVVoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * An app on the TV box as ITVSInterface's comments describe it, with Robolectric as the host and the
 * stand-in TV voice service from stubs/ speaking for the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ITVSExample {
	private final ITVSInterface itvs = new ITVSInterface();

	/**
	 * Only prints; the three boolean handlers always return true.
	 */
	private final ITVSInterface.RemoteInvokeReturn channels = new ITVSInterface.RemoteInvokeReturn() {
		public void onTVDemand(String channelName, int channelNo, Intent thiz) {
			System.out.println("onTVDemand: " + channelName + " = " + channelNo);
		}
		public boolean onUnknownChannelDemand(String channelName, int channelNo, Intent thiz) {
			System.out.println("onUnknownChannelDemand: " + channelName + " (" + channelNo + ")");
			return true;
		}
		public boolean onPreChannel(Intent thiz) {
			System.out.println("onPreChannel");
			return true;
		}
		public boolean onNextChannel(Intent thiz) {
			System.out.println("onNextChannel");
			return true;
		}
	};

	private final ITVSInterface.DeviceChangeListener devices = new ITVSInterface.DeviceChangeListener() {
		public void onDeviceListChange(int status, String deviceName) {
			System.out.println("onDeviceListChange: " + status + " " + deviceName);
		}
		public void onDeviceChange(String deviceName) {
			System.out.println("onDeviceChange: " + deviceName);
		}
	};

	/**
	 * Runs as registerClient's OnReturn. On failure it returns at once, so nothing below is tried
	 * on a client that did not connect. The list holds CCTV-5 but not Jiangsu TV, the two names
	 * run speaks.
	 */
	private void onConnected(ITVSInterface sender, boolean bSuccess) {
		System.out.println("registerClient -> OnReturn " + bSuccess);
		if (!bSuccess) return;
		ArrayList<ITVSChannelItem> list = new ArrayList<ITVSChannelItem>();
		list.add(new ITVSChannelItem("CCTV-1", 1));
		list.add(new ITVSChannelItem("CCTV-5", 5));
		list.add(new ITVSChannelItem("Hunan TV", 12));
		System.out.println("updateChannelList -> " + sender.updateChannelList(list));
		// Uses the name this client registered with in run, making it the device that the
		// service's speak methods address.
		System.out.println("setActiveDevice -> " + sender.setActiveDevice("example"));
		System.out.println("getActiveClient -> " + sender.getActiveClient());
		System.out.println("setDeviceParameter -> " + sender.setDeviceParameter(ITVSInterface.PARAM_INPUT_SOURCE, "HDMI1"));
		System.out.println("getDeviceParameter -> " + sender.getDeviceParameter(ITVSInterface.PARAM_INPUT_SOURCE));
		sender.setITVSCallBackListner(channels);
		sender.setTVDeviceChangeListener(devices);
		System.out.println("tellLiveStatusChange -> " + sender.tellLiveStatusChange(true, "1"));
	}

	@Test
	public void run() {
		// Must come first: with no installed service, registration reports failure, as
		// ITVSInterfaceTest.connect expects.
		TVVoiceService service = TVVoiceService.install(RuntimeEnvironment.getApplication());
		itvs.registerClient(RuntimeEnvironment.getApplication(), "example", this::onConnected);
		// onConnected arrives through the main looper; idling runs it now, before any viewer
		// command.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("viewer says CCTV-5 -> " + service.speakChannel("CCTV-5"));
		System.out.println("viewer says Jiangsu TV -> " + service.speakChannel("Jiangsu TV"));
		System.out.println("viewer says previous -> " + service.speakPreviousChannel());
		System.out.println("viewer says next -> " + service.speakNextChannel());

		itvs.unregisterClient();
		System.out.println("unregisterClient");
		// ITVSInterfaceTest.disconnect expects false here and null from getActiveClient once the
		// client is unregistered.
		System.out.println("tellLiveStatusChange -> " + itvs.tellLiveStatusChange(false, "1"));
		System.out.println("getActiveClient -> " + itvs.getActiveClient());
	}
}
