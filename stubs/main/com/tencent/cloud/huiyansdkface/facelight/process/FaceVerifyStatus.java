// Stand-in for the face verification SDK, which is not here.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    /** How liveness is checked. */
    public enum Mode {
        GRADE
    }
}
