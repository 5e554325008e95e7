package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WpsInfo;

import com.ixvivia.test_wifidirectmodule.stubs.ShadowWifiP2pRadio;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The manager's own calls, none of which waits for a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectManagerTest {

    private final WifiDirectManager manager = WifiDirectManager.getInstance();

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void connectAsksForThePeerWithPushButtonAndDisconnectRemovesTheGroup() {
        ShadowWifiP2pRadio radio = Shadow.extract(manager.getP2pManager());

        manager.connect(SystemBroadcasts.peer("phone", "02:00:00:00:00:0b"));
        assertEquals("02:00:00:00:00:0b", radio.getLastConnectConfig().deviceAddress);
        assertEquals(WpsInfo.PBC, radio.getLastConnectConfig().wps.setup);

        manager.disConnect();
        assertEquals(1, radio.getRemoveGroupCount());
    }
}
