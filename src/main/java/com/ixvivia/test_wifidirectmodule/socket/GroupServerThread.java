/*
 * Handles one inbound connection on the group side. accept reads the whole text message up to the
 * sender's close and strips the trailing eof marker; run then parses it as JSON and dispatches on
 * its TAG field. Registration messages (Request_Mac_Ip, and the heartbeat Request_Check_Mac_Ip)
 * add the sender to the WifiDirectManager group, then push the full list to every other member
 * through Request_UpdateGroupMemberInfo on a new thread. A Request_UpdateGroupMemberInfo message
 * replaces the local group with the received list. Each instance serves a single message, and the
 * socket is closed after reading, before any handling starts.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import android.util.Log;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupServerThread implements Runnable {
    private final String TAG = "coyc";
    private Socket socket;
    private BufferedReader br;
    private WifiDirectManager directManager;
    /**
     * Address recorded for the member this connection registers; it is supplied by the caller, not
     * read from the socket.
     */
    private String ip="";


    public GroupServerThread(Socket socket, WifiDirectManager directManager,String ip) {
        this.socket = socket;
        this.directManager = directManager;
        this.ip=ip;
        try {
            // Decoding as UTF-8 matches the writer in Request. If getting the stream fails, br
            // stays null and the exception is only printed.
            br = new BufferedReader(
                    new InputStreamReader(this.socket.getInputStream(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 1、Request_Check_Mac_Ip:GC端发来的注册信息(心跳),列表有更新时向各个节点发送列表
     * 2、Request_Mac_Ip:GC端发来的注册信息,加入列表后向各个节点发送列表
     * 3、Request_UpdateGroupMemberInfo:收到群组列表,替换本地列表
     */
    @Override
    public void run() {

        // Blocks until the peer closes its side or the 10 second read timeout fires, so parsing
        // starts only after the socket is already closed.
        String result = accept();
        JSONObject json = null;
        try {
            // An empty or non-JSON result, or a missing TAG, MAC or NAME key, throws
            // JSONException, which skips all handling below.
            json = new JSONObject(result);
            //首先通过TAG判断 是什么样的请求
            if (json.getString("TAG").equalsIgnoreCase("Request_Check_Mac_Ip")) {

                //这里可以得到 用户的mac地址 和 name
                String mac = json.getString("MAC");
                String name = json.getString("NAME");

                String senderIp = "";
                try {
                    //这个是GC端发送来的IP,只用于日志
                    senderIp = socket.getInetAddress().getHostAddress();
                    Log.i(TAG, "run: senderIp" + senderIp);
                } catch (NullPointerException e) {
                    e.printStackTrace();

                }


                Log.i(TAG, "run: ip" + ip);

                //新建一个新的群成员对象
                MyWifiP2pDevice myWifiP2pDevice = new MyWifiP2pDevice();
                // The member's IP comes from the constructor argument, so the sender's socket
                // address plays no part in the stored entry.
                myWifiP2pDevice.ip = ip;
                myWifiP2pDevice.mac = mac;
                myWifiP2pDevice.name = name;
                // Only a return value of 1 from addGroups triggers the broadcast below; any other
                // value sends nothing.
                int  isUpdate = directManager.addGroups(myWifiP2pDevice);
                Log.i(TAG, "收到了GC发过来的注册信息..."+"心跳");


                if( isUpdate == 1){
                    Log.i(TAG, "run: 存在更新  再一次向各个节点更新列表");

                    // Broadcasting runs on its own thread because each
                    // Request_UpdateGroupMemberInfo opens its socket in its constructor, which
                    // would otherwise block this handler once per member.
                    Thread sendGroupList = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Iterates a snapshot copy, so the loop bound stays fixed even if the
                            // group list changes while sends are in progress.
                            ArrayList<MyWifiP2pDevice> members = new ArrayList<>(directManager.getGroup());
                            int size = members.size();
                            for (int i = 0; i < size; i++) {
                                //不发自己的数据    并且要跳过空字符串
                                String memberIp = members.get(i).ip;
                                // Skips this device's own entry and any IP shorter than four
                                // characters, e.g. an empty string of length 0.
                                if (memberIp.equalsIgnoreCase(directManager.myWifiP2pDevice.ip) || memberIp.length()<4) {
                                    continue;
                                }
                                Request_UpdateGroupMemberInfo request = new Request_UpdateGroupMemberInfo(memberIp);
                                request.sendRequest();
                                Log.i(TAG, "run: 向第" + i + "个成员发送了列表 :" + memberIp);
                            }
                        }

                    });
                    sendGroupList.start();


                }


            }


            if (json.getString("TAG").equalsIgnoreCase("Request_Mac_Ip")) {

                //这里可以得到 用户的mac地址
                String mac = json.getString("MAC");
                String name = json.getString("NAME");

                String senderIp = "";
                try {
                    senderIp = socket.getInetAddress().getHostAddress();//这个是GC端发送来的IP
                    Log.i(TAG, "run: senderIp" + senderIp);

                } catch (NullPointerException e) {
                    e.printStackTrace();

                }


                Log.i(TAG, "run: ip" + ip);

                //新建一个新的群成员对象
                MyWifiP2pDevice myWifiP2pDevice = new MyWifiP2pDevice();
                myWifiP2pDevice.ip = ip;
                myWifiP2pDevice.mac = mac;
                myWifiP2pDevice.name = name;
                // Unlike the heartbeat branch, the addGroups result is ignored here and the list
                // is always broadcast after a Request_Mac_Ip registration.
                directManager.addGroups(myWifiP2pDevice);


                Log.i(TAG, "run: 存在更新  再一次向各个节点更新列表");

                Thread sendGroupList = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<MyWifiP2pDevice> members = new ArrayList<>(directManager.getGroup());
                        int size = members.size();
                        for (int i = 0; i < size; i++) {
                            //不发自己的数据    并且要跳过空字符串
                            String memberIp = members.get(i).ip;
                            if (memberIp.equalsIgnoreCase(directManager.myWifiP2pDevice.ip) || memberIp.length()<4) {
                                continue;
                            }
                            Request_UpdateGroupMemberInfo request = new Request_UpdateGroupMemberInfo(memberIp);
                            request.sendRequest();
                            Log.i(TAG, "run: 向第" + i + "个成员发送了列表 :" + memberIp);
                        }
                    }

                });
                sendGroupList.start();

            }




            //收到群组列表时  用它替换本地的group列表
            if (json.getString("TAG").equalsIgnoreCase("Request_UpdateGroupMemberInfo")) {

                // The TAG values are distinct, so at most one of the three branches runs for a
                // message; this one overwrites the local group with the list sent by another node.
                getGroupMembersInfo(json);
            }


        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    //接收对端发来的消息(String类型)
    public String accept() {
        try {
            // A 10 second timeout bounds each blocking read; when it fires, the IOException is
            // caught and whatever text arrived so far is still returned.
            socket.setSoTimeout(1000 * 10);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        StringBuffer sb = new StringBuffer();
        try {
            String temp;
            //每读取一行,保留换行
            while ((temp = br.readLine()) != null) {
                sb.append(temp).append('\n');
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            br.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String result = sb.toString();
        //末尾的eof为自定义发送完毕的类型消息,只去掉最后这一个
        if (result.endsWith("eof\n")) {
            // Example: a sender writes {"TAG":"X"}eof\n, which reads back as that single line plus
            // '\n'; removing the last four characters leaves {"TAG":"X"}. Text without the marker
            // is returned unchanged.
            result = result.substring(0, result.length() - 4);
        }



        return result;
    }

    /**
     * 获取到群组用户列表
     */
    private void getGroupMembersInfo(JSONObject object) {
         // Builds the new member list from the "list" array; optString yields an empty string for
         // any missing ip, mac or name key.
         ArrayList<MyWifiP2pDevice> list = new ArrayList<>();

        JSONArray array = null;

        try {
            // A missing "list" key or a non-object element throws JSONException and stops parsing.
            // The entries read so far still replace the group below, so a missing key leaves the
            // group empty.
            array = object.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                MyWifiP2pDevice Member = new MyWifiP2pDevice();
                JSONObject MemberJson = array.getJSONObject(i);
                Member.ip = MemberJson.optString("ip");
                Member.mac = MemberJson.optString("mac");
                Member.name = MemberJson.optString("name");
                list.add(Member);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //先清空
        directManager.getGroup().clear();
        //再放入
        directManager.setGroup(list);


    }

}
