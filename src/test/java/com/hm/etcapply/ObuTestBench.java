package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;

import com.hm.etcapply.Api.ApiUtil;

import standin.IssuingServer;
import standin.ObuDevice;

/** The app, the issuing server and one scanned OBU, for the platform_type "2" tests. */
class ObuTestBench {
    static final String ADDRESS = "00:11:22:33:44:55";

    final IssuingServer server = new IssuingServer();
    final Host host;
    final ObuDevice obu;

    ObuTestBench() throws Exception {
        // Set before Host is built, since ApiUtil reads the property only when its single instance
        // is first made.
        System.setProperty(ApiUtil.BASE_URL_SETTING, server.baseUrl());
        host = new Host(null);
        host.ready();
        obu = new ObuDevice(host.adapter, "XZ-OBU-01", ADDRESS, "0123456789ABCDEF", "0000000000001234");
        // init_ble runs before advertise so that the scan sees the OBU.
        host.call(BLUE, "init_ble", null);
        host.advertise(obu.device);
    }
}
