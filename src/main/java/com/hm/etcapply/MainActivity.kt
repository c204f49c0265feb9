/*
 * Hosts the Flutter UI and connects one Dart call to a native face-verification SDK. When the
 * engine is configured, fixed verification options are stored in fields and a method channel is
 * registered. A "tencent_face_verify" call passes its arguments to openCloudFaceService, which
 * packs them with those options into a Bundle, initialises the SDK and, once login succeeds,
 * starts verification. Each outcome reaches Dart later as a separate
 * "tencent_face_verify_callback" call carrying a string map with "isSuccess" and "message".
 */
package com.hm.etcapply

import android.os.Bundle

import com.egaosu.h5activeaar.utils.EgaosuUtils
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

class MainActivity: FlutterActivity() {

    /**
     * Channel name that the Dart side must use for both the request and the callback.
     */
    private val CHANNEL = "com.hm.etc_method_channel"

    /**
     * Kept so the SDK's asynchronous callbacks can reach Dart; they dereference it with !!, so it
     * must be assigned before any verification starts.
     */
    private var mChannel: MethodChannel? = null

    private var language: String? = null //语言
    private var color: String? = null //主题色
    private var isShowSuccess = false //是否显示成功页面
    private var isShowFail = false //是否显示失败页面
    private var isRecordVideo = false //是否录制视频上传
    private var isPlayVoice = false //是否语音播报
    private var compareType: String? = null //比对类型

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EgaosuUtils.getInstance().initContext(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Adds the Bluetooth plugin to this engine alongside the channel registered below.
        flutterEngine.getPlugins().add(FlutterBlueToolPlugin());
        // 腾讯人脸识别
        setListeners()

        // This local shadows the field; the next line copies it into the field for the callbacks.
        val mChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

        this@MainActivity.mChannel = mChannel

        mChannel.setMethodCallHandler { call, result ->
            if (call.method == "tencent_face_verify") {
                // Each argument is read by key and may be null if Dart omits it. The result object
                // is not answered here, because the outcome is delivered through invokeMethod.
                openCloudFaceService(call.argument("userId"), call.argument("nonce"), call.argument("sign"), call.argument("appId"), call.argument("orderNo"), call.argument("apiVersion"), call.argument("licence"), call.argument("faceId"))
            } else {
                // Any other method name is reported back to Dart as not implemented.
                result.notImplemented()
            }
        }

    }

    /**
     * Only assigns fixed option values; nothing here registers a listener.
     */
    private fun setListeners() {

        // 1.语言：中文
        language = "WBFaceVerifyLanguage_zh_cn"

        // 2.色彩模式：白色
        color =  "white"

        // 3.活体检测成功页面是否显示
        isShowSuccess = false

        // 4.活体检测失败的页面是否显示
        isShowFail = false

        // 5.是否录制视频上传
        isRecordVideo = false

        // 6.语音播报开关
        isPlayVoice = false

        // 7.验证类型：比对传入的身份证
        compareType = "idCard"
    }

    // tencent_face_verify
    fun  openCloudFaceService(userId: String?, nonce: String?, sign: String?, appId: String?, orderNo: String?, apiVersion: String?, licence: String?, faceId: String?) {

        // 1.创建SDK参数的Bundle
        val bundle = Bundle()
        // The SDK reads its request parameters from the serialized InputData stored under
        // "inputData", with verification mode GRADE.
        bundle.putSerializable("inputData", WbCloudFaceVerifySdk.InputData(faceId, orderNo, appId, apiVersion, nonce, userId, sign, FaceVerifyStatus.Mode.GRADE, licence))

        bundle.putString("WBFaceVerifyLanguage", language)

        bundle.putBoolean("showSuccessPage", isShowSuccess)
        bundle.putBoolean("showFailPage", isShowFail)
        bundle.putString("colorMode", color);

        bundle.putBoolean("videoUpload", isRecordVideo)
        bundle.putBoolean("playVoice", isPlayVoice)
        val customerTipsInLive = "请保持正脸在取景框内，根据提示完成识别"
        bundle.putString("customerTipsInLive", customerTipsInLive)
        val customerTipsInUpload = "识别完成上传中,请稍后"
        bundle.putString("customerTipsInUpload", customerTipsInUpload)

        bundle.putString("customerLongTip", "")
        bundle.putString("compareType", compareType)

        // 2.开启SDK运行日志
        bundle.putBoolean("isEnableLog", true)

        // 3.初始化SDK
        WbCloudFaceVerifySdk.getInstance().initSdk(this@MainActivity, bundle, object : WbCloudFaceVerifyLoginListener {
            // Verification is started only after initSdk reports a successful login.
            override fun onLoginSuccess() {
                // 4.拉起SDK
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(this@MainActivity) { faceVerifyResult ->
                    if (faceVerifyResult != null) {
                        // Success sends "isSuccess" "1" with the order number, sign, live rate,
                        // similarity and user image string from the SDK result.
                        if (faceVerifyResult.isSuccess) {
                            val map = HashMap<String, String>()
                            map.put("isSuccess", "1")
                            map.put("message", "刷脸成功")
                            map.put("orderNo", faceVerifyResult.orderNo)
                            map.put("sign", faceVerifyResult.sign)
                            map.put("liveRate", faceVerifyResult.liveRate)
                            map.put("similarity", faceVerifyResult.similarity)
                            map.put("userImageString", faceVerifyResult.userImageString)
                            mChannel!!.invokeMethod("tencent_face_verify_callback", map)
                        } else {
                            // Failure sends "isSuccess" "0" and a message that includes the
                            // error's domain, code, desc and reason when an error object is
                            // present.
                            val error = faceVerifyResult.error
                            val map = HashMap<String, String>()
                            map.put("isSuccess", "0")
                            if (error != null) {
                                map.put("message", "刷脸失败！domain=" + error.domain + " ;code= " + error.code + " ;desc=" + error.desc + ";reason=" + error.reason)
                            } else {
                                map.put("message", "dk返回error为空")
                            }
                            mChannel!!.invokeMethod("tencent_face_verify_callback", map)
                        }
                    } else {
                        // A null result is also reported as "isSuccess" "0", so Dart receives a
                        // callback in each branch.
                        val map = HashMap<String, String>()
                        map.put("isSuccess", "0")
                        map.put("message", "sdk返回结果为空")
                        mChannel!!.invokeMethod("tencent_face_verify_callback", map)
                    }
                    // Runs after all three result branches to release the SDK.
                    WbCloudFaceVerifySdk.getInstance().release()
                }
            }

            // A login failure never starts verification and reports "isSuccess" "0" with the error
            // details.
            override fun onLoginFailed(error: WbFaceError) {
                val map = HashMap<String, String>()
                map.put("isSuccess", "0")
                map.put("message", "登录失败！domain=" + error.domain + " ;code= " + error.code + " ;desc=" + error.desc + ";reason=" + error.reason)
                mChannel!!.invokeMethod("tencent_face_verify_callback", map)
            }
        })

    }
}
