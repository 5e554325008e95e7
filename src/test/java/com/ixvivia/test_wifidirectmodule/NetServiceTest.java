/*
 * Checks that starting WifiDirectNetService adds a second receiver for peer changes. One
 * peers-changed broadcast then reaches both the manager's receiver and the service's, so the peers
 * listener is called twice and the peer list holds the radio's nearby device.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.stubs.ShadowWifiP2pRadio;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectNetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.atomic.AtomicInteger;

/** One test a class: the manager's receiver is registered with the first test's application only. */
@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

    @Test
    public void startedServiceRefillsThePeersThroughItsOwnReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        WifiDirectManager manager = WifiDirectManager.getInstance();
        AtomicInteger peersChanged = new AtomicInteger();
        manager.init(app, peersChanged::incrementAndGet, () -> { }, null);
        // The radio shadow sits behind the manager's WifiP2pManager and answers peer requests with
        // the peers set on it.
        ShadowWifiP2pRadio radio = Shadow.extract(manager.getP2pManager());
        radio.setNearbyPeers(TestHost.peer("tablet", "02:00:00:00:00:0a"));

        // Fails if the service is missing from the manifest, where the host would not find it.
        assertNotNull("declared in the manifest", app.getPackageManager()
                .resolveService(new Intent(app, WifiDirectNetService.class), 0));
        // Calling create then startCommand runs the service's lifecycle as the host would start
        // it.
        Robolectric.buildService(WifiDirectNetService.class).create().startCommand(0, 1);
        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

        assertEquals("told by the manager's receiver and by the service's", 2, peersChanged.get());
        assertEquals("tablet", manager.getPeers().get(0).deviceName);
    }
}
