package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

/**
 * WifiDirectManager forwards incoming text, bytes and saved file paths here.
 */
public interface OnReceiveDataListener {
    void onReceiveText(String text, MyWifiP2pDevice fromCompressAndDecompressDevice);
    void onReceiveByte(byte[] bytes, MyWifiP2pDevice fromCompressAndDecompressDevice);
    void onReceiveFile(String path, MyWifiP2pDevice fromCompressAndDecompressDevice, String tag);
}
