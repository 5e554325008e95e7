/*
 * Callback invoked after the group member list has been changed.
 */
package com.ixvivia.test_wifidirectmodule.wifidriect_kernel;

public interface OnGroupListChangeListener {
    void onGroupListChange();
}
