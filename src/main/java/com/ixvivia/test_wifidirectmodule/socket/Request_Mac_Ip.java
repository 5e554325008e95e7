/*
 * Builds the first registration message with this device's MAC and name under TAG Request_Mac_Ip.
 * On receiving it, GroupServerThread adds the member and always re-sends the group list to every
 * other member.
 */
package com.ixvivia.test_wifidirectmodule.socket;

import org.json.JSONException;
import org.json.JSONObject;

//客户端连接GO时,把mac地址和name发给服务器
public class Request_Mac_Ip extends Request  {
    private String mac;
    private String name;
    public Request_Mac_Ip(String host,String mac,String name) {
        super(host);
        TAG="Request_Mac_Ip";
        this.mac=mac;
        this.name=name;
        createJson();
    }

    @Override
    public void createJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("TAG", TAG);
            json.put("MAC",mac);
            json.put("NAME",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.json=json;
    }


}
