/*
 * Runs once per incoming text connection: it finds the sending member by the socket's remote
 * address, reads the whole message with the group-message reader, then hands the text and its
 * sender to the manager's onReceiveText.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import java.net.Socket;

public class ReceiveTextThread implements Runnable {

    private Socket socket;
    private WifiDirectManager directManager;

    public ReceiveTextThread(Socket socket, WifiDirectManager directManager) {
        this.socket = socket;
        this.directManager = directManager;
    }

    @Override
    public void run() {

        // The lookup key is the remote address in textual form, such as 127.0.0.1.
        MyWifiP2pDevice myWifiP2pDevice = directManager.getDeviceByIP(socket.getInetAddress().getHostAddress());

        //文本与群组消息同一格式(UTF-8,以eof结尾),按GroupServerThread的方式读取
        String text = new GroupServerThread(socket, directManager, myWifiP2pDevice.ip).accept();

        directManager.onReceiveText(text, myWifiP2pDevice);
    }
}
