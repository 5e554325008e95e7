/*
 * Callback invoked after the list of discovered peers has been refreshed.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

public interface OnPeersDataChangeListener
{
    void onPeersDataChange();
}
