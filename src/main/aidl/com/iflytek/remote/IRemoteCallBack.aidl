package com.iflytek.remote;

/** The client's side of the TV voice service: the service reports commands and device events here. */
interface IRemoteCallBack {
	boolean onInvokeCallBack(int funcID, boolean bSuccess, in Bundle result, in Intent thiz, int userData);
}
