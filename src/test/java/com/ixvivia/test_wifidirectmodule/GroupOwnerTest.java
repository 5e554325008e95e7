package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class GroupOwnerTest {

    @Test
    public void ownerPrunesTheGroupAndSendsItToMembersWithAnIp() throws Exception {
        WifiDirectManager manager = WifiDirectManager.getInstance();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Each group change records a snapshot of the members as "name@ip" text.
        manager.init(RuntimeEnvironment.getApplication(), () -> { }, () -> seen.add(TestHost.members()), null);
        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, TestHost.peer("owner", "02:00:00:00:00:01")));
        // Member a at 127.0.0.2 reaches this process: its group server is this process's own,
        // listening before the group forms, as on a member's device.
        TestHost.startServer();
        // A stale group: a, which has an ip, and gone, which is not among the new clients.
        manager.setGroup(TestHost.list(TestHost.device("a", "02:00:00:00:00:0a", "127.0.0.2"),
                TestHost.device("gone", "02:00:00:00:00:0c", "127.0.0.3")));

        // a's MAC is given in upper case, so a case-blind match is needed to keep its ip.
        TestHost.connected(true, "127.0.0.1",
                TestHost.peer("a", "02:00:00:00:00:0A"), TestHost.peer("b", "02:00:00:00:00:0b"));

        assertEquals(WifiDirectManager.P2P_CONNECT_STATE_GO, manager.p2pConnectState);
        assertEquals("127.0.0.1", manager.myWifiP2pDevice.ip);
        assertTrue("pruned to the clients, a keeps its ip, owner last: " + seen,
                seen.contains("a@127.0.0.2 b@ owner@127.0.0.1"));
        // The received list holds only members with an ip, so b is left out.
        TestHost.waitUntil("a receives the list of the members with an ip",
                () -> TestHost.members().equals("a@127.0.0.2 owner@127.0.0.1"));
    }
}
