/*
 * Accepts incoming TCP connections for the app's socket layer. Five background threads each bind
 * one listening port and loop on accept, handing every accepted socket, together with the
 * WifiDirectManager singleton, to a new handler thread. Binding happens inside those threads, so
 * getInstance returns before any port is open. A failed bind prints a stack trace and ends only
 * that listener; the other four keep running. The accept loops have no exit condition.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Opens five listening ports as soon as the single instance is created. Each accepted connection
 * gets its own handler thread.
 */
public class Server
{
    private static final String  TAG = "coyc";
    /**
     * Set once by getInstance; creating it is what starts the listeners, so every caller shares
     * this one instance.
     */
    private static Server instance;
    /**
     * Each of the five sockets is written only by the thread that listens on it, and stays null if
     * binding that port failed.
     */
    private ServerSocket serverSocket;
    private ServerSocket serverSocket2;
    private ServerSocket serverSocket3;
    private ServerSocket serverSocket_byte;
    private ServerSocket serverSocket_file;

    /**
     * The second null check under the class lock means two threads racing past the first check
     * still construct only one Server, so each port is bound once.
     */
    public static Server getInstance() {
        if (instance == null) {
            synchronized (Server.class) {
                if (instance == null) {
                    instance = new Server();
                }
            }
        }
        return instance;
    }

    /**
     * Port roles: 8999 for group messages (with the client IP), 8998 and 8997 for text, 8996 for
     * bytes, 8995 for files. Each port has its own accept thread.
     */
    private Server()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(serverSocket == null){
                    try{
                        // Binds on all local addresses. If the port is already in use, the
                        // IOException returns from run and ends just this listener thread.
                        serverSocket=new ServerSocket(8999);
                    }catch(IOException e1){
                        e1.printStackTrace();
                        return;
                    }
                }

                while (true)
                {
                    try {
                        // Blocks until a client connects. An IOException here is printed and the
                        // loop goes straight back to accept.
                        Socket socket = serverSocket.accept();
                        // The peer's textual address is read from the connected socket and passed
                        // to the group handler alongside it.
                        String client_ip = socket.getInetAddress().getHostAddress();
                        // The handler runs on its own thread so this loop can accept the next
                        // client at once.
                        new Thread(new GroupServerThread(socket, WifiDirectManager.getInstance(), client_ip)).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(serverSocket2 == null){
                    try{
                        // Same bind-or-give-up pattern as the 8999 listener.
                        serverSocket2=new ServerSocket(8998);
                    }catch(IOException e1){
                        e1.printStackTrace();
                        return;
                    }
                }

                while (true)
                {
                    try {
                        Socket socket = serverSocket2.accept();
                        new Thread(new ReceiveTextThread(socket, WifiDirectManager.getInstance())).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(serverSocket3 == null){
                    try{
                        // Handled the same way as 8998, each connection going to a
                        // ReceiveTextThread.
                        serverSocket3=new ServerSocket(8997);
                    }catch(IOException e1){
                        e1.printStackTrace();
                        return;
                    }
                }

                while (true)
                {
                    try {
                        Socket socket = serverSocket3.accept();
                        new Thread(new ReceiveTextThread(socket, WifiDirectManager.getInstance())).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(serverSocket_byte == null){
                    try{
                        // Connections on this port go to ReceiveByteThread instead of a text
                        // handler.
                        serverSocket_byte=new ServerSocket(8996);
                    }catch(IOException e1){
                        e1.printStackTrace();
                        return;
                    }
                }

                while (true)
                {
                    try {
                        Socket socket = serverSocket_byte.accept();
                        new Thread(new ReceiveByteThread(socket, WifiDirectManager.getInstance())).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(serverSocket_file == null){
                    try{
                        // Connections on this port go to ReceiveFileThread.
                        serverSocket_file=new ServerSocket(8995);
                    }catch(IOException e1){
                        e1.printStackTrace();
                        return;
                    }
                }

                while (true)
                {
                    try {
                        Socket socket = serverSocket_file.accept();
                        new Thread(new ReceiveFileThread(socket, WifiDirectManager.getInstance())).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
