/*
 * Android service that, when started, registers its own WifiDirectReceiver for the same five P2P
 * actions, using the manager and channel held by the WifiDirectManager singleton, and unregisters
 * it in onDestroy. Its peer listener writes into the singleton's peer list and notifies the
 * singleton's peer listener, so WifiDirectManager.init must have run before the service starts.
 * Binding is not supported.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.util.Log;

public class WifiDirectNetService extends Service
{
    private String TAG = "coyc";

    private IntentFilter intentFilter;    //设置广播监听接收到的类型
    private WifiP2pManager.PeerListListener peerListListener;
    private WifiDirectReceiver receiver;    //广播接收者

    @Override
    public IBinder onBind(Intent intent) {
        // Any bindService call gets this exception; the service is meant only to be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Runs on every start. The filter and listener are rebuilt each time, but the receiver is
        // registered only once per service instance and keeps the first ones.
        init();

        // Returns the base Service class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void init(){
        intentFilter = new IntentFilter();

        init_intentFilter();
        init_peerListener();
        init_receiver();
    }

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

    private void init_peerListener()
    {
        peerListListener = new WifiP2pManager.PeerListListener()
        {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers)
            {
                Log.i(TAG, "onPeersAvailable:");
                // Clears the singleton's list in place, so references already obtained from
                // getPeers see the new contents.
                WifiDirectManager.getInstance().getPeers().clear();
                WifiDirectManager.getInstance().getPeers().addAll(peers.getDeviceList());
                // Needs the singleton's peer listener to be non-null, which both init overloads
                // ensure.
                WifiDirectManager.getInstance().getOnPeersDataChangeListener().onPeersDataChange();

                int l = WifiDirectManager.getInstance().getPeers().size();
                Log.i(TAG, "onPeersAvailable: size " + l);

                for (int i = 0; i < l; i++) {
                    Log.i(TAG, i + " onPeersAvailable: for " + WifiDirectManager.getInstance().getPeers().get(i).deviceName);
                    Log.i(TAG, i + " onPeersAvailable: mac " + WifiDirectManager.getInstance().getPeers().get(i).deviceAddress);
                    Log.i(TAG, "");
                }
            }
        };
    }

    private void init_receiver()
    {
        if (receiver == null)
        {
            // Manager and channel are read from the singleton, so they are null if
            // WifiDirectManager.init has not run yet.
            receiver = new WifiDirectReceiver(WifiDirectManager.getInstance().getP2pManager(), WifiDirectManager.getInstance().getChannel(), peerListListener);

            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy can come without a receiver having been registered, so only an existing
        // receiver is unregistered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
