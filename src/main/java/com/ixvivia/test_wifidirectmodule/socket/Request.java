/*
 * Base class for one-shot JSON messages to port 8999. The constructor connects and wraps the
 * socket in UTF-8 streams, each subclass fills json through createJson, and sendRequest writes
 * json followed by eof\n on a background thread, then closes the socket. Subclasses must call
 * createJson after super(host) and after setting their own fields, because json is null until
 * then.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONObject;

public abstract class Request {



    protected int port = 8999;
    protected Socket socket;
    protected Writer writer;
    protected BufferedReader br;
    protected JSONObject json;
    protected String TAG="Request";

    /**
     * 客户端检测完毕之后  就应该进行一条数据 发过去了
     * @param host GO端的地址
     */
    public Request(String host) {
        try {
            //向这个服务器发起连接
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

    }
    public abstract void createJson();
    public void sendRequest(){
        // Sends with a callback that does nothing.
        sendRequest(new OnRegisterSuccess() {
            @Override
            public void onRegisterSuccess() {

            }
        });
    }
    public void sendRequest(final OnRegisterSuccess registerSuccess) {
        Thread sendMsg = new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    Log.i(TAG, "run: Msg.send"+json.toString());
                    // writer stays null when the constructor could not connect; the send is then
                    // dropped without invoking the callback.
                    if (writer == null) {
                        System.out.println("write is null");
                        return;
                    }

                    writer.write(json.toString());
                    // The eof\n marker and the close that follows let GroupServerThread.accept see
                    // the end of the stream and strip the marker.
                    writer.write("eof\n");
                    writer.flush();
                    writer.close();
                    socket.close();


                    // Runs on the sending thread, and only after the write and close succeeded.
                    registerSuccess.onRegisterSuccess();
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


    //注册成功回调接口
    public interface OnRegisterSuccess{
         void onRegisterSuccess();
    }
}
