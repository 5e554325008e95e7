/*
 * Receives one raw byte message per connection. run looks up the sending member by the socket's
 * remote address, and accept reads everything until the sender closes the stream or 10 seconds
 * pass without data. The bytes and that member are then handed to WifiDirectManager.onReceiveByte.
 * accept closes the socket itself, so the device lookup has to happen before it.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class ReceiveByteThread implements Runnable {

    private final String TAG = "coyc";
    private Socket socket;
    private WifiDirectManager directManager;
    private InputStream inputStream;
    private OutputStream outputStream;

    public ReceiveByteThread(Socket socket, WifiDirectManager directManager) {
        this.socket = socket;
        this.directManager = directManager;

        try {
            inputStream = socket.getInputStream();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        // Resolved before accept because accept closes the socket.
        MyWifiP2pDevice myWifiP2pDevice = directManager.getDeviceByIP(socket.getInetAddress().getHostAddress());

        //调用Accept接收字节
        byte[] bytes = accept();

        //将Byte和设备对象回调
        directManager.onReceiveByte(bytes, myWifiP2pDevice);

    }


    public byte[] accept() {
        byte[] result = new byte[4096];
        int offset = 0;
        try {
            // If no data arrives for 10 seconds, the read throws, and the bytes gathered so far
            // are still returned.
            socket.setSoTimeout(1000 * 10);
        } catch (SocketException e) {
            e.printStackTrace();

        }
        byte[] temp_arr = new byte[64];
        try {
            int count;

            //按顺序拼接到result中,超出result长度的部分丢弃
            while ((count = inputStream.read(temp_arr)) != -1) {
                // Caps the copy at the space left in the 4096-byte buffer; e.g. 5000 incoming
                // bytes keep the first 4096, and the rest are read and discarded.
                int copy = Math.min(count, result.length - offset);
                System.arraycopy(temp_arr, 0, result, offset, copy);
                offset += copy;
            }


        } catch (IOException e) {
            e.printStackTrace();

        }

        try {
            inputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        //只返回实际收到的字节
        return Arrays.copyOf(result, offset);
    }
}
