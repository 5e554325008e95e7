/*
 * Sends one file to port 8995 of dst_ip on background threads started by the constructor, which
 * returns at once. The transfer thread writes a 100-byte tag block, a 200-byte file name block,
 * then the content in 4 KB chunks, matching what ReceiveFileThread reads. A second thread logs the
 * throughput every half second from the shared byte counter sumL, until the transfer thread sets
 * finished in its finally block. The outcome is only logged.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SendFile{

    protected int port = 8995;
    private int length = 0;
    private double sumL = 0;
    private byte[] sendBytes = null;
    private Socket socket = null;
    private DataOutputStream dos = null;
    private FileInputStream fis = null;
    private  boolean success = false;
    /**
     * volatile, so the rate thread sees the flag set by the transfer thread and stops looping.
     */
    private volatile boolean finished = false;


    public SendFile(final String dst_ip, final String path,final String tag) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    double lastsize =0;
                    while (!finished){
                        lastsize = sumL;
                        Thread.sleep(500);
                        // k is the number of bytes sent in the last 500 ms; e.g. 51200 bytes gives
                        // 51200/1024*2 = 100 KB/s.
                        double k = sumL - lastsize;
                        Log.i("coyc", "run: 网速 "+(int)(( k/1024)*2)+"kb/s");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {

                File file = new File(path);
                // The size is taken before sending. A missing file gives 0 here, and
                // FileInputStream then throws, so the transfer fails.
                long l = file.length();
                socket = new Socket();

                try {
                    socket.connect(new InetSocketAddress(dst_ip, port));
                    dos = new DataOutputStream(socket.getOutputStream());
                    fis = new FileInputStream(file);

                    byte[] tag_pack = new byte[100];
                    byte[] tag_b = tag.getBytes();
                    // The tag is truncated to 100 bytes and the rest stays zero, which
                    // ReceiveFileThread removes with trim.
                    System.arraycopy(tag_b,0,tag_pack,0,Math.min(tag_b.length, tag_pack.length));
                    dos.write(tag_pack);
                    dos.flush();

                    byte[] filename_pack = new byte [200];
                    // Only the bare file name is sent, never the directory part of path.
                    String filename = file.getName();
                    byte[] name = filename.getBytes();
                    System.arraycopy(name,0,filename_pack,0,Math.min(name.length, filename_pack.length));
                    dos.write(filename_pack);
                    dos.flush();


                    sendBytes = new byte[1024 * 4];
                    while ((length = fis.read(sendBytes, 0, sendBytes.length)) > 0) {
                        sumL = sumL+length;

                        // Progress percentage; e.g. a 10000-byte file reports about 41, 82 and 100
                        // after chunks of 4096, 4096 and 1808 bytes.
                        Log.i("coyc", "run:已传输："+sumL/l*100+"%");


                            dos.write(sendBytes, 0, length);
                            dos.flush();

                    }
                    // Success requires the bytes sent to equal the length measured at the start;
                    // an empty file counts as success, since both are 0.
                    if (sumL == l){
                        success = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    Log.i("coyc", "客户端文件传输异常");
                    success = false;
                    e.printStackTrace();
                } finally {
                    // Set first in finally, so the rate thread stops even when the transfer
                    // failed.
                    finished = true;
                    if (dos != null)
                        try {
                            dos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (fis != null)
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                Log.i("coyc",success ? "成功":"失败");
            }
        }).start();



    }

}
