package com.ixvivia.test_wifidirectmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.MyWifiP2pDevice;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.OnReceiveDataListener;
import com.ixvivia.test_wifidirectmodule.wifidriect_kernel.WifiDirectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Text, bytes and files sent to a group member at this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    /**
     * Each entry is one listener call as an array: the payload, the sender and, for files only,
     * the tag.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    private final WifiDirectManager manager = WifiDirectManager.getInstance();
    private MyWifiP2pDevice member;

    @Before
    public void setUp() throws InterruptedException {
        manager.init(RuntimeEnvironment.getApplication(), new OnReceiveDataListener() {
            @Override
            public void onReceiveText(String text, MyWifiP2pDevice from) {
                received.add(new Object[] {text, from});
            }

            @Override
            public void onReceiveByte(byte[] bytes, MyWifiP2pDevice from) {
                received.add(new Object[] {bytes, from});
            }

            @Override
            public void onReceiveFile(String path, MyWifiP2pDevice from, String tag) {
                received.add(new Object[] {path, from, tag});
            }
        });
        // The receiver starts the server once a connection forms; the group comes from the owner.
        TestHost.startServer();
        member = TestHost.device("member", "02:00:00:00:00:01", "127.0.0.1");
        manager.setGroup(TestHost.list(member));
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 15 s because delivery runs on the module's own threads.
        Object[] call = received.poll(15, TimeUnit.SECONDS);
        assertNotNull("nothing received", call);
        assertEquals("sender looked up by address", member.mac, ((MyWifiP2pDevice) call[1]).mac);
        return call;
    }

    @Test
    public void textReachesTheListenerWithItsSender() throws Exception {
        manager.sendTextByDevice(member, "hello\n你好");
        assertEquals("hello\n你好", next()[0]);
    }

    @Test
    public void bytesReachTheListenerWithItsSender() throws Exception {
        // Includes 0 and (byte) 255, the lowest and highest unsigned values, so both must survive
        // the trip unchanged.
        byte[] bytes = {1, 2, 3, 0, (byte) 255};
        manager.sendBufferByDevice(member, bytes);
        assertArrayEquals(bytes, (byte[]) next()[0]);
    }

    @Test
    public void fileIsSavedUnderItsOwnNameInTheSaveDir() throws Exception {
        File saveDir = Files.createTempDirectory("save").toFile();
        File source = new File(Files.createTempDirectory("source").toFile(), "notes.txt");
        Files.write(source.toPath(), "file body".getBytes("UTF-8"));
        manager.setFileSaveDir(saveDir.getPath());

        manager.sendFileByDevice(member, source.getPath(), "doc");

        Object[] call = next();
        // The reported path is the save dir joined with the source's plain name, here saveDir +
        // "/notes.txt".
        assertEquals(saveDir.getPath() + "/notes.txt", call[0]);
        assertEquals("doc", call[2]);
        assertEquals("file body", new String(Files.readAllBytes(new File(saveDir, "notes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aFileNameWithFoldersIsStillSavedInTheSaveDir() throws Exception {
        // The inner folder is never created here, so the file can only land if the receiver makes
        // the save dir.
        File saveDir = new File(Files.createTempDirectory("save").toFile(), "inner");
        manager.setFileSaveDir(saveDir.getPath());

        try (Socket socket = new Socket("127.0.0.1", 8995)) {
            // The header as this test lays it out is 300 bytes, zero-padded, with the tag from
            // byte 0 and the file name from byte 100; the body follows it.
            byte[] head = new byte[300];
            System.arraycopy("doc".getBytes("UTF-8"), 0, head, 0, 3);
            System.arraycopy("../escape.txt".getBytes("UTF-8"), 0, head, 100, 13);
            // Writing 50 bytes, pausing, then writing the other 250 makes the receiver see a short
            // first read.
            socket.getOutputStream().write(head, 0, 50);
            Thread.sleep(200);    // the header arrives in two segments
            socket.getOutputStream().write(head, 50, 250);
            socket.getOutputStream().write("body".getBytes("UTF-8"));
        }

        // "../escape.txt" must be reduced to its last part, so the file stays inside saveDir.
        assertEquals(saveDir.getPath() + "/escape.txt", next()[0]);
        assertEquals("body", new String(Files.readAllBytes(new File(saveDir, "escape.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aFileCutOffMidwayIsNotReported() throws Exception {
        manager.setFileSaveDir(Files.createTempDirectory("save").toFile().getPath());
        // Not in try-with-resources, because the linger option must be set before the close.
        Socket socket = new Socket("127.0.0.1", 8995);
        byte[] head = new byte[300];
        System.arraycopy("notes.txt".getBytes("UTF-8"), 0, head, 100, 9);
        socket.getOutputStream().write(head);
        socket.getOutputStream().write("the first part".getBytes("UTF-8"));
        Thread.sleep(500);
        // Linger on with a zero timeout makes close drop the connection at once rather than ending
        // it normally, so the receiver sees a cut stream.
        socket.setSoLinger(true, 0);    // the connection drops
        socket.close();
        // Only part of the body arrived, so no onReceiveFile call may come within 2 s.
        assertNull(received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedSendEndsItsSpeedLog() throws Exception {
        // The source file does not exist, so the send fails.
        manager.sendFileByDevice(member, new File(Files.createTempDirectory("source").toFile(), "missing.txt").getPath(), "doc");
        Thread.sleep(1000);
        // Passes once no live thread's stack mentions SendFile, within waitUntil's 15 s.
        TestHost.waitUntil("the sender's threads end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("SendFile")));
    }
}
