// Stand-in for the face verification SDK, a verification service that needs a camera and is not
// here. The login checks that every value of InputData is given; the verification then succeeds for
// the logged-in order, with no camera and so no user image.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final String ERROR_DOMAIN = "WBFaceErrorDomainParams";

    private static WbCloudFaceVerifySdk instance;

    private InputData loggedIn;

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (instance == null) {
            instance = new WbCloudFaceVerifySdk();
        }
        return instance;
    }

    public static class InputData implements Serializable {
        public final String faceId;
        public final String agreementNo;
        public final String openApiAppId;
        public final String openApiAppVersion;
        public final String openApiNonce;
        public final String openApiUserId;
        public final String openApiSign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }

    /**
     * This stub only checks that the eight values are non-empty, while the real SDK logs in with
     * its server.
     */
    public void initSdk(Context context, Bundle bundle, WbCloudFaceVerifyLoginListener listener) {
        InputData input = (InputData) bundle.getSerializable("inputData");
        String[] names = {"faceId", "orderNo", "appId", "apiVersion", "nonce", "userId", "sign", "licence"};
        String[] values = {input.faceId, input.agreementNo, input.openApiAppId, input.openApiAppVersion,
                input.openApiNonce, input.openApiUserId, input.openApiSign, input.keyLicence};
        for (int i = 0; i < names.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                listener.onLoginFailed(new WbFaceError(ERROR_DOMAIN, "11000", "传入参数有误", names[i] + "为空"));
                return;
            }
        }
        loggedIn = input;
        listener.onLoginSuccess();
    }

    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        InputData input = loggedIn;
        if (input == null) {
            listener.onFinish(new WbFaceVerifyResult(false, null, null, null, null, null,
                    new WbFaceError(ERROR_DOMAIN, "11001", "未登录", "initSdk has not succeeded")));
            return;
        }
        // This reports success at once with fixed scores of 100 and no user image, while the real
        // SDK opens its camera screen and scores the capture.
        listener.onFinish(new WbFaceVerifyResult(true, input.agreementNo, input.openApiSign, "100", "100", "", null));
    }

    public void release() {
        loggedIn = null;
    }
}
