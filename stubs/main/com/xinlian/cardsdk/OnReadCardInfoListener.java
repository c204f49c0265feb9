// Stand-in for a listener of the vendor OBU SDK (platform_type "1"), which is not here.
package com.xinlian.cardsdk;

public interface OnReadCardInfoListener {
    /** The device was authenticated; the card number was read. */
    void a(String cardNo);

    void onFail(String msg);
}
