package com.ixvivia.test_wifidirectmodule;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.ixvivia.test_wifidirectmodule.stubs.ShadowWifiP2pRadio;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.OnReceiveDataListener;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectNetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app using the module, with the host's part played by Robolectric and the radio's stand-in.
 * Run it with: mvn -q test -Dtest=WifiDirectExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final WifiDirectManager manager = WifiDirectManager.getInstance();
        // Counts down once per delivery; three are expected, one of each kind.
        final CountDownLatch received = new CountDownLatch(3);

        // The app: init with listeners that print what they are told.
        manager.init(app,
                () -> System.out.println("peers changed: " + manager.getPeers().size() + " peers"),
                () -> System.out.println("group changed: " + manager.getGroup().size() + " members"),
                new OnReceiveDataListener() {
                    @Override
                    public void onReceiveText(String text, MyWifiP2pDevice from) {
                        System.out.println("text from " + from.ip + ": " + text);
                        received.countDown();
                    }

                    @Override
                    public void onReceiveByte(byte[] bytes, MyWifiP2pDevice from) {
                        System.out.println("bytes from " + from.ip + ": " + Arrays.toString(bytes));
                        received.countDown();
                    }

                    @Override
                    public void onReceiveFile(String path, MyWifiP2pDevice from, String tag) {
                        System.out.println("file from " + from.ip + ": " + path + " (tag " + tag + ")");
                        received.countDown();
                    }
                });
        File folder = Files.createTempDirectory("wifidirect-example").toFile();
        // The received folder does not exist yet, so the saving side must create it.
        manager.setFileSaveDir(new File(folder, "received").getPath());

        // The host starts the service after init.
        Robolectric.buildService(WifiDirectNetService.class).create().startCommand(0, 1);

        // Two peers nearby; search, and the system reports that the peers changed.
        ShadowWifiP2pRadio radio = Shadow.extract(manager.getP2pManager());
        radio.setNearbyPeers(TestHost.peer("tablet", "02:00:00:00:00:0a"),
                TestHost.peer("phone", "02:00:00:00:00:0b"));
        // Prints false if the request is refused, as when Wi-Fi is off.
        System.out.println("search accepted: " + manager.startSearch());
        // Runs the discovery callback before the broadcast.
        ShadowLooper.idleMainLooper();
        // Both the manager's and the service's receivers refresh the peers, so the peers listener
        // prints twice.
        TestHost.send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        for (WifiP2pDevice peer : manager.getPeers()) {
            System.out.println("found " + peer.deviceName + " " + peer.deviceAddress);
        }

        WifiP2pDevice chosen = manager.getPeers().get(0);
        manager.connect(chosen);
        // The radio records the last connect config, whose deviceAddress is the chosen peer's.
        System.out.println("asked the device to connect to " + radio.getLastConnectConfig().deviceAddress);

        // The group has formed, with this device as owner at the loopback address.
        TestHost.connected(true, "127.0.0.1", chosen);
        // Shows the owner state; the group listener has already printed the new member count.
        System.out.println("connection state: " + manager.p2pConnectState);
        for (MyWifiP2pDevice member : manager.getGroup()) {
            System.out.println("member '" + member.name + "' mac " + member.mac + " ip " + member.ip);
        }

        MyWifiP2pDevice member = manager.getDeviceByIP("127.0.0.1");
        File file = new File(folder, "hello.txt");
        Files.write(file.toPath(), "a file's contents".getBytes("UTF-8"));
        manager.sendTextByDevice(member, "hello over Wi-Fi Direct");
        manager.sendBufferByDevice(member, new byte[] {1, 2, 3, 4});
        // The file is saved under received with its own name, hello.txt, and reported with the tag
        // note.
        manager.sendFileByDevice(member, file.getPath(), "note");
        // await returns false after 15 s if a delivery is missing; the result is printed rather
        // than asserted, so the run does not fail.
        System.out.println("all received: " + received.await(15, TimeUnit.SECONDS));
    }
}
