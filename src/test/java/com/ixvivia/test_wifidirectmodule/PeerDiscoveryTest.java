/*
 * Checks peer search. It is refused while Wi-Fi is off and accepted once Wi-Fi is on. It stays
 * marked running when the caller passes its own listener, fills the peer list from the radio on a
 * peers-changed broadcast, and is ended by stopSearch.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.stubs.ShadowWifiP2pRadio;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class PeerDiscoveryTest {

    @Test
    public void searchFindsTheNearbyPeers() {
        WifiDirectManager manager = WifiDirectManager.getInstance();
        AtomicInteger peersChanged = new AtomicInteger();
        manager.init(RuntimeEnvironment.getApplication(), peersChanged::incrementAndGet, () -> { }, null);
        // The radio shadow answers discovery and peer requests from the peers set on it.
        ShadowWifiP2pRadio radio = Shadow.extract(manager.getP2pManager());
        radio.setNearbyPeers(TestHost.peer("tablet", "02:00:00:00:00:0a"), TestHost.peer("phone", "02:00:00:00:00:0b"));

        manager.setWifiCanUse(false);
        assertFalse("refused while Wi-Fi is off", manager.startSearch());
        manager.setWifiCanUse(true);
        assertTrue(manager.startSearch());
        // The accept callback runs on the main looper, so isDiscoring only turns true after idling
        // it.
        ShadowLooper.idleMainLooper();
        assertTrue("running once the request is accepted", manager.isDiscoring);

        // NoAnswer does nothing, so isDiscoring staying true shows the module tracks discovery
        // itself, not through the caller's listener.
        assertTrue(manager.startSearch(new NoAnswer()));
        ShadowLooper.idleMainLooper();
        assertTrue("kept until stopSearch", manager.isDiscoring);

        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(2, manager.getPeers().size());
        // One peers-changed broadcast gives one listener call, since only the manager's receiver
        // is registered in this test.
        assertEquals(1, peersChanged.get());

        manager.stopSearch();
        // Idling again runs the stop callback that clears isDiscoring.
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isDiscoring);
    }

    static class NoAnswer implements WifiP2pManager.ActionListener {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reason) {
        }
    }
}
