/*
 * Sends registration and check requests to the group server on this process and watches the group.
 * A registration always causes the list to be re-sent; a check causes it only when something about
 * the member changed, as a rename does.
 */
package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertEquals;

import com.ixvivia.test_wifidirectmodule.socket.Request_Check_Mac_Ip;
import com.ixvivia.test_wifidirectmodule.socket.Request_Mac_Ip;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The group list over port 8999: this process is the owner, and the member at 127.0.0.1 too, so a list that
 * the owner re-sends arrives here and replaces the group with its members that have an ip.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupServerTest {

    private final WifiDirectManager manager = WifiDirectManager.getInstance();

    @Before
    public void setUp() throws InterruptedException {
        manager.init(RuntimeEnvironment.getApplication(), null);
        // The server must be listening before any request is sent.
        TestHost.startServer();
    }

    @Test
    public void registrationAddsTheMemberAndAlwaysResendsTheList() throws Exception {
        manager.setGroup(TestHost.list(TestHost.device("no ip yet", "02:00:00:00:00:0b", "")));

        // Registers a with its MAC and name. Once the re-sent list arrives, "no ip yet" is gone
        // because only members with an ip are kept.
        new Request_Mac_Ip("127.0.0.1", "02:00:00:00:00:0a", "a").sendRequest();

        TestHost.waitUntil("a added with its address, and the list re-sent",
                () -> TestHost.members().equals("a@127.0.0.1"));
    }

    @Test
    public void checkResendsTheListOnlyWhenSomethingChanged() throws Exception {
        manager.setGroup(TestHost.list(TestHost.device("no ip yet", "02:00:00:00:00:0b", ""),
                TestHost.device("a", "02:00:00:00:00:0a", "127.0.0.1")));

        // The MAC differs only in case and the name is the same, so this counts as no change.
        new Request_Check_Mac_Ip("127.0.0.1", "02:00:00:00:00:0A", "a").sendRequest();
        Thread.sleep(1000);
        // One second without the group being replaced shows that no list was sent.
        assertEquals("nothing changed, nothing sent", "no ip yet@ a@127.0.0.1", TestHost.members());

        // A new name for the same MAC is a change, so the list is re-sent.
        new Request_Check_Mac_Ip("127.0.0.1", "02:00:00:00:00:0a", "a2").sendRequest();
        TestHost.waitUntil("renamed, and the list re-sent", () -> TestHost.members().equals("a2@127.0.0.1"));
    }
}
