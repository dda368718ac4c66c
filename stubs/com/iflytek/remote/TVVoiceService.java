/*
 * Stand-in for the TV voice service, another program on the TV that this project does not ship.
 * It answers the AIDL contract for the example and the tests under Robolectric, and speaks for the
 * viewer through speakChannel, speakPreviousChannel and speakNextChannel.
 */
package com.iflytek.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TVVoiceService extends IRemoteInterface.Stub {
	public static final String ACTION = "com.iflytek.itvs.IFLYTEKTVSERVICE";
	private static final int REPORT_FROM_SERVICE = 0x80000000;
	private static final int CHANGE_CHANNEL_COMMAND = REPORT_FROM_SERVICE + 1;
	private static final int CHANGE_UNKNOWN_CHANNEL_COMMAND = REPORT_FROM_SERVICE + 2;
	private static final int DEVICE_CHANGE_MESSAGE = REPORT_FROM_SERVICE + 3;
	private static final int DEVICE_ADD_REMOVE_MESSAGE = REPORT_FROM_SERVICE + 4;
	private static final int CHANGE_PRE_CHANNEL = REPORT_FROM_SERVICE + 5;
	private static final int CHANGE_NEXT_CHANNEL = REPORT_FROM_SERVICE + 6;

	private static class Client {
		String name, packageName, sourcePath;
		IRemoteCallBack callback;
		List<ITVSChannelItem> channels = new ArrayList<ITVSChannelItem>();
		Map<String, String> params = new HashMap<String, String>();
		boolean live;
		String liveChannel;
	}
	private final Map<Integer, Client> clients = new LinkedHashMap<Integer, Client>();
	private Client active = null;
	private int nextID = 1;

	/** Installs the service in the Robolectric host as the TV has it: resolvable, bindable, unbound as on a device. */
	public static TVVoiceService install(Application app) {
		ComponentName component = new ComponentName("com.iflytek.tvservice", "com.iflytek.tvservice.TVVoiceService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		TVVoiceService service = new TVVoiceService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(component.getPackageName()), component, service);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	private static boolean report(Client client, int funcID, Bundle result) {
		try {
			return client.callback.onInvokeCallBack(funcID, true, result, new Intent(ACTION), 0);
		} catch (RemoteException e) {
			return false;
		}
	}
	private void tellAll(Client except, int funcID, Bundle result) {
		for (Client client : new ArrayList<Client>(clients.values())) {
			if (client != except) report(client, funcID, result);
		}
	}
	private Client byName(String name) {
		for (Client client : clients.values()) {
			if (client.name.equals(name)) return client;
		}
		return null;
	}
	private static Bundle deviceEvent(String name, int status) {
		Bundle bundle = new Bundle();
		bundle.putString("devicename", name);
		bundle.putInt("status", status);
		return bundle;
	}

	@Override
	public synchronized int registerAsyncInvoke(String clientName, String packageName, String sourcePath, IRemoteCallBack callback) {
		if (clientName == null || byName(clientName) != null) return -1;
		Client client = new Client();
		client.name = clientName;
		client.packageName = packageName;
		client.sourcePath = sourcePath;
		client.callback = callback;
		int clientID = nextID++;
		clients.put(clientID, client);
		tellAll(client, DEVICE_ADD_REMOVE_MESSAGE, deviceEvent(clientName, 1));
		return clientID;
	}

	@Override
	public synchronized void unregisterAsyncInvoke(int clientID) {
		Client client = clients.remove(clientID);
		if (client == null) return;
		if (client == active) active = null;
		tellAll(null, DEVICE_ADD_REMOVE_MESSAGE, deviceEvent(client.name, 0));
	}

	@Override
	public void asyncInvokeRemoteFunction(int clientID, int funcID, Bundle params) {
		invokeRemoteFuncForResult(clientID, funcID, params);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String invokeRemoteFuncForResult(int clientID, int funcID, Bundle params) {
		Client caller = clients.get(clientID);
		if (caller == null) return null;
		switch (funcID) {
		case 1:
			List<ITVSChannelItem> list = (List<ITVSChannelItem>) params.getSerializable("param1");
			caller.channels = list == null ? new ArrayList<ITVSChannelItem>() : list;
			return "1";
		case 2:
			caller.channels = new ArrayList<ITVSChannelItem>();
			return "1";
		case 3:
			StringBuilder names = new StringBuilder();
			for (Client client : clients.values()) {
				names.append(names.length() == 0 ? "" : ";").append(client.name);
			}
			return names.toString();
		case 4:
			return active == null ? null : active.name;
		case 5:
			Client device = byName(params.getString("param1"));
			if (device == null) return "0";
			active = device;
			tellAll(null, DEVICE_CHANGE_MESSAGE, deviceEvent(device.name, 1));
			return "1";
		case 6:
			return byName(params.getString("param1")) == null ? "0" : "1";
		case 7:
			caller.params.put(params.getString("param1"), params.getString("param2"));
			return "1";
		case 8:
			for (Client client : clients.values()) {
				if (client.packageName != null && client.packageName.equals(params.getString("param1"))) {
					return client.params.get(params.getString("param2"));
				}
			}
			return null;
		case 9:
			return caller.params.get(params.getString("param1"));
		case 10:
			caller.live = params.getBoolean("param1");
			caller.liveChannel = params.getString("param2");
			return "1";
		}
		return null;
	}

	/** The viewer asks for a channel by name; the active device hears it and its answer comes back. */
	public synchronized boolean speakChannel(String channelName) {
		if (active == null) return false;
		Bundle bundle = new Bundle();
		bundle.putString("channelname", channelName);
		for (ITVSChannelItem item : active.channels) {
			if (item.getChannelName().equals(channelName)) {
				bundle.putInt("channelnum", item.getChannelNo());
				return report(active, CHANGE_CHANNEL_COMMAND, bundle);
			}
		}
		return report(active, CHANGE_UNKNOWN_CHANNEL_COMMAND, bundle);
	}
	public synchronized boolean speakPreviousChannel() {
		return active != null && report(active, CHANGE_PRE_CHANNEL, new Bundle());
	}
	public synchronized boolean speakNextChannel() {
		return active != null && report(active, CHANGE_NEXT_CHANNEL, new Bundle());
	}
}
