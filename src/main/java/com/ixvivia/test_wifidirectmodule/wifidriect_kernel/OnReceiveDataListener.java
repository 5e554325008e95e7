/*
 * Callbacks that receive incoming text, raw bytes or a saved file path, each with the sending
 * device.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

public interface OnReceiveDataListener {
    void onReceiveText(String text, MyWifiP2pDevice fromDevice);
    void onReceiveByte(byte[] bytes, MyWifiP2pDevice fromDevice);
    void onReceiveFile(String path, MyWifiP2pDevice fromDevice, String tag);
}
