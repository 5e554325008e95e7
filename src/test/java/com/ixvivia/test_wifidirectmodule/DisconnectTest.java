/*
 * Checks that a disconnect broadcast resets a client's connection state to disconnected, empties
 * the group and tells the group listener.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void losingTheConnectionClearsRoleAndGroup() {
        WifiDirectManager manager = WifiDirectManager.getInstance();
        AtomicInteger groupChanged = new AtomicInteger();
        // The four-argument form takes a peers listener, a group listener and a data listener,
        // which is left null here.
        manager.init(RuntimeEnvironment.getApplication(), () -> { }, groupChanged::incrementAndGet, null);
        manager.setGroup(TestHost.list(new MyWifiP2pDevice()));
        // The role is set directly, as if this device had joined as a client.
        manager.p2pConnectState = WifiDirectManager.P2P_CONNECT_STATE_GC;

        TestHost.disconnected();

        assertEquals(WifiDirectManager.P2P_CONNECT_STATE_DIS, manager.p2pConnectState);
        assertEquals(0, manager.getGroup().size());
        // Exactly two group changes are counted across setGroup and the disconnect together.
        assertEquals(2, groupChanged.get());
    }
}
