/*
 * Plain holder for one device's name, MAC and IP, each defaulting to "".
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

public class MyWifiP2pDevice {
    public String name = "";
    public String mac = "";
    public String ip = "";
}
