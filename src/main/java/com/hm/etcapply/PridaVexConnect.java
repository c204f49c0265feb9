/*
 * Drives a Bluetooth OBU and its card through a first or second activation. The work mixes
 * commands posted through OBUManager with blocking Retrofit calls to a server. connectBle starts
 * one worker thread that connects and then runs activate or secondActivate. Each path runs its
 * steps in a fixed order and posts a state code to the Flutter channel through BleToolConfig
 * before most steps. On the first failing step it posts that step's failure code and stops, and it
 * posts 500 when every step passes. Read steps store what they parse in instance fields that later
 * steps send to the server, and because the class is a singleton these fields carry over from one
 * run to the next.
 */
package com.hm.etcapply;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.hm.etcapply.Api.ApiService;
import com.hm.etcapply.Api.ApiUtil;
import com.hm.etcapply.Api.RequestBodyUtils;
import com.pridavex.obusdk.OBUManager;
import com.pridavex.obusdk.ServiceStatus;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * @description：明创ETC联网时需要调用的方法类
 */

public class PridaVexConnect {

    /**
     * Sent as supplier by bindCardObu and both OBU file writes; no method here reassigns it.
     */
    private String supplier = "西藏";
    /**
     * Sent as obuId by bindCardObu and both OBU file writes; no method here reassigns it, so the
     * server always receives this value.
     */
    private String obuId = "FFFFFFFF";
    /**
     * Filled only by getObuInfo("1"), which only the first activation calls; bindCardObu and both
     * OBU file writes send it.
     */
    private String contractType = "";
    /**
     * contractVersion and serialNumber are filled by getObuInfo of either type; serialNumber also
     * goes to writeObuConfirmation, carDecrypt, reActiveObu and reActiveConfirm.
     */
    private String contractVersion = "";
    private String serialNumber = "";
    /**
     * startTime and expireTime are filled only by getObuInfo("2") and sent only by reActiveObu.
     */
    private String startTime = "";
    private String expireTime = "";
    /**
     * Like obuId, no method here reassigns it; bindCardObu and both card writes send it as
     * phyCardNum.
     */
    private String phyCardNum = "FFFFFFFF";
    /**
     * cardVersion and faceCardNum come from getCardInfo("1"); the card writes send cardVersion
     * under the key version.
     */
    private String cardVersion = "";
    private String faceCardNum = "";
    /**
     * Ciphertext stored by getObuVehicleContent and sent only by carDecrypt.
     */
    private String content = "";
    /**
     * Plate and colour read from the card by getCardInfo("2") for queryCardState and carDecrypt;
     * bindCardObu sends the plate and colour from params instead, not these fields.
     */
    private String vehiclePlate = "";
    private String vehiclePlateColor = "";
    /**
     * Not taken from params: queryCardState stores the server's obuOrderNo here, and carDecrypt,
     * reActiveObu and reActiveConfirm send it. The first activation sends obuOrderNo or
     * cardOrderNo from params instead.
     */
    private String orderNo = "";


    /**
     * Assigned only by the constructor, which getInstance runs once, so it keeps the manager
     * obtained with the first context.
     */
    private static OBUManager mObuManager;

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static PridaVexConnect pridaVexConnect;
    /**
     * Replaced on every getInstance call; the worker thread reads it each time it posts a state,
     * so a later getInstance call also redirects the states of a run still in progress.
     */
    private MethodChannel channel;

    private static final String TAG = "PridaVexConnect";

    /**
     * Private, so instances come only from getInstance.
     */
    private PridaVexConnect(Context context, MethodChannel channel) {
        this.channel = channel;
        mObuManager = OBUManager.getInstance(context);
    }


    /**
     * Only the first call's context is used. Each call hands on its channel, so states go to the
     * screen that asked, also after the app's screen was made anew.
     */
    public static PridaVexConnect getInstance(Context context, MethodChannel channel) {
        if (pridaVexConnect == null) {
            pridaVexConnect = new PridaVexConnect(context, channel);
        }
        pridaVexConnect.channel = channel;
        return pridaVexConnect;
    }

    public void disconnectBle() {
        // disconnectDevice runs on its own thread, so the caller does not wait for it. The thread
        // is not kept, and nothing here orders it against a run that connectBle started.
        Thread thread = new Thread(() -> {
            mObuManager.disconnectDevice();
        });
        thread.start();
    }

    /**
     * Returns at once; every Bluetooth and network step runs on the new thread. params must hold
     * is_second as a String: "1" chooses the second activation and any other value the first.
     */
    public void connectBle(BluetoothDevice device, Map params) {
        new Thread(() -> {
            // 200 is posted before the connect and 250 if it fails, after which the run stops
            // before any read.
            BleToolConfig.configConnectState(channel, 200);
            if (!connectDevice(device)) {
                BleToolConfig.configConnectState(channel, 250);
                return;
            }

            // The cast needs a String value under is_second; the same params map is then passed to
            // every later step of the chosen path.
            if (!((String) params.get("is_second")).equals("1")) {
                //一次激活
                activate(params);
            } else {
                //二次激活
                secondActivate(params);
            }
        }).start();
    }

    /**
     * @description 初次激活
     */
    private void activate(Map params) {

        //获取OBU信息
        BleToolConfig.configConnectState(channel, 300);
        // Must run first, because the contractType, contractVersion and serialNumber it stores
        // feed bindCardObu and both OBU writes. 300 is posted before it and 350 on failure.
        if (!getObuInfo("1")) {
            BleToolConfig.configConnectState(channel, 350);
            return;
        }

        //获取卡片信息
        BleToolConfig.configConnectState(channel, 304);
        // Stores cardVersion and faceCardNum, which bindCardObu, both card writes and the card
        // confirmation send.
        if (!getCardInfo("1")) {
            BleToolConfig.configConnectState(channel, 354);
            return;
        }

        //OBU与卡片绑定
        if (!bindCardObu(params)) {
            // The bind step has no start code of its own; on failure it posts 550 with a message
            // instead of a step code.
            BleToolConfig.configConnectState(channel, 550, "OBU卡片绑定失败");
            return;
        }

        //写OBU车辆信息文件
        BleToolConfig.configConnectState(channel, 400);
        // The vehicle file is written before the system file, and each write reads a fresh random
        // from the OBU just before its server call.
        if (!writeObuVehicleFile(params)) {
            BleToolConfig.configConnectState(channel, 450);
            return;
        }

        //写OBU系统信息文件
        BleToolConfig.configConnectState(channel, 401);
        // 401 is posted before the system file write and 451 if it fails.
        if (!writeObuSystemFile(params)) {
            BleToolConfig.configConnectState(channel, 451);
            return;
        }
        //OBU确认
        if (!writeObuConfirmation(params)) {
            // The OBU confirmation runs only after both OBU files were written, and the card
            // writes run only after it succeeds.
            BleToolConfig.configConnectState(channel, 550, "写OBU确认失败");
            return;
        }

        //写0015文件
        BleToolConfig.configConnectState(channel, 403);
        // The card writes repeat the random, server and post pattern of the OBU writes, but on
        // channel 0 and with cardOrderNo.
        if (!writeCard0015File(params)) {
            BleToolConfig.configConnectState(channel, 453);
            return;
        }
        //写0016文件
        BleToolConfig.configConnectState(channel, 404);
        // 404 is posted before the 0016 write and 454 if it fails.
        if (!writeCard0016File(params)) {
            BleToolConfig.configConnectState(channel, 454);
            return;
        }

        //卡片确认
        if (!writeCardConfirmation(params)) {
            // A failed card confirmation posts 550 with its own message, so the caller can tell it
            // from the other two 550 cases.
            BleToolConfig.configConnectState(channel, 550, "写卡片确认失败");
            return;
        }
        // Reached only when every step returned true; no step is retried, and a failed step leaves
        // earlier writes in place.
        BleToolConfig.configConnectState(channel, 500);
    }

    /**
     * @description 连接设备
     */
    private boolean connectDevice(BluetoothDevice device) {
        // Service code 0 is the only success; any other code gives false, whatever the message.
        ServiceStatus connectStatus = mObuManager.connectDevice(device);
        if (connectStatus.getServiceCode() == 0) {
            Log.d(TAG, "连接成功");
            return true;
        } else {
            Log.d(TAG, "连接失败");
            return false;
        }
    }


    /**
     * @return OBU信息
     * @description 获取OBU信息
     */
    private String readObuInfo() {
        String info = "";
        // The reply to this first command is not checked; only the reply to the read that follows
        // decides the result.
        mObuManager.postCommand(1, "00A40000023F00");
        ServiceStatus serviceStatus = mObuManager.postCommand(1, "00B081001B");
        Log.d(TAG, "readObuInfo: " + serviceStatus.toString());
        // Success needs code 0 and reply text ending in 9000; those four characters are cut off,
        // so "ABCD9000" yields "ABCD". Any failure yields an empty string, which getObuInfo treats
        // as a failed step.
        if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
            Log.d(TAG, "OBU信息：" + serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4));
            info = serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4);
        } else {
            Log.d(TAG, serviceStatus.getMessage());
        }
        return info;
    }

    /**
     * @return 卡片信息
     * @description 获取卡片信息
     */
    private String readCardInfo() {
        String info = "";
        // Two commands go to channel 0 before the read, and neither reply is checked.
        mObuManager.postCommand(0, "00A40000023F00");
        mObuManager.postCommand(0, "00A40000021001");
        ServiceStatus serviceStatus = mObuManager.postCommand(0, "00B095002B");
        Log.d(TAG, "readCardInfo: " + serviceStatus.toString());
        // Same check and trimming as readObuInfo: the trailing 9000 is removed, and a failure
        // returns an empty string.
        if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
            Log.d(TAG, "卡片信息: " + serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4));
            info = serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4);
        } else {
            Log.d(TAG, serviceStatus.getMessage());
        }
        return info;
    }

    /**
     * @description 读随机数
     */
    private String readRandomNumber(int channel) {
        String random = "";
        // The int parameter is the OBUManager channel and hides the MethodChannel field inside
        // this method. Callers pass the channel on which they then post the server's command: 1
        // for OBU writes, 0 for card writes.
        ServiceStatus serviceStatus = mObuManager.postCommand(channel, "0084000004");
        Log.d(TAG, "readRandomNumber: " + serviceStatus.toString());
        // The random is returned without its trailing 9000, or empty on any failure, and each
        // caller turns an empty random into a false step before any server call.
        if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
            Log.d(TAG, channel + "随机数: " + serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4));
            random = serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4);
        } else {
            Log.d(TAG, serviceStatus.getMessage());
        }
        return random;
    }

    /**
     * @description 获取OBU车辆信息密文
     */
    private String readObuVehicleContent() {
        String obuVehicleContent = "";
        // Two commands go to channel 1 before the read, and their replies are not checked.
        mObuManager.postCommand(1, "00A40000023F00");
        mObuManager.postCommand(1, "00A4000002DF01");
        ServiceStatus serviceStatus = mObuManager.postCommand(1, "00B400000A11223344556677884800");
        Log.d(TAG, "readContent: " + serviceStatus.toString());
        // Same check and trimming as the other reads; the remaining text is the ciphertext that
        // getObuVehicleContent stores.
        if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
            Log.d(TAG, "车辆信息密文：" + serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4));
            obuVehicleContent = serviceStatus.getServiceInfo().substring(0, serviceStatus.getServiceInfo().length() - 4);
        } else {
            Log.d(TAG, serviceStatus.getMessage());
        }
        return obuVehicleContent;
    }

    /**
     * @return 是否成功读取OBU信息
     * @description 获取OBU信息
     */
    private boolean getObuInfo(String type) {
        // Type "1" takes characters 16 to 18, 18 to 20 and 20 to 36 of the read text; any other
        // type takes 18 to 20, 20 to 36, 36 to 44 and 44 to 52. The text must reach 36 or 52
        // characters, or substring throws. With type "2", for example, characters 36 to 44 become
        // startTime, an eight-character field.
        String obuInfo = readObuInfo();
        Log.d(TAG, "OBU信息  " + obuInfo);
        if (!obuInfo.equals("")) {
            if (type.equals("1")){
                contractType = obuInfo.substring(16, 18);
                contractVersion = obuInfo.substring(18, 20);
                serialNumber = obuInfo.substring(20, 36);
            }else {
                contractVersion = obuInfo.substring(18, 20);
                serialNumber = obuInfo.substring(20, 36);
                startTime = obuInfo.substring(36,44);
                expireTime = obuInfo.substring(44,52);
            }
        } else {
            // A failed read fails the step, so fields from an earlier run are not taken for this one.
            return false;
        }
        // Only the fields the given type sets are checked; the fields of the other type keep
        // whatever an earlier run stored.
        if (type.equals("1")){
            if (contractType.equals("")||contractVersion.equals("")||serialNumber.equals("")){
                return false;
            }
        }else {
            if (contractVersion.equals("")||serialNumber.equals("")||startTime.equals("")||expireTime.equals("")){
                return false;
            }
        }
        return true;
    }

    /**
     * @return 是否成功读取卡片信息
     * @description 获取卡片信息
     */
    private boolean getCardInfo(String type) {
        // Type "1" takes characters 18 to 20 and 24 to 40; the other type needs at least 84
        // characters and reads the plate from 56 to 80 and the colour from 82 to 84.
        String cardInfo = readCardInfo();
        Log.d(TAG, "卡片信息  " + cardInfo);
        if (!cardInfo.equals("")) {
            if (type.equals("1")){
                cardVersion = cardInfo.substring(18, 20);
                faceCardNum = cardInfo.substring(24, 40);
            }else {
                try {
                    // The plate is characters 56 to 80, 12 bytes. Every "00" in that text is
                    // removed before conversion, e.g. "4142" followed by twenty zeros becomes
                    // "4142". A conversion exception is printed and empties vehiclePlate.
                    vehiclePlate = PublicUtils.stringToGbk(cardInfo.substring(56, 80).replaceAll("00", ""));
                } catch (Exception e) {
                    vehiclePlate = "";
                    e.printStackTrace();
                }
                // The two characters are kept as text, so queryCardState and carDecrypt send the
                // colour as a String, unlike the Integer colour that bindCardObu takes from
                // params.
                vehiclePlateColor = cardInfo.substring(82, 84);
            }
        } else {
            return false;
        }
        if (type.equals("1")){
            if (cardVersion.equals("")||faceCardNum.equals("")){
                return false;
            }
        }else {
            // An empty plate here means the conversion threw or the 24 characters held only zero
            // pairs, for example twenty-four zeros.
            if (vehiclePlate.equals("")||vehiclePlateColor.equals("")){
                return false;
            }
        }
        return true;
    }

    /**
     * @return 是否成功读取OBU车辆信息密文
     * @description 获取OBU车辆信息密文
     */
    private boolean getObuVehicleContent() {
        // content is overwritten only after a successful read; on failure it keeps the earlier
        // value, but the step still returns false and the run stops.
        String obuVehicleContent = readObuVehicleContent();
        Log.d(TAG, "车辆信息密文  " + obuVehicleContent);
        if (obuVehicleContent.equals("")) {
            return false;
        } else {
            content = obuVehicleContent;
        }
        return true;
    }

    /**
     * @description OBU与卡片绑定
     */
    private boolean bindCardObu(Map params) {
        // params must hold AppId, OpenId and vehiclePlate as Strings and vehiclePlateColor as an
        // Integer; a different type makes the cast throw on the worker thread.
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String vehiclePlate = (String) params.get("vehiclePlate");
        int vehiclePlateColor = (Integer) params.get("vehiclePlateColor");
        Map<String, Object> bindCardObuMap = new HashMap<>();

        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("vehiclePlate", vehiclePlate);
        bindCardObuMap.put("vehiclePlateColor", vehiclePlateColor);
        // obuId, phyCardNum and supplier are the fixed field values, and the OBU and card fields
        // read earlier fill the rest.
        bindCardObuMap.put("obuId", obuId);
        bindCardObuMap.put("contractType", contractType);
        bindCardObuMap.put("contractVersion", contractVersion);
        bindCardObuMap.put("serialNumber", serialNumber);
        bindCardObuMap.put("cardVersion", cardVersion);
        bindCardObuMap.put("faceCardNum", faceCardNum);
        bindCardObuMap.put("phyCardNum", phyCardNum);
        bindCardObuMap.put("supplier", supplier);
        Log.d(TAG, "bindCardObu 参数" + bindCardObuMap);

        // execute() blocks this worker thread until the server replies. An IOException is printed
        // and the step returns false, as does an HTTP error status, which leaves the body null.
        Call<Map> openCardCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).bindCardObu(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = openCardCall.execute();
            Log.d(TAG, "bindCardObu" + response);
            Log.d(TAG, "bindCardObu response.body()" + response.body());
            success = response.body() != null && response.body().get("Success").toString() == "true";

        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @description 写OBU车辆信息文件
     */
    private boolean writeObuVehicleFile(Map params) {
        // Two selects go to channel 1 before the random; writeObuSystemFile posts only the first.
        mObuManager.postCommand(1, "00A40000023F00");
        mObuManager.postCommand(1, "00A4000002DF01");
        String randomNumber = readRandomNumber(1);
        if(randomNumber.equals("")){
            return false;
        }
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        // bussType and obuOrderNo are read with toString, so numbers in params are accepted here,
        // but a missing key throws.
        String bussType = params.get("bussType").toString();
        String obuOrderNo = params.get("obuOrderNo").toString();
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", bussType);
        bindCardObuMap.put("obuId", obuId);
        bindCardObuMap.put("contractType", contractType);
        bindCardObuMap.put("contractVersion", contractVersion);
        bindCardObuMap.put("orderNo", obuOrderNo);
        bindCardObuMap.put("random", randomNumber);
        bindCardObuMap.put("serialNumber", serialNumber);
        bindCardObuMap.put("supplier", supplier);
        Log.d(TAG, "writeVehicleFile  " + "参数  " + bindCardObuMap);
        // The server receives the random and returns respInstructions and respMac. These are
        // joined without a separator and posted to channel 1 as one command.
        Call<Map> writeVehicleFileCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).writeVehicle(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        try {
            Response<Map> response = writeVehicleFileCall.execute();
            Log.d(TAG, "writeVehicleFile" + response);
            Log.d(TAG, "writeVehicleFile response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                String respInstructions = data.get("respInstructions").toString();
                String respMac = data.get("respMac").toString();
                ServiceStatus serviceStatus = mObuManager.postCommand(1, respInstructions + respMac);
                // The step succeeds only when that posted command returns code 0 and text ending
                // in 9000; a server success alone is not enough.
                if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
                    Log.d(TAG, "写车辆信息成功 serviceStatus  " + serviceStatus);
                    return true;
                }
                Log.d(TAG, "写车辆信息失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @description 写OBU系统信息文件
     */
    private boolean writeObuSystemFile(Map params) {
        // Same request keys and write pattern as writeObuVehicleFile, but with the system endpoint
        // and a single select before the random.
        mObuManager.postCommand(1, "00A40000023F00");
        String randomNumber = readRandomNumber(1);
        if(randomNumber.equals("")){
            return false;
        }
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String bussType = params.get("bussType").toString();
        // As in the vehicle write, toString accepts non-String values from params.
        String obuOrderNo = params.get("obuOrderNo").toString();
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", bussType);
        bindCardObuMap.put("obuId", obuId);
        bindCardObuMap.put("contractType", contractType);
        bindCardObuMap.put("contractVersion", contractVersion);
        bindCardObuMap.put("orderNo", obuOrderNo);
        bindCardObuMap.put("random", randomNumber);
        bindCardObuMap.put("serialNumber", serialNumber);
        bindCardObuMap.put("supplier", supplier);
        Log.d(TAG, "writeSystemFile  " + "参数  " + bindCardObuMap);
        Call<Map> writeSystemFileCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).writeSystem(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        try {
            Response<Map> response = writeSystemFileCall.execute();
            Log.d(TAG, "writeSystemFile" + response);
            Log.d(TAG, "writeSystemFile response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                String respInstructions = data.get("respInstructions").toString();
                String respMac = data.get("respMac").toString();
                ServiceStatus serviceStatus = mObuManager.postCommand(1, respInstructions + respMac);
                if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
                    Log.d(TAG, "写系统信息成功 serviceStatus  " + serviceStatus);
                    return true;
                }
                Log.d(TAG, "写系统信息失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @description OBU确认
     */
    private boolean writeObuConfirmation(Map params) {
        // bussType and obuOrderNo are cast to String here, unlike in the write steps, so params
        // must carry them as Strings.
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String bussType = (String) params.get("bussType");
        String obuOrderNo = (String) params.get("obuOrderNo");
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId",appId);
        bindCardObuMap.put("OpenId",openId);
        bindCardObuMap.put("bussType",bussType);
        bindCardObuMap.put("orderNo",obuOrderNo);
        // Only the serial number identifies the OBU in this request; no command is posted, so this
        // step involves only the server.
        bindCardObuMap.put("serialNumber", serialNumber);
        Log.d(TAG, "writeObuConfirmation  " + "参数" + bindCardObuMap);
        Call<Map> obuConfirmationCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).confirmObu(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = obuConfirmationCall.execute();
            Log.d(TAG, "writeObuConfirmation" + response);
            Log.d(TAG, "writeObuConfirmation response.body()" + response.body());
            success = response.body() != null && response.body().get("Success").toString() == "true";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @description 写0015文件
     */

    private boolean writeCard0015File(Map params) {
        // Card steps use channel 0 for the selects, the random and the posted server command.
        mObuManager.postCommand(0, "00A40000023F00");
        mObuManager.postCommand(0, "00A40000021001");
        String randomNumber = readRandomNumber(0);
         if(randomNumber.equals("")){
             return false;
         }
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String bussType = params.get("bussType").toString();
        // cardOrderNo, not obuOrderNo, is sent as orderNo by both card writes and the card
        // confirmation.
        String cardOrderNo = params.get("cardOrderNo").toString();
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", bussType);
        bindCardObuMap.put("faceCardNum", faceCardNum);
        bindCardObuMap.put("orderNo", cardOrderNo);
        bindCardObuMap.put("phyCardNum", phyCardNum);
        bindCardObuMap.put("random", randomNumber);
        // cardVersion goes out under the key version, not cardVersion.
        bindCardObuMap.put("version", cardVersion);
        Log.d(TAG, "write0015File  " + "参数  " + bindCardObuMap);
        Call<Map> write0015FileCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).write0015(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        try {
            Response<Map> response = write0015FileCall.execute();
            Log.d(TAG, "write0015File" + response);
            Log.d(TAG, "write0015File response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                String respInstructions = data.get("respInstructions").toString();
                String respMac = data.get("respMac").toString();
                // The posted command must return code 0 and text ending in 9000 for the step to
                // succeed, as in the OBU writes.
                ServiceStatus serviceStatus = mObuManager.postCommand(0, respInstructions + respMac);
                Log.d(TAG, "write0015File serviceStatus  " + serviceStatus.toString());
                if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
                    Log.d(TAG, "写0015信息成功 serviceStatus  " + serviceStatus);
                    return true;
                }
                Log.d(TAG, "写0015信息失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @description 写0016文件
     */
    private boolean writeCard0016File(Map params) {
        // Only the first of the two selects that writeCard0015File posts comes before this random.
        mObuManager.postCommand(0, "00A40000023F00");
        String randomNumber = readRandomNumber(0);
        if(randomNumber.equals("")){
            return false;
        }
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String bussType = params.get("bussType").toString();
        String cardOrderNo = params.get("cardOrderNo").toString();
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", bussType);
        bindCardObuMap.put("faceCardNum", faceCardNum);
        bindCardObuMap.put("orderNo", cardOrderNo);
        bindCardObuMap.put("phyCardNum", phyCardNum);
        bindCardObuMap.put("random", randomNumber);
        bindCardObuMap.put("version", cardVersion);
        Log.d(TAG, "write0016File  " + "参数  " + bindCardObuMap);
        Call<Map> write0016FileCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).write0016(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        try {
            Response<Map> response = write0016FileCall.execute();
            Log.d(TAG, "write0016File" + response);
            Log.d(TAG, "write0016File response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                String respInstructions = data.get("respInstructions").toString();
                String respMac = data.get("respMac").toString();
                ServiceStatus serviceStatus = mObuManager.postCommand(0, respInstructions + respMac);
                // Same success rule as the other writes: code 0 and text ending in 9000 from the
                // posted command.
                if (serviceStatus.getServiceCode() == 0 && serviceStatus.getServiceInfo().endsWith("9000")) {
                    Log.d(TAG, "写0016信息成功 serviceStatus  " + serviceStatus);
                    return true;
                }
                Log.d(TAG, "写0016信息失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @description 卡片确认
     */
    private boolean writeCardConfirmation(Map params) {
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        String bussType = (String) params.get("bussType");
        // As in the OBU confirmation, bussType and cardOrderNo are cast to String; faceCardNum is
        // the only card field sent.
        String cardOrderNo = (String) params.get("cardOrderNo");
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId",appId);
        bindCardObuMap.put("OpenId",openId);
        bindCardObuMap.put("bussType",bussType);
        bindCardObuMap.put("faceCardNum",faceCardNum);
        bindCardObuMap.put("orderNo",cardOrderNo);
        Log.d(TAG, "writeCardConfirmation  " + "参数" + bindCardObuMap);
        Call<Map> cardConfirmationCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).confirmCard(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = cardConfirmationCall.execute();
            Log.d(TAG, "writeCardConfirmation" + response);
            Log.d(TAG, "writeCardConfirmation response.body()" + response.body());

            success = response.body() != null && response.body().get("Success").toString() == "true";

        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @description 二次激活
     */
    private void secondActivate(Map params) {

        //获取OBU信息
        BleToolConfig.configConnectState(channel, 300);
        // Type "2" fills contractVersion, serialNumber, startTime and expireTime; contractType
        // keeps whatever it held before.
        if (!getObuInfo("2")) {
            BleToolConfig.configConnectState(channel, 350);
            return;
        }

        //获取OBU车辆信息密文
        BleToolConfig.configConnectState(channel, 301);
        // 301 is posted before this read and 351 on failure; the ciphertext stored here is what
        // carDecrypt sends.
        if (!getObuVehicleContent()) {
            BleToolConfig.configConnectState(channel, 351);
            return;
        }

        //获取卡片信息
        BleToolConfig.configConnectState(channel, 304);
        // In this path the plate and colour come from the card, not from params.
        if (!getCardInfo("2")) {
            BleToolConfig.configConnectState(channel, 354);
            return;
        }

        //二次激活状态查询
        if (!queryCardState(params)) {
            // queryCardState stores orderNo, which carDecrypt, reActiveObu and reActiveConfirm all
            // send, so it has to succeed before them.
            BleToolConfig.configConnectState(channel, 550, "二次激活状态查询失败或不满足二次激活条件");
            return;
        }

        //车辆信息解密
        if (!carDecrypt(params)) {
            // Decryption only has to report success; nothing from its reply is stored for later
            // steps.
            BleToolConfig.configConnectState(channel, 550, "二次激活车辆息解密失败");
            return;
        }

        //重新激活OBU
        BleToolConfig.configConnectState(channel, 402);
        // Among the steps after the query, only this one has a start code (402) and a step failure
        // code (452).
        if (!reActiveObu(params)) {
            BleToolConfig.configConnectState(channel, 452);
            return;
        }

        // Unlike the first activation, a failed confirmation here posts 550 with no message.
        if (reActiveConfirm(params)) {
            BleToolConfig.configConnectState(channel, 500);
        }else {
            BleToolConfig.configConnectState(channel, 550);
        }
    }

    /**
     * @description 二次激活状态查询
     */
    private boolean queryCardState(Map params) {
        // bussType is fixed to "4" here and in the later second-activation requests, whatever
        // params hold.
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", "4");
        bindCardObuMap.put("vehiclePlate", vehiclePlate);
        // Plate and colour are the values getCardInfo("2") read from the card.
        bindCardObuMap.put("vehiclePlateColor", vehiclePlateColor);
        Log.d(TAG, "queryCardState 参数" + bindCardObuMap);
        Call<Map> queryCardStateCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).queryCardState(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = queryCardStateCall.execute();
            Log.d(TAG, "queryCardState" + response);
            Log.d(TAG, "queryCardState response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                // The server's obuOrderNo is kept in the orderNo field for the remaining steps;
                // Data must be a map with that key.
                orderNo =  data.get("obuOrderNo").toString();
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @description 车辆信息解密接口
     */
    private boolean carDecrypt(Map params) {
        // Sends the ciphertext, serial number, stored order number and card plate; only the
        // success flag of the reply is used.
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("content", content);
        bindCardObuMap.put("serialNumber", serialNumber);
        bindCardObuMap.put("orderNo", orderNo);
        bindCardObuMap.put("vehiclePlate", vehiclePlate);
        bindCardObuMap.put("vehiclePlateColor", vehiclePlateColor);
        Log.d(TAG, "carDecrypt 参数" + bindCardObuMap);
        Call<Map> carDecryptCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).carDecrypt(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = carDecryptCall.execute();
            Log.d(TAG, "carDecrypt" + response);
            Log.d(TAG, "carDecrypt response.body()" + response.body());
            success = response.body() != null && response.body().get("Success").toString() == "true";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @description 重新写OBU系统信息文件
     */
    private boolean reActiveObu(Map params) {
        // Same random, server and post pattern as writeObuSystemFile on channel 1, but it sends
        // the order number from queryCardState and the validity times from getObuInfo("2").
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        mObuManager.postCommand(1, "00A40000023F00");
        String randomNumber = readRandomNumber(1);
        if(randomNumber.equals("")){
            return false;
        }
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId", appId);
        bindCardObuMap.put("OpenId", openId);
        bindCardObuMap.put("bussType", "4");
        bindCardObuMap.put("random", randomNumber);
        bindCardObuMap.put("contractVersion", contractVersion);
        bindCardObuMap.put("serialNumber", serialNumber);
        bindCardObuMap.put("orderNo", orderNo);
        bindCardObuMap.put("startTime", startTime);
        bindCardObuMap.put("expireTime", expireTime);
        Log.d(TAG, "reActiveObu 参数" + bindCardObuMap);
        Call<Map> reActiveObuCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).reActiveObu(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        try {
            Response<Map> response = reActiveObuCall.execute();
            Log.d(TAG, "reActiveObu" + response);
            Log.d(TAG, "reActiveObu response.body()" + response.body());
            if (response.body() != null && response.body().get("Success").toString() == "true") {
                Map data = (Map) response.body().get("Data");
                String respInstructions = data.get("respInstructions").toString();
                String respMac = data.get("respMac").toString();
                ServiceStatus serviceStatus = mObuManager.postCommand(1, respInstructions + respMac);
                // Both code 0 and a reply ending in 9000 are needed; otherwise the method falls
                // through to false.
                if (serviceStatus.getServiceCode() == 0) {
                    if (serviceStatus.getServiceInfo().endsWith("9000")) {
                        Log.d(TAG, "写系统信息成功 serviceStatus  " + serviceStatus);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @description 重新激活确认
     */
    private boolean reActiveConfirm(Map params) {
        // Sends only the fixed bussType, the stored order number and the serial number; no command
        // is posted to the device.
        String appId = (String) params.get("AppId");
        String openId = (String) params.get("OpenId");
        Map<String, Object> bindCardObuMap = new HashMap<>();
        bindCardObuMap.put("AppId",appId);
        bindCardObuMap.put("OpenId",openId);
        bindCardObuMap.put("bussType","4");
        bindCardObuMap.put("orderNo",orderNo);
        bindCardObuMap.put("serialNumber",serialNumber);
        Log.d(TAG, "reActiveConfirm  " + "参数" + bindCardObuMap);
        Call<Map> reActiveConfirmCall = ApiUtil.getInstance().getRetrofit().create(ApiService.class).reActiveConfirm(RequestBodyUtils.getInstance().getTypeToBody(bindCardObuMap));
        boolean success = false;
        try {
            Response<Map> response = reActiveConfirmCall.execute();
            Log.d(TAG, "reActiveConfirm" + response);
            Log.d(TAG, "reActiveConfirm response.body()" + response.body());

            success = response.body() != null && response.body().get("Success").toString() == "true";

        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

}
