/*
 * Runs one whole app session under Robolectric and prints it. main runs the nested Session test
 * through JUnit, which sets an issuing server's base URL, launches the app through Host, then
 * calls the Bluetooth and ETC channels as Dart would: state checks, a scan, a platform_type 1
 * connect, two OBU activations and face verification.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
import static com.hm.etcapply.Host.ETC;
import static com.hm.etcapply.Host.args;

import com.hm.etcapply.Api.ApiUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IssuingServer;
import standin.ObuDevice;

/**
 * The app's start: launches it under Robolectric, its Android host, from its manifest, and plays the
 * Dart side of a session, printing every call and every answer that the app sends back. Run with
 * {@code mvn -q test-compile exec:exec}.
 */
public class Start {

    /**
     * JUnitCore is used because RobolectricTestRunner must set up the Android runtime that Host
     * reads from RuntimeEnvironment.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            IssuingServer server = new IssuingServer();
            // This is set before Host is built, since building Host launches the app.
            System.setProperty(ApiUtil.BASE_URL_SETTING, server.baseUrl());
            Host host = new Host(System.out);
            System.out.println("launched " + host.app.getClass().getSimpleName() + " with " + host.activity.getClass().getSimpleName());

            host.call(BLUE, "get_ble_state", null);
            host.ready();
            // This is asked again after ready grants location and storage permissions and turns
            // Bluetooth on, so the two printed answers differ.
            host.call(BLUE, "get_ble_state", null);
            host.call(BLUE, "getConnectedDevices", null);

            ObuDevice obu = new ObuDevice(host.adapter, "XZ-OBU-01", "00:11:22:33:44:55", "0123456789ABCDEF", "0000000000001234");
            host.call(BLUE, "init_ble", null);
            // ETC-A1 starts with ETC, which the vendor BluetoothUtil counts as an after-market
            // OBU; Headphones matches neither prefix.
            host.advertise(host.nearby("ETC-A1", "11:22:33:44:55:66"));
            host.advertise(host.nearby("Headphones", "22:33:44:55:66:77"));
            host.advertise(obu.device);
            host.call(BLUE, "cancelDiscovery", null);
            host.call(BLUE, "getConnectedDevices", null);

            host.call(BLUE, "ble_connect", args("platform_type", "1", "uuid", "11:22:33:44:55:66",
                    "baseUrl", server.baseUrl(), "plateNo", "藏A12345", "orderId", "ORDER-1", "plateColor", "0", "mobile", "13800000000"));
            host.call(BLUE, "disconnect", null);

            // activateObu waits for state 500 or a code with last two digits of 50 or more, e.g.
            // 550 % 100 = 50; the second call sends isSecond 1.
            host.activateObu(Host.obuActivation("00:11:22:33:44:55", "0"));
            host.activateObu(Host.obuActivation("00:11:22:33:44:55", "1"));

            host.call(ETC, "tencent_face_verify", args("userId", "user-1", "nonce", "nonce-1", "sign", "sign-1",
                    "appId", "app-1", "orderNo", "FACE-ORDER-1", "apiVersion", "1.0.0", "licence", "licence-1", "faceId", "face-1"));
        }
    }
}
