// Stand-in for a listener of the vendor OBU SDK (platform_type "1"), which is not here.
package com.xinlian.cardsdk;

public interface OnActiveSuccessListener {
    /** The OBU was activated. */
    void a();

    void onFail(String msg);
}
