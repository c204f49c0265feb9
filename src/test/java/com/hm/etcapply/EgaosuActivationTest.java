/*
 * Drives ble_connect with platform_type "1" against one advertised OBU. It checks the reported
 * states and last message for a first activation, a second one, a disconnect, and three failing
 * calls. Each test starts from a fresh Host that is ready, has scanning started, and has seen the
 * OBU advertise.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
import static org.junit.Assert.assertEquals;

import com.egaosu.h5activeaar.utils.EgaosuUtils;
import com.xinlian.cardsdk.OnReadCardInfoListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** platform_type "1": ble_connect through the vendor OBU SDK, and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class EgaosuActivationTest {
    private static final String OBU = "11:22:33:44:55:66";

    private Host host;

    @Before
    public void scanOneObu() throws Exception {
        host = new Host(null);
        host.ready();
        host.call(BLUE, "init_ble", null);
        host.advertise(host.nearby("ETC-A1", OBU));
    }

    /**
     * Returns a mutable map, since tests add and remove keys; the OBU is named by its address
     * under "uuid".
     */
    private static Map<String, Object> activation(String uuid, String orderId) {
        return Host.args("platform_type", "1", "uuid", uuid, "baseUrl", "http://127.0.0.1:9/", "plateNo", "藏A12345",
                "orderId", orderId, "plateColor", "0", "mobile", "13800000000");
    }

    @Test
    public void firstActivation() {
        host.call(BLUE, "ble_connect", activation(OBU, "ORDER-1"));

        assertEquals(List.of("11", "12", "13", "6"), host.states());
        assertEquals("激活成功", host.lastMessage());
    }

    @Test
    public void secondActivation() {
        Map<String, Object> arguments = activation(OBU, "ORDER-2");
        // sactive "1" together with a request_id selects the second activation, which reports no
        // 13.
        arguments.put("sactive", "1");
        arguments.put("request_id", "REQ-2");

        host.call(BLUE, "ble_connect", arguments);

        assertEquals(List.of("11", "12", "6"), host.states());
    }

    @Test
    public void disconnectEndsTheLinkToTheConnectedObu() {
        host.call(BLUE, "ble_connect", activation(OBU, "ORDER-3"));

        host.call(BLUE, "disconnect", null);

        // A one-element array lets the listener hand out its message. Reading it right after the
        // call works only because onFail runs before deviceAuthAndReadCard returns.
        String[] failure = {null};
        EgaosuUtils.getInstance().deviceAuthAndReadCard(new OnReadCardInfoListener() {
            @Override
            public void a(String cardNo) {
            }

            @Override
            public void onFail(String msg) {
                failure[0] = msg;
            }
        });
        assertEquals("设备未连接", failure[0]);
    }

    @Test
    public void failuresReportTheirStateAndMessage() {
        // host.states() keeps every state from earlier calls in the test, so each list extends the
        // last. A missing mobile fails at once with 10, before any connection.
        Map<String, Object> noMobile = activation(OBU, "ORDER-4");
        noMobile.remove("mobile");
        host.call(BLUE, "ble_connect", noMobile);
        assertEquals(List.of("10"), host.states());
        assertEquals("参数错误", host.lastMessage());

        host.call(BLUE, "ble_connect", activation(OBU, ""));
        // An empty orderId is caught only after 11 and 12, ending in 7.
        assertEquals(List.of("10", "11", "12", "7"), host.states());
        assertEquals("订单号为空", host.lastMessage());

        host.call(BLUE, "ble_connect", activation("99:99:99:99:99:99", "ORDER-4"));
        // An address that was never advertised stops after 11 with 1.
        assertEquals(List.of("10", "11", "12", "7", "11", "1"), host.states());
        assertEquals("未找到设备", host.lastMessage());
    }
}
