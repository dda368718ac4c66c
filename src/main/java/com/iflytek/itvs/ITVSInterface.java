package com.iflytek.itvs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iflytek.remote.IRemoteCallBack;
import com.iflytek.remote.IRemoteInterface;
import com.iflytek.remote.ITVSChannelItem;

import java.util.ArrayList;

/**
 * 用于调用ITVS服务的接口类，请务必调用unregisterClient方法释放资源，否则可能会出现性能问题
 */
public class ITVSInterface {
	private static final String TAG = ITVSInterface.class.getSimpleName();
	/**
	 * Null messages are dropped, and nothing is logged unless the build is DEBUG.
	 */
	private static final void LOG(String logInfo) {
		if(logInfo == null) return;
		if(com.iflytek.itvs.BuildConfig.DEBUG) {
			Log.i(TAG, logInfo);
		}
	}
	/**
	 * 遥控器与电视通信连接事件监听接口
	 *
	 */
	public interface ConnectionEvent {
		/**
		 * 遥控器与电视连接成功或失败时的回调函数
		 * @param sender	源对象 ITVSInterface的实例
		 * @param bSuccess 是否初始化ok
		 */
		public abstract void OnReturn(ITVSInterface sender, boolean bSuccess);
	}
	/**
	 * -1 means no registration; the service identifies this client by this ID on every call.
	 */
	private int clientID = -1;
	private ConnectionEvent initOpListener = null;
	/*
	 * 电视服务发来的频道操作回调接口
	 */
	public interface RemoteInvokeReturn {
		/**
		 * 节目点播时的回调函数
		 * @param channelName 节目名
		 * @param channelNo 节目号
		 * @param thiz 服务传来的Intent
		 */
		void onTVDemand(String channelName, int channelNo, Intent thiz);
		/**
		 * 播放当前未知的节目时的回调函数
		 * @param channelName 频道名
		 * @param channelNo 频道号
		 * @param thiz 服务传来的Intent
		 */
		boolean onUnknownChannelDemand(String channelName, int channelNo, Intent thiz);
		/**
		 * 当前频道减一
		 * @param thiz 服务传来的Intent
		 */
		boolean onPreChannel(Intent thiz);
		/**
		 * 当前频道加一
		 * @param thiz 服务传来的Intent
		 */
		boolean onNextChannel(Intent thiz);
	}
	private RemoteInvokeReturn opListener = null;
	/*
	 * 设备改变回调接口
	 */
	public interface DeviceChangeListener {
		/**
		 * 设备列表状态改变的回调函数
		 * @param status 改变状态
		 * @param deviceName 改变的设备名
		 */
		void onDeviceListChange(int status,String deviceName);
		/**
		 * 当前正在使用的设备改变的回调函数
		 * @param deviceName 改变的设备名
		 */
		void onDeviceChange(String deviceName);
	}
	private DeviceChangeListener deviceChangeListener = null;

	public static final String PARAM_INPUT_SOURCE = "itvs_input_source";
	public static final String PARAM_CURRENT_PROGRAM = "itvs_current_program";
	public static final String PARAM_DEVICE_SET = "itvs_device_set";

private static final String INVOKE_USERDATA = "userdata";	
private static final String INVOKE_PARAM1 = "param1";
private static final String INVOKE_PARAM2 = "param2";
private static final String INVOKE_PARAM3 = "param3";
private static final String INVOKE_PARAM4 = "param4";

private static final int FUNCTION_UPDATE_CHANNELTABLE = 1;//同步节目单
private static final int FUNCTION_DELETE_CHANNELTABLE = 2;//删除节目单
private static final int FUNCTION_GET_CLIENT_LIST = 3;//获取设备列表
private static final int FUNCTION_GET_ACTIVE_CLIENT = 4;//当前设备取得
private static final int FUNCTION_SET_ACTIVE_CLIENT = 5;//设置默认设备
private static final int FUNCTION_IS_DEVICE_SETTED = 6;//检查是否设置了某设备
private static final int FUNCTION_SET_CLIENT_PARAM = 7;//设置设备相关数据
private static final int FUNCTION_GET_CLIENT_PARAM = 8;//取得某设备相关数据
private static final int FUNCTION_GET_CLIENT_PARAM_BY_ID = 9;//取得当前设备信息
private static final int FUNCTION_LIVE_CHANGE = 10;//节目状态通知

/**
 * The sign bit marks messages that come from the service, so every report ID is negative
 * (CHANGE_CHANNEL_COMMAND is 0x80000001) and can never clash with the FUNCTION_ IDs 1 to 10 that
 * this client sends.
 */
private static final int REPORT_FROM_SERVICE = 0x80000000;
private static final int CHANGE_CHANNEL_COMMAND = REPORT_FROM_SERVICE+1;//点播
private static final int CHANGE_UNKNOWN_CHANNEL_COMMAND = REPORT_FROM_SERVICE+2;//未知电视点播
private static final int DEVICE_CHANGE_MESSAGE = REPORT_FROM_SERVICE+3;//设备改变
private static final int DEVICE_ADD_REMOVE_MESSAGE = REPORT_FROM_SERVICE+4;//设备增删
private static final int CHANGE_PRE_CHANNEL = REPORT_FROM_SERVICE+5;//上一频道
private static final int CHANGE_NEXT_CHANNEL = REPORT_FROM_SERVICE+6;//下一频道

	private static final String SERVICE_NAME = "com.iflytek.itvs.IFLYTEKTVSERVICE";  //service名
	private Context context = null;
	private String clientName = null;
	private String packageName = null;
	private String sourcePath = null;
	private IRemoteInterface iRemoteInterface = null;
	
	private ServiceConnection serviceConnection = null;
	/**
	 * AIDL调用的实现实例
	 */
	private IRemoteCallBack mCallBack = new IRemoteCallBack.Stub() {
		
		@Override
		public boolean onInvokeCallBack(int funcID, boolean bSuccess,
				Bundle result, Intent thiz, int userData)
				throws RemoteException {
			return onCallBack(funcID,bSuccess,result,thiz,userData);
		}
	};

	/**
	 * 语音技术服务回调
	 * @param funcID 功能号
	 * @param bSuccess 是否执行成功
	 * @param result 返回或输入的参数
	 * @param thiz 服务传来的Intent
	 * @param userData 用户数据
	 * @return boolean
	 */
	private boolean onCallBack(int funcID, boolean bSuccess,
			Bundle result, Intent thiz, int userData) {
		// A null bundle makes every callback return false before any listener runs, even the
		// previous and next channel cases that never read the bundle.
		if(result == null) return false;
		// Hex keeps report IDs readable; CHANGE_PRE_CHANNEL logs as 80000005 rather than a large
		// negative decimal.
		LOG(String.format("call back = %08X", funcID));
		boolean bRet = false;
		switch(funcID) {
		case CHANGE_CHANNEL_COMMAND:
			if(opListener != null) {
				String channelName = result.getString("channelname");
				// -1 is passed on when the service sends no channel number.
				int channelNum = result.getInt("channelnum",-1);
				opListener.onTVDemand(channelName, channelNum, thiz);
			}
			// A channel demand is reported as handled even when no listener is set, while every
			// other case returns false without a listener.
			bRet = true;
			break;
		case CHANGE_UNKNOWN_CHANNEL_COMMAND:
			if(opListener != null) {
				String channelName = result.getString("channelname");
				int channelNum = result.getInt("channelnum",-1);
				bRet = opListener.onUnknownChannelDemand(channelName, channelNum, thiz);
			}
			break;
		case DEVICE_CHANGE_MESSAGE:
			if(deviceChangeListener != null) {
				String deviceName = result.getString("devicename");
				deviceChangeListener.onDeviceChange(deviceName);
				bRet = true;
			}
			break;
		case DEVICE_ADD_REMOVE_MESSAGE:
			if(deviceChangeListener!=null) {
				// A missing status arrives at the listener as 0.
				int changeStatus = result.getInt("status", 0);
				String deviceName = result.getString("devicename");
				deviceChangeListener.onDeviceListChange(changeStatus,deviceName);
				bRet = true;
			}
			break;
		case CHANGE_PRE_CHANNEL:
			if(opListener!=null) {
				bRet = opListener.onPreChannel(thiz);
			}
			break;
		case CHANGE_NEXT_CHANNEL:
			if(opListener!=null) {
				bRet = opListener.onNextChannel(thiz);
			}
			break;
		}
		return bRet;
	}
	/**
	 * True only means the call was handed to the service; any result arrives later through
	 * mCallBack.
	 */
	private boolean asyncInvokeRemoteFunc(int funcID, Bundle invokeParams) {
		boolean bRet = false;
		if(invokeParams == null) return bRet;
		if(iRemoteInterface != null) {
			try {
				iRemoteInterface.asyncInvokeRemoteFunction(clientID, funcID, invokeParams);
				bRet = true;
			} catch (RemoteException e) {
				LOG(e.getMessage());
				bRet = false;
			} 
		}
		return bRet;
	}
	private String syncInvokeRemoteFunc(int funcID, Bundle invokeParams) {
		// A null bundle is refused, so callers that send no parameters still pass an empty Bundle.
		if(invokeParams == null) return null;
		String result = null;
		if(iRemoteInterface != null) {
			try {
				result = iRemoteInterface.invokeRemoteFuncForResult(clientID, funcID, invokeParams);
			} catch (RemoteException e) {
				LOG(e.getMessage());
				result = null;
			} 
		}
		return result;	
	}
	private void onConnectionReturn(boolean bSuccess) {
		if(initOpListener != null){
			initOpListener.OnReturn(this, bSuccess);
		}
	}
	/**
	 * 标识状态改变
	 * @param bIsLive 是否在直播状态
	 * @param channelNumber 频道
	 * @return boolean
	 */
	public boolean tellLiveStatusChange(boolean bIsLive, String channelNumber) {
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return false;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean(INVOKE_PARAM1, bIsLive);
		bundle.putString(INVOKE_PARAM2, channelNumber);
		// The service reports success as the string "1"; an unbound service, a RemoteException or
		// any other reply all give false.
		return "1".equals(syncInvokeRemoteFunc(FUNCTION_LIVE_CHANGE, bundle));
	}
	/**
	 * 节目列表更新
	 * @param infoList 节目列表
	 * @return boolean
	 */
	public boolean updateChannelList(ArrayList<ITVSChannelItem> infoList) {
		boolean bRet = false;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return bRet;
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable(INVOKE_PARAM1, infoList);
		bRet = "1".equals(syncInvokeRemoteFunc(FUNCTION_UPDATE_CHANNELTABLE, bundle));
		return bRet;
	}
	/**
	 * 删除所有节目
	 * @return boolean
	 */
	public boolean deleteChannelList() {
		boolean bRet = false;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return bRet;
		}
		Bundle bundle = new Bundle();
		bRet = "1".equals(syncInvokeRemoteFunc(FUNCTION_DELETE_CHANNELTABLE, bundle));
		return bRet;
	}
	/**
	 * 取得已设置的设备列表
	 * @return String[]
	 */
	public String[] getDeviceList() {
		String[] resultList = null;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return resultList;
		}
		Bundle bundle = new Bundle();
		String resultString = syncInvokeRemoteFunc(FUNCTION_GET_CLIENT_LIST, bundle);
		if(resultString != null) {
			// "a;b" becomes {"a","b"}; an empty reply becomes a single empty name, and trailing
			// empty entries are dropped.
			resultList = resultString.split(";");
		}
		return resultList;		
	}
	/**
	 * 取得当前设备
	 * @return String
	 */
	public String getActiveClient() {
		String clientName = null;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return clientName;
		}
		Bundle bundle = new Bundle();
		clientName = syncInvokeRemoteFunc(FUNCTION_GET_ACTIVE_CLIENT, bundle);
		return clientName;		
	}
	/**
	 * 设置设备
	 * @param deviceName 设备名
	 * @return boolean
	 */
	public boolean setActiveDevice(String deviceName) {
		boolean bRet = false;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return bRet;
		}
		Bundle bundle = new Bundle();
		bundle.putString(INVOKE_PARAM1, deviceName);
		bRet = "1".equals(syncInvokeRemoteFunc(FUNCTION_SET_ACTIVE_CLIENT, bundle));
		return bRet;		
	}
	/**
	 * 是否已设置设备
	 * @param deviceName 设备名
	 * @return boolean
	 */
	public boolean isDeviceSetted(String deviceName) {
		boolean bRet = false;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return bRet;
		}
		Bundle bundle = new Bundle();
		bundle.putString(INVOKE_PARAM1, deviceName);
		bRet = "1".equals(syncInvokeRemoteFunc(FUNCTION_IS_DEVICE_SETTED, bundle));
		return bRet;		
	}
	/**
	 * 设置设备信息
	 * @param paramKey 信息名
	 * @param paramData 信息内容
	 * @return boolean
	 */
	public boolean setDeviceParameter(String paramKey, String paramData) {
		boolean bRet = false;
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return bRet;
		} 
		// A null key is refused here without calling the service, while a null value is sent as
		// is.
		if(paramKey == null) return bRet;
		Bundle bundle = new Bundle();
		bundle.putString(INVOKE_PARAM1, paramKey);
		bundle.putString(INVOKE_PARAM2, paramData);
		bRet = "1".equals(syncInvokeRemoteFunc(FUNCTION_SET_CLIENT_PARAM, bundle));
		return bRet;
	}
	/**
	 * 取得当前设备信息
	 * @param paramKey 信息名
	 * @return String
	 */
	public String getDeviceParameter(String paramKey) {
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return null;
		} 
		if(paramKey == null) return null;
		Bundle bundle = new Bundle();
		bundle.putString(INVOKE_PARAM1, paramKey);
		return syncInvokeRemoteFunc(FUNCTION_GET_CLIENT_PARAM_BY_ID, bundle);
	}
	/**
	 * 取得指定设备信息
	 * @param packageName 设备名
	 * @param paramKey 信息名
	 * @return String
	 */
	public String getDeivceParameter(String packageName, String paramKey) {
		if(iRemoteInterface == null) {
			LOG("stv hasn't been initialized yet.");
			return null;
		} 
		// Both the package name and the key are required before the service is called.
		if(packageName == null || paramKey == null) return null;
		Bundle bundle = new Bundle();
		bundle.putString(INVOKE_PARAM1, packageName);
		bundle.putString(INVOKE_PARAM2, paramKey);
		return syncInvokeRemoteFunc(FUNCTION_GET_CLIENT_PARAM, bundle);
	}
	/**
	 * 在Application的onCreate中调用。
	 * 绑定电视服务并注册本客户端，连接结果通过回调返回，因此需要监听初始化成功事件。
	 * @param ctx Context对象
	 * @param cName 当前项目名，此名将作为本实例的唯一ID来与电视通信，因此必须能够唯一标识。
	 * @param callback 结果回调处理对象
	 */
	public void registerClient(Context ctx, String cName, ConnectionEvent callback) {
		// The listener is stored first so that a null context can still be reported to it.
		initOpListener = callback;
		// Registering again drops the old registration and binding, even one that is pending or
		// disconnected, so one instance holds at most one connection.
		unregisterClient();
		if(ctx == null) {
			LOG("registerClient failed, ctx and cName must be NOT-NULL!");
			onConnectionReturn(false);
			return;
		}
		context = ctx;
		clientName = cName;
		//取得包名
		PackageManager manager = context.getPackageManager();
        try {
			packageName = context.getPackageName();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			// If the package lookup fails, sourcePath stays as it was and registration still goes
			// ahead.
			sourcePath = info.applicationInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LOG("onServiceDisconnected ... " + (name == null?"" : name.getPackageName()));
				// Once the link drops, every call returns false or null until onServiceConnected
				// runs again.
				iRemoteInterface = null;
				onConnectionReturn(false);
			}
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				LOG("onServiceConnected ... " + (name == null?"" : name.getPackageName()));
				iRemoteInterface = IRemoteInterface.Stub.asInterface(service);
				boolean bResult = (iRemoteInterface != null);
				if(bResult) {
					//已连接成功，需要进行注册
					try {
						// If this throws, clientID is reset to -1 and reported as a failed
						// connection.
						clientID = iRemoteInterface.registerAsyncInvoke(clientName,packageName,sourcePath,mCallBack);
					} catch (RemoteException e) {
						clientID = -1;
					}
					// The service returns -1 when it refuses the client name, so success needs
					// both a binder and a valid ID.
					bResult = clientID != -1;
				}
				onConnectionReturn(bResult);
			}
			
		};
		Intent intent = new Intent(SERVICE_NAME);
		// Android binds only explicit service intents, so the intent names the package of the
		// service that answers SERVICE_NAME.
		ResolveInfo service = manager.resolveService(intent, 0);
		if(service != null) intent.setPackage(service.serviceInfo.packageName);
		// A missing service or a bind refused by the system is reported before registerClient
		// returns; otherwise the result comes later in onServiceConnected.
		if(service == null || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			LOG("registerClient, bindService error!");
			// A connection that was never passed to bindService must not reach unbindService.
			if(service == null) serviceConnection = null;
			onConnectionReturn(false);
		}
	}
	/**
	 * 与电视断开连接，请注意调用onDestroy或者其他合适的地方
	 * 释放资源，否则可能会影响程序性能
	 */
	public void unregisterClient() {
		if(iRemoteInterface != null) {
			try {
				// clientID and iRemoteInterface are cleared only when the service accepts the
				// unregister; if it throws, they keep their values.
				iRemoteInterface.unregisterAsyncInvoke(clientID);
				clientID = -1;
				iRemoteInterface = null;
			} catch (RemoteException e) {
				LOG(e.getMessage());
			}
		}
		// The binding is released whether or not the unregister call above succeeded.
		if(context != null && serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}
	/**
	 * 设置回调事件监听
	 * @param callback 回调监听接口
	 */
	public void setITVSCallBackListner(RemoteInvokeReturn callback) {
		// Listeners can be changed at any time; a null listener makes the matching callbacks
		// return false.
		opListener = callback;
	}
	/**
	 * 设置连接设备变化事件监听
	 * @param callback 回调设备变化接口
	 */
	public void setTVDeviceChangeListener(DeviceChangeListener callback) {
		deviceChangeListener = callback;
	}
}
