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

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class GroupClientTest {

    @Test
    public void clientRegistersWithTheOwnerAndKeepsChecking() throws Exception {
        WifiDirectManager manager = WifiDirectManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), null);

        // The owner at 127.0.0.1: its group server is the one this process opens on connecting.
        TestHost.connected(false, "127.0.0.1");

        assertEquals(WifiDirectManager.P2P_CONNECT_STATE_GC, manager.p2pConnectState);
        // The name is still empty because no this-device broadcast has arrived yet; only the
        // address is known.
        TestHost.waitUntil("registered with the owner", () -> TestHost.members().equals("@127.0.0.1"));

        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, TestHost.peer("renamed", "02:00:00:00:00:01")));
        // Only the periodic check carries the new name to the owner, whose re-sent list then shows
        // it.
        TestHost.waitUntil("the heartbeat brings the new name", () -> TestHost.members().equals("renamed@127.0.0.1"));

        // The owner's list that follows the new name lands first; leaving then stops the checks.
        Thread.sleep(500);
        TestHost.disconnected();
        // 2.5 s exceeds the 2 s check interval, so an empty list shows the checks stopped.
        Thread.sleep(2500);
        assertEquals("no check after leaving", "", TestHost.members());

        // Joining again registers again, before the first check is due at 2 s.
        long joined = System.nanoTime();
        TestHost.connected(false, "127.0.0.1");
        TestHost.waitUntil("registered again", () -> TestHost.members().equals("renamed@127.0.0.1"));
        // A time under 1.5 s rules out the first 2 s check as the source of the entry.
        assertTrue("registered, not checked", System.nanoTime() - joined < 1_500_000_000L);
    }
}
