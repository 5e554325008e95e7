/*
 * Drives the module from outside. It builds group members and peers, and delivers system
 * broadcasts while running the main looper so that receivers finish before the caller goes on. It
 * forms a group by setting the connection and group info on the WifiP2pManager shadow before the
 * connection-changed broadcast. waitUntil polls for conditions that the module's background
 * threads make true later.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.socket.Server;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the system's Wi-Fi P2P broadcasts and what the device answers once a group
 * forms, and a wait for what the module's own threads do.
 */
final class TestHost {

    /**
     * Only static helpers; no instances are made.
     */
    private TestHost() {
    }

    /** Waits up to 15 s; the module's threads change the group while it is read. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 300 tries 50 ms apart come to 15 s before failing with the given message.
        for (int i = 0; i < 300; i++) {
            // A RuntimeException from the condition, such as a concurrent modification while the
            // module's threads change the group, counts as not yet and is retried.
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException changedWhileRead) {
                // read again
            }
            Thread.sleep(50);
        }
        fail(what);
    }

    /** Starts the module's server and gives its threads the time to open their ports. */
    static void startServer() throws InterruptedException {
        Server.getInstance();
        // Without the pause, a connection made at once could be refused.
        Thread.sleep(200);
    }

    /** The group as "name@ip" entries, in order. */
    static String members() {
        StringBuilder members = new StringBuilder();
        // Iterates a copy so the module's threads can change the group meanwhile; a change during
        // the copy itself still throws, which waitUntil absorbs.
        for (MyWifiP2pDevice member : new ArrayList<>(WifiDirectManager.getInstance().getGroup())) {
            members.append(members.length() == 0 ? "" : " ").append(member.name).append('@').append(member.ip);
        }
        return members.toString();
    }

    static MyWifiP2pDevice device(String name, String mac, String ip) {
        MyWifiP2pDevice device = new MyWifiP2pDevice();
        device.name = name;
        device.mac = mac;
        device.ip = ip;
        return device;
    }

    static ArrayList<MyWifiP2pDevice> list(MyWifiP2pDevice... devices) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and the module adds members
        // to the group.
        return new ArrayList<>(Arrays.asList(devices));
    }

    static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    /** Sends the broadcast and runs the main looper until the receivers and their answers are done. */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** A group has formed, with the owner at ownerAddress and these clients. */
    static void connected(boolean isGroupOwner, String ownerAddress, WifiP2pDevice... clients) throws Exception {
        WifiDirectManager manager = WifiDirectManager.getInstance();
        // The info is set on the shadow first, so the module's requests during the broadcast get
        // these answers.
        ShadowWifiP2pManager device = Shadow.extract(manager.getP2pManager());
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isGroupOwner;
        // A literal IP address is parsed without any name lookup.
        info.groupOwnerAddress = InetAddress.getByName(ownerAddress);
        device.setConnectionInfo(manager.getChannel(), info);
        WifiP2pGroup group = new WifiP2pGroup();
        for (WifiP2pDevice client : clients) {
            group.addClient(client);
        }
        device.setGroupInfo(manager.getChannel(), group);
        send(connectionChanged(NetworkInfo.DetailedState.CONNECTED));
    }

    static void disconnected() {
        send(connectionChanged(NetworkInfo.DetailedState.DISCONNECTED));
    }

    private static Intent connectionChanged(NetworkInfo.DetailedState state) {
        // The info has type Wi-Fi P2P and subtype 0, is available, and is connected only for the
        // CONNECTED state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
    }
}
