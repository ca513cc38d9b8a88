package com.github.shadowsocks.aidl;

import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;

interface IShadowsocksService {
    int getState();

    oneway void registerCallback(IShadowsocksServiceCallback cb);
    oneway void unregisterCallback(IShadowsocksServiceCallback cb);
}
