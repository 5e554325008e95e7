/*
 * Follows availability and this device's identity through system broadcasts. Enabled keeps the
 * group; disabled, or a missing state, clears it and marks P2P unusable; a this-device broadcast
 * sets this device's name and MAC.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class P2pStateTest {

    private final WifiDirectManager manager = WifiDirectManager.getInstance();

    /**
     * A null state leaves the extra out, to cover a broadcast without one.
     */
    private void stateChanged(Integer state) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        if (state != null) {
            intent.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
        }
        TestHost.send(intent);
    }

    /**
     * Gives a fresh one-member list each time, since disabling empties the group.
     */
    private void groupOfOne() {
        manager.setGroup(TestHost.list(new MyWifiP2pDevice()));
    }

    @Test
    public void availabilityAndOwnIdentityFollowTheBroadcasts() {
        manager.init(RuntimeEnvironment.getApplication(), null);
        groupOfOne();

        stateChanged(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertTrue(manager.isP2pCanUse());
        // An enabled broadcast leaves an existing group alone.
        assertEquals("kept while enabled", 1, manager.getGroup().size());

        stateChanged(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertFalse(manager.isP2pCanUse());
        assertEquals("cleared when disabled", 0, manager.getGroup().size());

        // Enables first, so that the next change, to no state, is a real move back to unusable.
        stateChanged(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        groupOfOne();
        stateChanged(null);
        assertFalse("a missing state counts as disabled", manager.isP2pCanUse());
        assertEquals(0, manager.getGroup().size());

        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, TestHost.peer("mine", "02:00:00:00:00:01")));
        // The peer's deviceName and deviceAddress become myWifiP2pDevice's name and mac.
        assertEquals("mine", manager.myWifiP2pDevice.name);
        assertEquals("02:00:00:00:00:01", manager.myWifiP2pDevice.mac);
    }
}
