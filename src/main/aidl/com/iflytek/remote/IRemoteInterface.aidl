package com.iflytek.remote;

import com.iflytek.remote.IRemoteCallBack;

/** The TV voice service that ITVSInterface binds to. */
interface IRemoteInterface {
	int registerAsyncInvoke(String clientName, String packageName, String sourcePath, IRemoteCallBack callback);
	void unregisterAsyncInvoke(int clientID);
	void asyncInvokeRemoteFunction(int clientID, int funcID, in Bundle params);
	String invokeRemoteFuncForResult(int clientID, int funcID, in Bundle params);
}
