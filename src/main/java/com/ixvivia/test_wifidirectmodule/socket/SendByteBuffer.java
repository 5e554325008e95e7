/*
 * Sends one byte array to host on port 8996. The constructor starts a new thread that opens the
 * socket, writes, flushes and closes, so the caller returns at once and never learns whether the
 * send succeeded.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SendByteBuffer {

    protected int port = 8996;
    protected Socket socket;
    protected OutputStream outputStream;

    public SendByteBuffer(final String host, final byte[] bytes) {

        Thread sendBytes = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(host, port);
                    outputStream = socket.getOutputStream();

                    //接收端读到流结束为止,所以发送完毕后关闭连接
                    outputStream.write(bytes);
                    outputStream.flush();
                    outputStream.close();
                    socket.close();

                } catch (IOException e) {
                    // An I/O failure is only printed; nothing is retried.
                    e.printStackTrace();
                }
            }
        });
        sendBytes.start();
    }
}
