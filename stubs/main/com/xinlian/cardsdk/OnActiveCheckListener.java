// Stand-in for a listener of the vendor OBU SDK (platform_type "1"), which is not here.
package com.xinlian.cardsdk;

public interface OnActiveCheckListener {
    /** code 0: the order was uploaded; any other code: msg tells why not. */
    void a(int code, String msg);
}
