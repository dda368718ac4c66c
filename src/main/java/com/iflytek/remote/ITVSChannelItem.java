/*
 * Immutable name and number pair for one channel.
 */
package com.iflytek.remote;

import java.io.Serializable;

/**
 * 节目单中的一个频道，由updateChannelList传给电视服务
 */
public class ITVSChannelItem implements Serializable {
	/**
	 * Both sides of Java serialization must agree on this value to read an item.
	 */
	private static final long serialVersionUID = 1L;
	private final String channelName;
	private final int channelNo;

	public ITVSChannelItem(String channelName, int channelNo) {
		this.channelName = channelName;
		this.channelNo = channelNo;
	}
	public String getChannelName() {
		return channelName;
	}
	public int getChannelNo() {
		return channelNo;
	}
}
