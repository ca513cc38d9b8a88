package com.github.shadowsocks.aidl;

oneway interface IShadowsocksServiceCallback {
    void stateChanged(int state, String profileName, String msg);
    void onSpeedUpdated(long up);
    void onTrafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal, long timestamp);
}
