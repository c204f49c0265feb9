// Stand-in for a listener of the vendor OBU SDK (platform_type "1"), which is not here.
package com.xinlian.cardsdk;

public interface OnConnectDeviceListener {
    /** Connected; the OBU's serial number was read. */
    void onReadSnSuccess(String serialNumber);

    void onFail(String msg);
}
