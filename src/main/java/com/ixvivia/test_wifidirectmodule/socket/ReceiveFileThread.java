/*
 * Receives one file per connection using the framing written by SendFile: a 100-byte zero-padded
 * tag, a 200-byte zero-padded file name, then the raw content until the sender closes the socket.
 * The content is written under the save directory taken from the WifiDirectManager singleton. Only
 * a transfer that finishes without an IOException is reported through onReceiveFile, with the
 * sender's device and the tag.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import android.util.Log;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ReceiveFileThread implements Runnable {
    private final String TAG = "coyc";
    private Socket socket;
    private byte[] inputByte = null;
    private int length = 0;
    private DataInputStream dis = null;
    private FileOutputStream fos = null;
    private WifiDirectManager directManager;
    private String fileName = "";
    private String tag = "";
    private String save_dir = "";


    public ReceiveFileThread(Socket socket, WifiDirectManager directManager) {
        this.socket = socket;
        this.directManager = directManager;
        // The directory is read once here; run creates it if missing before writing.
        save_dir = WifiDirectManager.getInstance().getFileSaveDir();
    }

    @Override
    public void run() {
        MyWifiP2pDevice myWifiP2pDevice = directManager.getDeviceByIP(socket.getInetAddress().getHostAddress());

        try {
            dis = new DataInputStream(socket.getInputStream());

            File f = new File(save_dir);
            if (!f.exists()) {
                f.mkdirs();
            }


            byte[] tag_pack = new byte[100];
            // readFully blocks until all 100 bytes arrive and throws EOFException if the stream
            // ends first, which aborts the receive.
            dis.readFully(tag_pack, 0, tag_pack.length);
            String tag_packs = new String(tag_pack);
            // trim removes the zero bytes used as padding, since it strips every character up to
            // and including the space.
            tag = tag_packs.trim();             // 接下来是tag        去掉没用的占位符


            byte[] head_pack = new byte[200];
            dis.readFully(head_pack, 0, head_pack.length);
            // Decoded with the platform default charset, the same one SendFile uses for getBytes.
            String filename = new String(head_pack);

            filename = filename.trim();             // 接下来是文件名       去掉没用的占位符
            // Example: "../x.txt" becomes "x.txt".
            filename = new File(filename).getName();    // 只保留文件名,不允许写到保存目录之外
            fileName = filename;

            Log.i(TAG, "receive file filename" + filename);

            // An existing file with the same name in the save directory is overwritten.
            fos = new FileOutputStream(new File(save_dir + "/" + filename));
            inputByte = new byte[1024 * 4];
            System.out.println("开始接收数据...");

            // read returns -1 once the sender closes, which ends the loop; each chunk of up to
            // 4096 bytes is flushed as it is written.
            while ((length = dis.read(inputByte, 0, inputByte.length)) > 0) {
                fos.write(inputByte, 0, length);
                fos.flush();

            }


            System.out.println("完成接收：" + save_dir + "/" + filename);

        } catch (IOException e) {
            e.printStackTrace();
            // 传输中断: 文件不完整, 不作为收到的文件回调
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (dis != null) {
                    dis.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only on success, after the streams and socket have been closed in finally.
        Log.i(TAG, "run: 获取到来自" + myWifiP2pDevice.name + " 的文件  ip： " + myWifiP2pDevice.ip);
        directManager.onReceiveFile(save_dir + "/" + fileName, myWifiP2pDevice, this.tag);
    }

}
