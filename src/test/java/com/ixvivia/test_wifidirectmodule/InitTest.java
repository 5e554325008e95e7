/*
 * Checks that calling init twice, first in its short form and then with listeners, still leaves
 * one receiver that state broadcasts reach, and that the group listener from the later init is the
 * one called.
 */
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

import java.util.concurrent.atomic.AtomicInteger;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void bothFormsOfInitLeaveAReceiverThatBroadcastsReach() {
        WifiDirectManager manager = WifiDirectManager.getInstance();

        // The two-argument form takes only a data listener, null here.
        manager.init(RuntimeEnvironment.getApplication(), null);
        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // The enabled broadcast reached a receiver registered by the first init.
        assertTrue(manager.isP2pCanUse());

        AtomicInteger groupChanged = new AtomicInteger();
        manager.init(RuntimeEnvironment.getApplication(), () -> { }, groupChanged::incrementAndGet, null);
        // Disabling clears the group, which calls the group listener.
        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals("the group listener given to the later init is told", 1, groupChanged.get());
    }
}
