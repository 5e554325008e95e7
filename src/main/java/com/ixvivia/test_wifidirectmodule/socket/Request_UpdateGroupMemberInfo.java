/*
 * Serializes the current WifiDirectManager group into a message {TAG, list:[{mac, ip, name}...]}
 * and sends it to one member. GroupServerThread.getGroupMembersInfo reads the same lowercase keys
 * and replaces its local group with this list.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import android.util.Log;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request_UpdateGroupMemberInfo extends Request {

    private WifiDirectManager directManager;

    public Request_UpdateGroupMemberInfo(String host) {
        super(host);

        this.TAG = "Request_UpdateGroupMemberInfo";
        // The group is read from the singleton at construction time, after super has already
        // connected the socket.
        directManager = WifiDirectManager.getInstance();
        createJson();

    }

    @Override
    public void createJson() {
        JSONObject json = null;
        JSONArray array = new JSONArray();
        try {

            for(int i=0;i<directManager.getGroup().size();i++){

                MyWifiP2pDevice myWifiP2pDevice = directManager.getGroup().get(i);
                // Members with an empty IP are left out of the list and only logged.
                if (!myWifiP2pDevice.ip.equals("")) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("mac", myWifiP2pDevice.mac);
                    jsonObject.put("ip", myWifiP2pDevice.ip);
                    jsonObject.put("name", myWifiP2pDevice.name);

                    array.put(jsonObject);
                } else {
                    Log.i(TAG, "createJson: 有个节点的IP为空不予发送 "+myWifiP2pDevice.name);
                }
            }
            json = new JSONObject();
            json.put("TAG", TAG);
            json.put("list", array);
            System.out.println("groups list info : " + json);

        }catch (JSONException e) {
            e.printStackTrace();
        }
        this.json = json;
    }




}
