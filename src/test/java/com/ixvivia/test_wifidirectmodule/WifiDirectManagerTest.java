/*
 * Tests WifiDirectManager under Robolectric. setUp calls init with the test application before
 * every test. Each test then drives the manager and reads the result back in one of three ways:
 * through the manager's getters, through TestHost's "name@ip" member string, or through the
 * ShadowWifiP2pRadio that takes the place of WifiP2pManager.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WpsInfo;

import com.ixvivia.test_wifidirectmodule.stubs.ShadowWifiP2pRadio;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The manager's own calls (Wi-Fi on and off, connect and leave, the group rules), none of which waits for a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectManagerTest {

    /**
     * Every test uses the instance that getInstance returns, so the group tests clear the group
     * first with setGroup(null) rather than relying on what an earlier test left.
     */
    private final WifiDirectManager manager = WifiDirectManager.getInstance();

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void wifiIsSwitchedOffAndOn() {
        assertTrue(manager.close());
        assertFalse(manager.isWifiCanUse());
        assertTrue(manager.open());
        assertTrue(manager.isWifiCanUse());
        manager.setWifiCanUse(false);
        assertFalse(manager.isWifiCanUse());
        manager.setWifiCanUse(true);
        assertTrue(manager.isWifiCanUse());
    }

    @Test
    public void addGroupsMatchesByMacAndSaysWhetherAnythingChanged() {
        // addGroups returns 1 when it stored or updated a member and 0 when nothing changed.
        manager.setGroup(null);
        assertEquals("new", 1, manager.addGroups(TestHost.device("a", "02:00:00:00:00:0a", "127.0.0.2")));
        // The MAC match ignores case, so 0A finds the member stored under 0a.
        assertEquals("all equal, mac in another case", 0,
                manager.addGroups(TestHost.device("a", "02:00:00:00:00:0A", "127.0.0.2")));
        assertEquals("ip changed", 1, manager.addGroups(TestHost.device("a2", "02:00:00:00:00:0a", "127.0.0.3")));
        // The IP change alone was applied, and the old name "a" is still stored.
        assertEquals("the name waits for the next call", "a@127.0.0.3", TestHost.members());
        // The same arguments give 1 again, because the stored name "a" still differs from "a2".
        assertEquals("name changed", 1, manager.addGroups(TestHost.device("a2", "02:00:00:00:00:0a", "127.0.0.3")));
        assertEquals("a2@127.0.0.3", TestHost.members());
    }

    @Test
    public void setGroupCopiesAndGetDeviceByIpLooksUp() {
        MyWifiP2pDevice member = TestHost.device("a", "02:00:00:00:00:0a", "fe80::a");
        manager.setGroup(TestHost.list(member));
        // setGroup stores copies, so renaming the caller's object later leaves the stored member
        // as "a".
        member.name = "changed later";
        assertEquals("a", manager.getGroup().get(0).name);

        // The IP lookup ignores case.
        assertEquals("02:00:00:00:00:0a", manager.getDeviceByIP("FE80::A").mac);
        MyWifiP2pDevice unknown = manager.getDeviceByIP("fe80::b");
        // An unknown IP gives a device whose name, mac and ip are all empty strings, not null; a
        // null field would add "null" to the concatenation.
        assertEquals("", unknown.name + unknown.mac + unknown.ip);

        manager.setGroup(null);
        assertEquals(0, manager.getGroup().size());
    }

    @Test
    public void connectAsksForThePeerWithPushButtonAndDisconnectRemovesTheGroup() {
        // Shadow.extract returns the ShadowWifiP2pRadio that Robolectric attached to the manager's
        // WifiP2pManager.
        ShadowWifiP2pRadio radio = Shadow.extract(manager.getP2pManager());

        manager.connect(TestHost.peer("phone", "02:00:00:00:00:0b"));
        assertEquals("02:00:00:00:00:0b", radio.getLastConnectConfig().deviceAddress);
        // WpsInfo.PBC means the peer is asked to pair by push button, not by PIN.
        assertEquals(WpsInfo.PBC, radio.getLastConnectConfig().wps.setup);

        manager.disConnect();
        // disConnect reaches the radio as exactly one removeGroup call.
        assertEquals(1, radio.getRemoveGroupCount());
    }
}
