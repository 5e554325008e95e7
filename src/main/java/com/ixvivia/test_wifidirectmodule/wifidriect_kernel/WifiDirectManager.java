/*
 * Process-wide singleton that holds the app's Wi-Fi Direct state. init wires up the Android Wi-Fi
 * and P2P services and registers a broadcast receiver; discovery, connection and group removal
 * then go through WifiP2pManager calls whose results arrive asynchronously in callbacks. It keeps
 * two lists: peers, refilled wholesale by the peer-list listener given to the receiver, and group,
 * the known members, changed by setGroup and addGroups, each change calling its listener. Received
 * data is forwarded to the data listener, and sending builds SendText, SendByteBuffer or SendFile
 * objects aimed at a member's IP. init must run before any method that uses the managers, the
 * channel or the listeners.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.ixvivia.test_wifidirectmodule.socket.SendByteBuffer;
import com.ixvivia.test_wifidirectmodule.socket.SendFile;
import com.ixvivia.test_wifidirectmodule.socket.SendText;

import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiDirectManager
{
    private static WifiDirectManager instance;
    private ServerSocket serverSocket;

    private static final String TAG = "coyc";

    /**
     * The constructor does nothing, so the instance returned here is unusable until init has been
     * called once.
     */
    public static WifiDirectManager getInstance() {
        if (instance == null) {
            synchronized (WifiDirectManager.class) {
                if (instance == null) {
                    instance = new WifiDirectManager();
                }
            }
        }
        return instance;
    }

    private Context mContext;
    private WifiManager wifiManager;  //wifi管理器
    private WifiP2pManager p2pManager;  //p2p管理器
    private WifiP2pManager.Channel channel;    //当前p2p运行的通道

    public WifiP2pManager getP2pManager()
    {
        return p2pManager;
    }

    public WifiP2pManager.Channel getChannel()
    {
        return channel;
    }

    public boolean isP2pCanUse = false;
    /**
     * Set to true as soon as a discovery request is issued, before its outcome is known; cleared
     * by a failed request or by stopSearch.
     */
    public boolean isDiscoring = false;
    /**
     * Holds one of the three constants below and starts at P2P_CONNECT_STATE_DIS.
     */
    public int p2pConnectState = P2P_CONNECT_STATE_DIS;
    public static final int P2P_CONNECT_STATE_DIS = 0;
    public static final int P2P_CONNECT_STATE_GO = 1;
    public static final int P2P_CONNECT_STATE_GC = 2;

    /**
     * Cleared and refilled in place by the peer listener, so a list obtained from getPeers stays
     * current. After setPeers, the listener fills the replacement list instead.
     */
    private ArrayList<WifiP2pDevice> peers = new ArrayList<>(); //附近可用的设备
    /**
     * setGroup fills this with copies, whereas addGroups stores the caller's object itself.
     */
    private ArrayList<MyWifiP2pDevice> group = new ArrayList<>(); //当前所在GO的所有GC
    /**
     * init fills only mac, read from the p2p0 interface; name and ip stay "".
     */
    public MyWifiP2pDevice myWifiP2pDevice;    //自己的MAC地址

    /**
     * Starts empty and is only stored and returned here.
     */
    private String file_save_dir = "";

    public OnPeersDataChangeListener getOnPeersDataChangeListener() {
        return onPeersDataChangeListener;
    }

    private OnPeersDataChangeListener onPeersDataChangeListener;
    private OnGroupListChangeListener onGroupListChangeListener;
    private OnReceiveDataListener onReceiveDataListener;

    private IntentFilter intentFilter;    //设置广播监听接收到的类型
    private WifiP2pManager.PeerListListener peerListListener;
    private WifiDirectReceiver receiver;    //广播接收者

    public void setOnPeersDataChangeListener(OnPeersDataChangeListener onPeersDataChangeListener) {
        this.onPeersDataChangeListener = onPeersDataChangeListener;
    }

    public void setOnGroupListChangeListener(OnGroupListChangeListener onGroupListChangeListener) {
        this.onGroupListChangeListener = onGroupListChangeListener;
    }

    public OnGroupListChangeListener getOnGroupListChangeListener() {
        return onGroupListChangeListener;
    }

    public void setOnReceiveDataListener(OnReceiveDataListener onReceiveDataListener) {
        this.onReceiveDataListener = onReceiveDataListener;
    }

    public OnReceiveDataListener getOnReceiveDataListener() {
        return onReceiveDataListener;
    }

    /**
     * Requires a data listener supplied by init or setOnReceiveDataListener; the same holds for
     * the two forwarders below.
     */
    public void onReceiveText(String message, MyWifiP2pDevice fromDevice) {
        onReceiveDataListener.onReceiveText(message, fromDevice);
    }

    public void onReceiveByte(byte[] message, MyWifiP2pDevice fromDevice) {
        onReceiveDataListener.onReceiveByte(message, fromDevice);
    }

    public void onReceiveFile(String path, MyWifiP2pDevice fromDevice, String file_type) {
        onReceiveDataListener.onReceiveFile(path, fromDevice, file_type);
    }

    private WifiDirectManager() {
    }

    /**
     * Order matters. The peer listener must exist before init_receiver, because the receiver is
     * built with whatever peerListListener holds at that moment. On a second call, new managers,
     * channel and listener replace the fields, but the receiver registered by the first call keeps
     * the old ones.
     */
    public void init(Context context, OnPeersDataChangeListener onPeersDataChangeListener, OnGroupListChangeListener onGroupListChangeListener, OnReceiveDataListener onReceiveDataListener) {
        this.mContext = context;
        this.onPeersDataChangeListener = onPeersDataChangeListener;
        this.onGroupListChangeListener = onGroupListChangeListener;
        this.onReceiveDataListener = onReceiveDataListener;

        myWifiP2pDevice = new MyWifiP2pDevice();
        // Read once here; it is "" if no p2p0 interface is found or reading it fails.
        myWifiP2pDevice.mac = getWFDMacAddress();

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so the ActionListener and PeerListListener
        // callbacks run on the main thread. Passing null registers no channel-lost listener.
        channel = p2pManager.initialize(context, context.getMainLooper(), null);

        intentFilter = new IntentFilter();

        init_intentFilter();
        init_peerListener();
        init_receiver();
    }

    /**
     * Supplies no-op peer and group listeners, so the list-change notifications still have a
     * non-null target when the caller cares only about data.
     */
    public void init(Context context, OnReceiveDataListener onReceiveDataListener) {
        init(context, new OnPeersDataChangeListener()
        {
            @Override
            public void onPeersDataChange()
            {

            }
        }, new OnGroupListChangeListener()
        {
            @Override
            public void onGroupListChange()
            {

            }
        }, onReceiveDataListener);
    }

    /**
     * Returns setWifiEnabled's result only when Wi-Fi actually had to be switched on; if it is
     * already on, returns true.
     */
    public boolean open()   //打开WiFi
    {
        if (!wifiManager.isWifiEnabled())
        {
            return wifiManager.setWifiEnabled(true);
        }
        else
        {
            Log.i(TAG, "open: wifi ");
        }

        return true;
    }

    /**
     * Mirrors open: returns setWifiEnabled's result only when Wi-Fi had to be switched off.
     */
    public boolean close()   //关闭WiFi
    {
        if (wifiManager.isWifiEnabled())
        {
            return wifiManager.setWifiEnabled(false);
        }
        else
        {
            Log.i(TAG, "close: wifi ");
        }

        return true;
    }

    /**
     * A true return means only that discovery was requested. Success or failure arrives later in
     * the callback, and the peers themselves come through the broadcast receiver and the peer
     * listener.
     */
    public boolean startSearch()
    {
        if (wifiManager.isWifiEnabled())
        {
            isDiscoring = true;

            p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener()
            {

                @Override
                public void onSuccess()
                {
                    //发现阶段时成功 （这里主要是通道初始化成功，而为附近可用设备赋值还要靠广播接受者监听查看权限的改变）
                    isDiscoring = true;
                    Log.i(TAG, "startSearch onSuccess");
                }

                @Override
                public void onFailure(int i)
                {
                    //这个方法主要显示发现阶段就没成功，说明设备壮态可能出问题
                    isDiscoring = false;
                    Log.i(TAG, "startSearch onFailure " + i);
                }
            });
        }
        else
        {
            Log.d(TAG, "startSearch fail.... have you open your wifi ? please make sure your wifi is enable and do this operation");
            return false;
        }

        return true;
    }

    /**
     * With the caller's listener, isDiscoring is set to true here, and this class never updates it
     * from the request's outcome.
     */
    public boolean startSearch(WifiP2pManager.ActionListener actionListener)
    {
        Log.i(TAG, "startSearch: ");
        if (wifiManager.isWifiEnabled())    //当前系统WIFI状态是启用的话
        {
            isDiscoring = true;
            p2pManager.discoverPeers(channel, actionListener);
        }
        else
        {
            Log.d(TAG, "startSearch fail.... have you open your wifi ? please make sure your wifi is enable and do this operation");
            return false;
        }

        return true;
    }

    /**
     * The flag is cleared on both success and failure, so after this callback runs, isDiscoring is
     * always false.
     */
    public void stopSearch()
    {
        Log.i(TAG, "stopSearch: ");
        p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                isDiscoring = false;

                Log.i(TAG, "stopSearch onSuccess: ");
            }

            @Override
            public void onFailure(int i)
            {
                isDiscoring = false;

                Log.i(TAG, "stopSearch onFailure: ");
            }
        });
    }

    /**
     * Uses push-button WPS with the peer's device address. onSuccess only means the request was
     * accepted; whether a connection forms is reported through the broadcast receiver.
     */
    public void connect(WifiP2pDevice d)
    {
        Log.i(TAG, "connect: ");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = d.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        p2pManager.connect(channel, config, new WifiP2pManager.ActionListener()
        {

            @Override
            public void onSuccess()
            {
                //判断是否已连接具体通过广播接收者接收
                Log.i(TAG, "connect onSuccess: ");
            }

            @Override
            public void onFailure(int reason)
            {
                Log.i(TAG, "connect onFailure: " + reason);
            }
        });
    }

    public void disConnect()
    {
        Log.i(TAG, "disConnect: ");
        // With a null listener, the outcome of removing the group is not reported back.
        p2pManager.removeGroup(channel, null);
    }

    public boolean isP2pCanUse()
    {
        return isP2pCanUse;
    }

    public boolean isWifiCanUse()
    {
        return wifiManager.isWifiEnabled();
    }

    /**
     * The boolean result of open or close is discarded.
     */
    public void setWifiCanUse(boolean isWifiCanUse)
    {
        if (isWifiCanUse)
        {
            open();
        }
        else
        {
            close();
        }
    }

    public ArrayList<WifiP2pDevice> getPeers()
    {
        return peers;
    }

    public void setPeers(ArrayList<WifiP2pDevice> peers)
    {
        this.peers = peers;
    }

    public ArrayList<MyWifiP2pDevice> getGroup()
    {
        return group;
    }

    /**
     * Copies each element field by field, so later edits to the caller's objects do not reach
     * group. A null argument empties the list. The group listener is called in every case, even
     * when nothing changed.
     */
    public void setGroup(ArrayList<MyWifiP2pDevice> group_list)
    {
        if(group_list == null){
            this.group.clear();
        }else{
            this.group.clear();

            int l = group_list.size();

            for(int i = 0; i < l; i++){
                MyWifiP2pDevice temp = new MyWifiP2pDevice();
                temp.name = group_list.get(i).name;
                temp.ip = group_list.get(i).ip;
                temp.mac = group_list.get(i).mac;

                this.group.add(temp);
            }
        }

        Log.i(TAG, "setGroup: group member is change ");
        onGroupListChangeListener.onGroupListChange();
    }

    /**
     * Matches by IP, ignoring case; the first match wins. It returns a new copy, never null: when
     * nothing matches, the result has name, mac and ip all "".
     */
    public MyWifiP2pDevice getDeviceByIP(String ip){
        MyWifiP2pDevice temp_device = new MyWifiP2pDevice();

        int l = group.size();
        for(int i = 0; i < l; i++){
            MyWifiP2pDevice temp = group.get(i);

            if(temp.ip.equalsIgnoreCase(ip)){
                temp_device.mac = temp.mac;
                temp_device.name = temp.name;
                temp_device.ip = temp.ip;
                break;
            }
        }

        return temp_device;
    }

    /**
     * Looks for the interface named p2p0, ignoring case, and formats each hardware-address byte as
     * two uppercase hex digits followed by ":". For example, bytes 0x02 and 0xAB give "02:AB:",
     * then the trailing colon is removed to give "02:AB". Formatting a negative byte with %02X
     * prints its unsigned value. Any exception is swallowed and "" is returned.
     */
    public String getWFDMacAddress(){
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ntwInterface : interfaces) {

                if (ntwInterface.getName().equalsIgnoreCase("p2p0")) {
                    byte[] byteMac = ntwInterface.getHardwareAddress();
                    if (byteMac==null){
                        return "";
                    }
                    StringBuilder strBuilder = new StringBuilder();
                    for (int i=0; i<byteMac.length; i++) {
                        strBuilder.append(String.format("%02X:", byteMac[i]));
                    }

                    // Guards against a zero-length address, where removing a trailing colon would
                    // index -1.
                    if (strBuilder.length()>0){
                        strBuilder.deleteCharAt(strBuilder.length()-1);
                    }

                    return strBuilder.toString();
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Synchronized on the instance and matches members by MAC, ignoring case. It returns 0 when
     * MAC, IP and name all match, and 1 after any change. IP is compared before name, so if both
     * differ only the IP is updated in this call; a later call with the same IP then updates the
     * name. An unknown MAC is appended as the argument object itself.
     */
    public synchronized int addGroups(MyWifiP2pDevice myWifiP2pDevice)
    {
        for(int i = 0; i < group.size(); i++){
            if(isTheSameMac(group.get(i).mac, myWifiP2pDevice.mac)){
                //是同一个节点

                if(myWifiP2pDevice.ip.equalsIgnoreCase(group.get(i).ip)){
                    //ip也一样
                    if(myWifiP2pDevice.name.equalsIgnoreCase(group.get(i).name)){
                        //名字也一样
                        return 0;
                    }else{
                        //名字发生改变
                        group.get(i).name = myWifiP2pDevice.name;

                        Log.i(TAG, "addGroups: 更新一个name"+myWifiP2pDevice.name);
                        onGroupListChangeListener.onGroupListChange();

                        return 1;
                    }
                }else{
                    //ip发生改变
                    group.get(i).ip = myWifiP2pDevice.ip;

                    Log.i(TAG, "addGroups: 更新一个IP"+myWifiP2pDevice.ip);
                    onGroupListChangeListener.onGroupListChange();

                    return 1;
                }
            }
        }

        Log.i(TAG, "addGroups: 完全新增一个节点" + myWifiP2pDevice.name);
        // Stores the caller's object, so later edits to it show up in the group list without a
        // notification.
        group.add(myWifiP2pDevice);
        onGroupListChangeListener.onGroupListChange();

        return 1;
    }

    private boolean isTheSameMac(String mac1, String mac2){
        return mac1.equalsIgnoreCase(mac2);
    }

    /**
     * Only the device's IP is passed on; any sending happens inside the SendText constructor, and
     * the object is not kept.
     */
    public void sendTextByDevice(MyWifiP2pDevice device, String content){
        new SendText(device.ip, content);
    }

    public void sendBufferByDevice(MyWifiP2pDevice device, byte[] bytes){
        new SendByteBuffer(device.ip, bytes);
    }

    public void sendFileByDevice(MyWifiP2pDevice device, String filePath, String file_type){
        new SendFile(device.ip, filePath, file_type);
    }

    public String getFileSaveDir() {
        return file_save_dir;
    }

    public void setFileSaveDir(String file_save_dir) {
        this.file_save_dir = file_save_dir;
    }

    /**
     * The receiver registered in init_receiver receives only these five P2P actions.
     */
    private void init_intentFilter() {
        //设置wifidirect状态改变监听，监听其是否开启
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        //设置wifidirect搜索的peers改变（peers改变主要有两种情况一是peer发生改变：新增或者减少，二是peer属性发生改变：比如名字发生变化）此时接受者要重新获取peers列表
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        //设置wifidirect 连接状态改变监听，监听peer的连接状态（GO，GC，DIS）
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        //设置这台设备的WIFIDIRECT状态改变监听，主要是设备的mac
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        //设置监听这台设备搜索状态的监听（是否正在搜索）
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
    }

    /**
     * Registers once per instance, on the Context given to init; the null check stops a second
     * init from registering a second receiver here.
     */
    private void init_receiver() {
        if (receiver == null) {
            receiver = new WifiDirectReceiver(p2pManager, channel, peerListListener);

            mContext.registerReceiver(receiver, intentFilter);
        }
    }

    private void init_peerListener() {
        // Copies the platform's device collection into the existing list, then notifies the
        // listener before logging, so the callback already sees the new contents.
        peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                Log.i(TAG, "onPeersAvailable:");
                WifiDirectManager.this.peers.clear();
                WifiDirectManager.this.peers.addAll(peers.getDeviceList());
                onPeersDataChangeListener.onPeersDataChange();

                int l = WifiDirectManager.this.peers.size();
                Log.i(TAG, "onPeersAvailable: size " + l);

                for (int i = 0; i < l; i++) {
                    Log.i(TAG, i + " onPeersAvailable: for " + WifiDirectManager.this.peers.get(i).deviceName);
                    Log.i(TAG, i + " onPeersAvailable: mac " + WifiDirectManager.this.peers.get(i).deviceAddress);
                    Log.i(TAG, "");
                }
            }
        };
    }
}
