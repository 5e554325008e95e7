/*
 * Stand-in for the Wi-Fi P2P radio (a device), for Robolectric only. Robolectric's
 * ShadowWifiP2pManager lacks discoverPeers, stopPeerDiscovery and requestPeers; this shadow adds
 * them: discovery requests answer their listener as the other calls do (success, or the failure
 * that setNextActionFailure asks for), and requestPeers answers with the peers that a caller put
 * nearby. It also keeps what connect and removeGroup were asked. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.ixvivia.test_wifidirectmodule.stubs;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private ArrayList<WifiP2pDevice> nearby = new ArrayList<>();
    private WifiP2pConfig lastConnectConfig;
    private int removeGroupCount;

    /** The peers that the radio finds from now on. */
    public void setNearbyPeers(WifiP2pDevice... peers) {
        nearby = new ArrayList<>(Arrays.asList(peers));
    }

    public WifiP2pConfig getLastConnectConfig() {
        return lastConnectConfig;
    }

    public int getRemoveGroupCount() {
        return removeGroupCount;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Only answers the listener. Unlike the real WifiP2pManager, no discovery runs and no
        // WIFI_P2P_PEERS_CHANGED_ACTION broadcast follows, so peers show up only through
        // requestPeers.
        answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        // The nearby list is copied when the call is made, so a later setNearbyPeers does not
        // change an answer already posted.
        final WifiP2pDeviceList found = new WifiP2pDeviceList(new ArrayList<>(nearby));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(found));
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        lastConnectConfig = config;
        super.connect(channel, config, listener);
    }

    @Override
    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        removeGroupCount++;
        super.removeGroup(channel, listener);
    }

    /** Posts the listener's answer the way ShadowWifiP2pManager does for its own calls. */
    private void answer(WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }
}
