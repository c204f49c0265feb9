/*
 * Checks the single tencent_face_verify_callback message that follows a tencent_face_verify call
 * on ETC, both for a full argument set and for one without faceId.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.ETC;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {

    /**
     * Mutable, since one test removes a key.
     */
    private static Map<String, Object> verification() {
        return Host.args("userId", "user-1", "nonce", "nonce-1", "sign", "sign-1", "appId", "app-1",
                "orderNo", "FACE-1", "apiVersion", "1.0.0", "licence", "licence-1", "faceId", "face-1");
    }

    @Test
    public void verificationAnswersWithTheOrderAndSign() throws Exception {
        Host host = new Host(null);

        host.call(ETC, "tencent_face_verify", verification());

        // Success echoes orderNo and sign from the arguments, and adds a fixed liveRate and
        // similarity of 100 and an empty userImageString.
        assertEquals(List.of(Map.of("isSuccess", "1", "message", "刷脸成功", "orderNo", "FACE-1", "sign", "sign-1",
                "liveRate", "100", "similarity", "100", "userImageString", "")), host.received("tencent_face_verify_callback"));
    }

    @Test
    public void missingFaceIdFailsTheLogin() throws Exception {
        Host host = new Host(null);
        Map<String, Object> arguments = verification();
        arguments.remove("faceId");

        host.call(ETC, "tencent_face_verify", arguments);

        // The failure carries only isSuccess and a message holding the error's domain, code,
        // description and reason.
        assertEquals(List.of(Map.of("isSuccess", "0", "message",
                        "登录失败！domain=WBFaceErrorDomainParams ;code= 11000 ;desc=传入参数有误;reason=faceId为空")),
                host.received("tencent_face_verify_callback"));
    }
}
