/*
 * Sends one UTF-8 text message to port 8998 of host on a background thread, framed like Request:
 * the text, then eof\n, then a close so the receiver reads to the end of the stream. The
 * constructor returns immediately and reports nothing back.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;

public class SendText {

    protected int port = 8998;
    protected Socket socket;
    protected Writer writer;
    protected BufferedReader br;
    public SendText(final String host, final String msg) {

        Thread sendMsg = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connection is opened on the new thread, so constructing SendText does
                    // not block the caller.
                    socket = new Socket(host, port);
                    writer = new OutputStreamWriter(socket.getOutputStream(),
                                "UTF-8");
                    br = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(),"UTF-8"));

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {


                    // writer is null when connecting failed; the message is then dropped.
                    if (writer == null) {
                        System.out.println("write is null");
                        return;
                    }

                    writer.write(msg);
                    // The marker lets a reader that strips a trailing eof\n, as
                    // GroupServerThread.accept does, recover msg exactly.
                    writer.write("eof\n");
                    writer.flush();
                    writer.close();
                    socket.close();


                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        writer.close();
                        socket.close();
                    } catch (IOException el) {
                        el.printStackTrace();
                    }
                }

            }
        });
        sendMsg.start();
    }
}
