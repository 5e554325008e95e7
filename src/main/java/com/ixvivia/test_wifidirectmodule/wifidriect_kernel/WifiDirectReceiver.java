/*
 * Keeps the shared WifiDirectManager singleton in step with Wi-Fi Direct system broadcasts:
 * whether P2P is usable, this device's role, its name and mac, and the group member list. A peer
 * change only asks the framework for a fresh peer list. A new connection asks for connection info.
 * As group owner, the code rebuilds the member list from the framework's client list and then, on
 * a background thread, sends an update request to each member that has an ip. As client, one
 * thread registers this device's mac and name with the owner's ip until a callback confirms it,
 * and a second thread sends a check to the owner every two seconds until a disconnect or the next
 * client connection interrupts it.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.ixvivia.test_wifidirectmodule.socket.Request;
import com.ixvivia.test_wifidirectmodule.socket.Request_Check_Mac_Ip;
import com.ixvivia.test_wifidirectmodule.socket.Request_Mac_Ip;
import com.ixvivia.test_wifidirectmodule.socket.Request_UpdateGroupMemberInfo;
import com.ixvivia.test_wifidirectmodule.socket.Server;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Besides the manager, channel and peer listener given at construction, each receiver holds two
 * pieces of per-connection state: the registration flag shared with the client registration
 * thread, and the current check thread.
 */
public class WifiDirectReceiver extends BroadcastReceiver {

    private final String TAG = "coyc";
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel mChannel;
    private WifiP2pManager.PeerListListener peerListListener;
    private WifiDirectManager directManager;
    /**
     * Volatile because the success callback writes it and the registration loop on another thread
     * reads it; without it the loop might never see the write and would keep registering.
     */
    private volatile boolean isRegisterSuccess = false;
    private Thread checkThread;    // this connection's check loop, ended on disconnect

    /**
     * The manager may be null; the peers and connection branches test for that before using it,
     * while the state and this-device branches never use it.
     */
    public WifiDirectReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener peerListListener) {
        directManager = WifiDirectManager.getInstance();
        p2pManager = manager;
        mChannel = channel;
        this.peerListListener = peerListListener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            /**
             * 判断 Wifi Direct 是否可以使用
             * 可以使用：isP2pCanUse = true;
             * 不可以使用：isP2pCanUse = false; 清空组员列表
             */

            Log.i(TAG, "onReceive: WIFI_P2P_STATE_CHANGED_ACTION");
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // A missing extra yields -1 and is treated as disabled.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Only the enabled state sets the flag to true; any other state, including the
                // missing-extra value, lands in the else branch.
                directManager.isP2pCanUse = true;
                Log.i(TAG, "onReceive: WIFI_P2P_STATE_CHANGED_ACTION directManager.isP2pCanUse = true;");
            } else {
                directManager.isP2pCanUse = false;
                // Resets the group through setGroup(null), the same reset the disconnect branch
                // uses.
                directManager.setGroup(null);
                Log.i(TAG, "onReceive: WIFI_P2P_STATE_CHANGED_ACTION directManager.isP2pCanUse = false;");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            Log.i(TAG, "onReceive: WIFI_P2P_PEERS_CHANGED_ACTION");
            // The peer list arrives later and asynchronously at the listener passed to the
            // constructor; this receiver never sees it.
            if (p2pManager != null)
                p2pManager.requestPeers(mChannel, peerListListener); //刷新
            /*  WiFi p2p 连接集合发生变化 */
        }/* 更新与本设备相连设备信息 */
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            Log.i(TAG, "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION");
            // With no manager the connection change is ignored entirely, so role, group and check
            // thread stay as they were.
            if (p2pManager == null)
                return;
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // The network info extra is read without a null check, so this branch relies on the
            // framework always attaching it.
            if (networkInfo.isConnected()) {
                Log.i(TAG, "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION  networkInfo.isConnected()");
                // The answer comes back later through this callback. The ip taken there is the
                // owner's address in both roles, so for the owner it is this device's own address.
                p2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {

                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        /* 获取群主的ip地址 */
                        final String ip = info.groupOwnerAddress.getHostAddress();
                        // The returned instance is not used; the call runs before either role
                        // branch.
                        Server.getInstance();
                        if (info.isGroupOwner) {
                            /* isGroupOwner 是群主 */
                            Log.i(TAG, "onConnectionInfoAvailable: isGroupOwner");
                            // Storing its own address here lets the broadcast thread below skip
                            // the owner when it sends the list.
                            directManager.myWifiP2pDevice.ip = ip;
                            directManager.p2pConnectState = WifiDirectManager.P2P_CONNECT_STATE_GO;
                            /* 刷新组员列表 进行本地刷新主机信息 */
                            p2pManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                                @Override
                                public void onGroupInfoAvailable(WifiP2pGroup group) {
                                    if (group == null) {
                                        return;    // the group is already gone
                                    }
                                    // Copies the framework's client list so the removal and
                                    // rebuild passes index the same snapshot.
                                    ArrayList<WifiP2pDevice> clients = new ArrayList<>();
                                    clients.addAll(group.getClientList());
                                    int size = clients.size();
                                    Log.i(TAG, "当前网络中成员个数: " + size);
                                    for (int i = 0; i < size; i++) {
                                        Log.i(TAG, "onGroupInfoAvailable:group " + i + " " + clients.get(i).deviceName);
                                    }

                                    /* 移除已不在组内的设备 */
                                    Iterator<MyWifiP2pDevice> iterator = directManager.getGroup().iterator();
                                    // Removal pass, matching macs case-insensitively. Example:
                                    // stored members A, B and the owner, with clients A and C. B
                                    // is removed, and so is the owner's own entry, because the
                                    // owner's mac is never in the client list. A stays, and C is
                                    // not stored yet.
                                    while (iterator.hasNext()) {
                                        MyWifiP2pDevice member = iterator.next();
                                        Log.i(TAG, "onGroupInfoAvailable:iterator my device " + member.name);
                                        boolean is_lost = true;
                                        for (int i = 0; i < size; i++) {
                                            if (member.mac.equalsIgnoreCase(clients.get(i).deviceAddress)) {
                                                is_lost = false;
                                                Log.i(TAG, "onGroupInfoAvailable: 找到同mac值的对象");
                                                break;
                                            }
                                        }
                                        if (is_lost) {
                                            Log.i(TAG, "检测是否有节点退出: 移除一个节点" + member.name);
                                            iterator.remove();
                                        }
                                    }
                                    // The framework gives only name and mac. A member already in
                                    // the group keeps the ip it registered with; a new one has none.
                                    for (int i = 0; i < size; i++) {
                                        // Each client gets a fresh entry carrying only its name
                                        // and mac.
                                        MyWifiP2pDevice temp = new MyWifiP2pDevice();
                                        temp.name = clients.get(i).deviceName;
                                        temp.mac = clients.get(i).deviceAddress;
                                        // This scans the group after the removal pass. If several
                                        // stored entries share the mac, the last one's ip wins.
                                        for (MyWifiP2pDevice member : directManager.getGroup()) {
                                            if (member.mac.equalsIgnoreCase(temp.mac)) {
                                                temp.ip = member.ip;
                                            }
                                        }
                                        directManager.addGroups(temp);
                                    }
                                    // Adds the owner back after the clients, since the removal
                                    // pass took it out. As a result, the list that members receive
                                    // includes the owner.
                                    directManager.addGroups(directManager.myWifiP2pDevice);
                                    Log.i(TAG, "onGroupInfoAvailable: requestGroupInfo 做完了一切准备发送列表...");

                                    /* 开启多线程 向主机的每一个组员发送一份包含最新的组员列表信息，以此来更新组员列表 */
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on its own thread and copies the group
                                                    // when it starts.
                                                    ArrayList<MyWifiP2pDevice> members = new ArrayList<>(directManager.getGroup());
                                                    // This size shadows the outer client count; it
                                                    // counts every stored member, the owner included.
                                                    int size = members.size();
                                                    for (int i = 0; i < size; i++) {
                                                        String memberIp = members.get(i).ip;
                                                        // Skips the owner by comparing ips, and skips any
                                                        // member whose ip is shorter than four characters.
                                                        // In the example above, a newly joined C with no ip
                                                        // yet is skipped until a later rebuild.
                                                        if (!memberIp.equalsIgnoreCase(directManager.myWifiP2pDevice.ip) && memberIp.length() >= 4) {
                                                            Request_UpdateGroupMemberInfo request_updateGroupMemberInfo = new Request_UpdateGroupMemberInfo(memberIp);
                                                            request_updateGroupMemberInfo.sendRequest();
                                                            Log.i(TAG, "run: 向第" + i + "个成员发送了列表 :" + memberIp);
                                                        }
                                                    }
                                                }
                                            }
                                    ).start();

                                }
                            });

                        } else {
                            /* not isGroupOwner 不是群主*/
                            Log.i(TAG, "onConnectionInfoAvailable: not GroupOwner");
                            // Client role. The owner's ip captured above is the target of both
                            // threads started here.
                            directManager.p2pConnectState = WifiDirectManager.P2P_CONNECT_STATE_GC;
                            // Cleared before the new thread starts. A registration loop left over
                            // from an earlier connection also reads this flag, so it keeps looping
                            // too until one success sets it.
                            isRegisterSuccess = false;
                            /* 普通用户通知群主ip地址，进行注册服务 */
                            new Thread(
                                    new Runnable() {

                                        @Override
                                        public void run() {

                                            // Sleeps 500 ms before every attempt, including the
                                            // first, and keeps registering with the owner until
                                            // the success callback sets the flag. Each connection
                                            // as a client clears it, so each one registers.
                                            while (isRegisterSuccess != true) {
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    // An interrupt here is only printed, and the loop
                                                    // carries on, so interrupting this thread does not
                                                    // stop registration.
                                                    e.printStackTrace();
                                                }
                                                Log.i(TAG, "run: mac" + directManager.myWifiP2pDevice.mac + "ip " + ip);
                                                // Registers using the mac from getWFDMacAddress,
                                                // while the log line above prints
                                                // myWifiP2pDevice.mac; the two may differ.
                                                Request_Mac_Ip request_mac_ip = new Request_Mac_Ip(ip, directManager.getWFDMacAddress(), directManager.myWifiP2pDevice.name);
                                                // Success is reported only through this callback.
                                                // Until it fires, the loop builds and sends a new
                                                // request every 500 ms.
                                                request_mac_ip.sendRequest(new Request.OnRegisterSuccess() {
                                                    @Override
                                                    public void onRegisterSuccess() {
                                                        isRegisterSuccess = true;
                                                    }
                                                });
                                            }
                                        }
                                    }
                            ).start();
                            /* 检查是不是与群主保持着链接 */
                            if (checkThread != null) {
                                checkThread.interrupt();
                            }
                            checkThread = new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sends a check to the owner every 2 s, until a
                                            // disconnect or a newer connection interrupts it.
                                            while (true) {
                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException e) {
                                                    // Returning on interrupt is the only way out of the
                                                    // loop. If the interrupt arrives while sendRequest
                                                    // runs, the flag stays set and the next sleep throws
                                                    // at once, so the loop still ends.
                                                    return;
                                                }
                                                Log.i(TAG, "run: mac" + directManager.myWifiP2pDevice.mac + "ip " + ip);
                                                Request_Check_Mac_Ip request_check_mac_ip = new Request_Check_Mac_Ip(ip, directManager.getWFDMacAddress(), directManager.myWifiP2pDevice.name);
                                                // Sends a new check every two seconds whether or not
                                                // earlier checks succeeded; nothing here reads a
                                                // result.
                                                request_check_mac_ip.sendRequest();
                                            }
                                        }
                                    }
                            );
                            checkThread.start();

                        }

                        // Logged for both roles once the role branch has started its work.
                        Log.i(TAG, "isGroupOwner" + info.isGroupOwner);
                        Log.i(TAG, "groupOwnerAddress" + info.groupOwnerAddress);
                        Log.i(TAG, "getHostAddress" + info.groupOwnerAddress.getHostAddress());
                    }
                });
            } else {

                // Disconnected: the role becomes disconnected and the group is reset the same way
                // as when P2P is disabled.
                directManager.p2pConnectState = WifiDirectManager.P2P_CONNECT_STATE_DIS;
                directManager.setGroup(null);
                if (checkThread != null) {
                    // Only the check loop is stopped here. A registration loop still waiting for
                    // its success callback keeps running after the disconnect.
                    checkThread.interrupt();
                }
                /* 当前wifi direct 为未连接状态且无任何连接状态 */
                Log.i(TAG, "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION  networkInfo.isDisConnected()");
            }

        }/*主机相关信息的变化  */
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            Log.i(TAG, "onReceive: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            //获取此设备的wifi直连详细信息。该类表示当前设备的详细信息，如设备名称、MAC等。
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // The name and mac stored here are what the owner puts into its own group entry and
            // what the client logs. The device extra is read without a null check.
            directManager.myWifiP2pDevice.name = wifiP2pDevice.deviceName;
            directManager.myWifiP2pDevice.mac = wifiP2pDevice.deviceAddress;

        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // Discovery start and stop are only logged; no state changes.
            Log.i(TAG, "onReceive: WIFI_P2P_DISCOVERY_CHANGED_ACTION");
        }

    }
}
