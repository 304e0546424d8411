/*
 * Runs the game screen. It starts the SdkHemaSecureProxy SDK, then passes login, payment, role
 * reports, logout and exit between that SDK and the game's script as JSON strings. The script
 * sends {cmd, body} messages on the "jsToNative" interface, and each cmd is routed to an SDK call.
 * Replies go back the same way on "nativeToJs". The uid and token are shared between the SDK login
 * callback and the reload path. The isLogout flag decides whether enterGame swaps in the player's
 * root view or asks the script to reload. Before that, update messages handled by checkUIMsg drive
 * the version text, the tip and the spinning bar set up by initView.
 */
package sh.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.cymetia.CymeTia;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Set by both logout paths and read and cleared by enterGame, so the next enterGame after a
     * logout sends js_reload instead of replacing the content view.
     */
    private boolean isLogout = false;
    private boolean isOnload = false;
    /**
     * The loading overlay; null means none is shown. showLoadingView creates it only when null,
     * and hideLoadingView sets it back to null.
     */
    private ImageView imageView = null;

    private String oldUserId = "";
    private String APP_ID = "YOUR_APP_ID";
    private String APP_KEY = "YOUR_APP_KEY";
    Map<String,String> receiverMsgNo = new HashMap<>();
    int isShowEntrance = 0;
    int openExchange = 0;
    private boolean aesEncrypt = false;
    /**
     * Filled in by onFlowComplete. A non-null uid makes js_onload resend these credentials instead
     * of starting an SDK login, and enterGame clears uid after a logout.
     */
    String uid,token;
    public ImageView iv_bar;
    public TextView txt_tip;
    public TextView txt_version;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sdkInit();
        initView();
    }

    /**
     * SDK init 融合
     **/
    private void sdkInit(){
        // Init, then setCallback, then start, so the callback is in place before start() is called
        // at the end of this method.
        SdkHemaSecureProxy.init(this, APP_ID,APP_KEY);
        SdkHemaSecureProxy.setCallback(new SdkHemaSecureBridge_Callback() {
            // 初始化回调
            @Override
            public void onInitFinished(int resultCode, String message) {
                // Only result code 0 continues; any other code does nothing further in this
                // callback.
                if (resultCode == 0) {
                    initialize(); // 初始化
                    // At start-up isLogout is still false, so this shows the player's root layout
                    // rather than sending js_reload.
                    enterGame();
                }

            }


            @Override
            public void onLoginFinished(int resultCode, String message, SdkHemaSecureBridge_UserData sdkHemaSecureBridge_userData) {
                Log.w(TAG, "登录成功完成");
            }

            // 登录流程结束后，将账号信息传给游戏
            @Override
            public void onFlowComplete() {
                CymeTia bridge = SdkHemaSecureProxy.getBridge();
                // When the bridge is missing or not logged in, nothing is sent and the loading
                // overlay stays up; tapping it calls sdkLogin again.
                if (bridge != null && bridge.isLoggedIn()) {
                    token = bridge.getSubToken();
                    uid = bridge.getAccountId();
                    Log.w(TAG, "登录成功,userid = " + uid);
                    JSONObject userData = new JSONObject();
                    try {
                        userData.put("token", token);
                        userData.put("uid", uid);
                        JSONObject data = new JSONObject();
                        // Sends {"cmd":"js_login","body":{"token":...,"uid":...}}, the same
                        // payload that ReLoadEnterGame builds from the stored fields.
                        data.put("cmd", "js_login");
                        data.put("body", userData);

                        nativeAndroid.callExternalInterface("nativeToJs",data.toString());
                        hideLoadingView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void onLogoutFinished(int resultCode, String message) {
                // Setting the flag before enterGame makes it send js_reload and clear uid.
                isLogout = true;
                enterGame();
                Log.e(TAG, "退出登录完成");
            }

            @Override
            public void onPayFinished(int resultCode, String message, SdkHemaSecureBridge_PayOrder sdkHemaSecureBridge_payOrder) {

            }

            @Override
            public void onExitFinished(int resultCode, String message) {
                // Finishes the activity and then ends the whole process.
                MainActivity.this.finish();
                System.exit(0);
                Log.e(TAG, "退出应用");

            }

            @Override
            public void onProtocolEnd(boolean agreed) {}

            /**
             * 角色上报回调
             * **/
            @Override
            public void onUpRoleFinished(int code, String message) { }
        });
        // 开启SDK
        SdkHemaSecureProxy.start();
    }


    @Override
    protected void onUpdateCompleted() {
        super.onUpdateCompleted();
    }
    @Override
    protected void checkUIMsg(Message msg) {
        // Codes: 1 starts the version check, 2 reports download progress, 3 shows both versions, 4
        // ends the check, 5 means unpacking and 6 means unpacking failed.
        switch (msg.what) {
            case 1:
                txt_version.setVisibility(View.VISIBLE);
                txt_tip.setVisibility(View.VISIBLE);
                txt_version.setText("当前版本:" + localVersion);
                txt_tip.setText("正在检测版本信息");
                startAni();
                break;
            case 2:
                Bundle bundle = msg.getData();
                // The ints are stored as floats so the division is not truncated. For example,
                // total 512 and contentLength 2048 give 25.00%. A contentLength of 0 gives
                // Infinity, or NaN when total is also 0.
                float total = bundle.getInt("total");
                float contentLength = bundle.getInt("contentLength");
                float percent = total / contentLength * 100;
                txt_tip.setText("正在下载中(" + String.format("%.2f", percent) + "%)");
                break;
            case 3:
                txt_version.setText("当前版本:" + localVersion + "\n最新版本:" + remoteVersion);
                break;
            case 4:
                txt_tip.setVisibility(View.INVISIBLE);
                iv_bar.setVisibility(View.INVISIBLE);
                // Stops the endless rotation begun by startAni in case 1.
                iv_bar.clearAnimation();
                txt_version.setText("当前版本:" + localVersion);
                break;
            case 5:
                txt_tip.setText("正在解压资源包！");
                break;
            case 6:
                txt_tip.setText("解压失败，请重启再试！");
                break;
        }
    }
    @Override
    protected void enterGame() {
        // After a logout, the script is told to reload inside the view it already has. Otherwise
        // the player's view replaces the update layout.
        if (isLogout) {
            isLogout = false;
            // Clearing uid makes the next js_onload go through sdkLogin instead of reusing the old
            // credentials.
            uid = null;
            try {
                JSONObject data = new JSONObject();
                data.put("cmd", "js_reload");


                nativeAndroid.callExternalInterface("nativeToJs",data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Keeps the screen on while playing. setContentView replaces activity_main, so the
            // version, tip and bar views leave the screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(nativeAndroid.getRootFrameLayout());
        }
    }

    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();
        // Handles every message from the script. A JSONException from bad JSON, a missing cmd or
        // body, or a missing field in pay, report or copy is caught and logged. Unknown cmds are
        // ignored.
        nativeAndroid.setExternalInterface("jsToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String cmd = data.getString("cmd");
                    JSONObject body;
                    Log.e("jsToNative",data.toString());
                    switch (cmd){
                        case "js_onload"://初始化和重新加载游戏
                            // The overlay goes up before login, and hideLoadingView removes it
                            // once js_login has been sent.
                            showLoadingView();

                            // A non-null uid means a login has already completed with no logout
                            // since, so the stored token is reused.
                            if(uid!=null){
                                ReLoadEnterGame();
                            } else {
                                sdkLogin(); //登陆接口
                            }
                            break;
                        case "js_pay":// 1.充值接口
                            body = data.getJSONObject("body");
                            sdkPay(body);
                            break;
                        case "js_report"://3.上报SDK
                            body = data.getJSONObject("body");
                            sdkReport(body);
                            break;
                        case "js_logout"://4.退出登录
                            SdkHemaSecureProxy.logout();
                            // The flag is set before enterGame so the script gets js_reload.
                            isLogout = true;
                            enterGame();
                            break;
                        case "js_exit"://5.退出游戏
                            sdkExit();
                            break;
                        case "js_gameInfo":
                        case "js_loginTime":
                        case "js_isSafe":
                        case "js_getGameImg":
                            // 仅校验 body 是否存在
                            data.getJSONObject("body");
                            break;
                        case "js_copy":
                            body = data.getJSONObject("body");
                            copyText(body);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, " onState message failed to analyze");
                }
            }
        });
    }

    /**
     * Resends the stored token and uid in the same js_login shape as onFlowComplete, then removes
     * the overlay.
     */
    private void ReLoadEnterGame(){
        JSONObject userData = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            userData.put("token", token);
            userData.put("uid", uid);
            data.put("cmd", "js_login");
            data.put("body", userData);

            nativeAndroid.callExternalInterface("nativeToJs",data.toString());
            hideLoadingView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        txt_version = findViewById(R.id.txt_version);
        txt_tip = findViewById(R.id.txt_tip);
        iv_bar = findViewById(R.id.iv_bar);
        // All three stay hidden until checkUIMsg receives code 1.
        txt_version.setVisibility(View.INVISIBLE);
        txt_tip.setVisibility(View.INVISIBLE);
        iv_bar.setVisibility(View.INVISIBLE);
    }

    private void startAni() {
        // Pivot values of 0.5f place the rotation centre in the middle of the bar.
        RotateAnimation ani = new RotateAnimation(0, 360, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        // One full turn every 10 seconds at constant speed, repeating until clearAnimation in
        // checkUIMsg code 4.
        ani.setDuration(10000);
        ani.setRepeatMode(Animation.RESTART);
        ani.setRepeatCount(Animation.INFINITE);
        ani.setInterpolator(new LinearInterpolator());
        iv_bar.startAnimation(ani);
    }

    protected void sdkLogin(){
        SdkHemaSecureProxy.login();
    }

    /**
     * Every key is read with getString, so any missing key throws before createRecharge and no
     * order is made. The script's extParams key fills extInfo.
     */
    private void sdkPay(JSONObject data) throws JSONException {
        SdkHemaSecureBridge_PayOrder tempOrder = new SdkHemaSecureBridge_PayOrder();
        tempOrder.productId = data.getString("productId"); // 商品ID(必须)
        tempOrder.productName = data.getString("productName"); // 商品名称
        tempOrder.productPrice = data.getString("productPrice"); //商品金额(必须)

        tempOrder.serverId =data.getString("serverId");//服务ID
        tempOrder.serverName = data.getString("serverName");//服务名称
        tempOrder.roleId = data.getString("roleId"); //角色ID
        tempOrder.roleName = data.getString("roleName"); //角色名称
        tempOrder.extInfo = data.getString("extParams"); //自定义参数

        SdkHemaSecureProxy.createRecharge(tempOrder);
    }

    private void sdkReport(JSONObject data) throws JSONException {
        int submitType =  data.getInt("submitType");
        // create is the default, so any submitType outside 1 to 4 is reported as create. For
        // example, submitType 2 maps to online.
        SdkHemaSecureBridge_RoleData.Event event = SdkHemaSecureBridge_RoleData.Event.create;

        switch (submitType)
        {
            case 1://创建角色
                event = SdkHemaSecureBridge_RoleData.Event.create;
                break;
            case 2://登录角色
                event = SdkHemaSecureBridge_RoleData.Event.online;//上线
                break;
            case 3://角色升级
                event = SdkHemaSecureBridge_RoleData.Event.levelUp;
                break;
            case 4:
                event = SdkHemaSecureBridge_RoleData.Event.offline;//离线
                break;
        }
        SdkHemaSecureBridge_RoleData roleData = new SdkHemaSecureBridge_RoleData();
        // Only gender 2 gives female; any other number gives male, and a missing gender key
        // throws.
        SdkHemaSecureBridge_RoleData.Gender gender = SdkHemaSecureBridge_RoleData.Gender.male;
        if (data.getInt("gender") == 2){
            gender = SdkHemaSecureBridge_RoleData.Gender.female;
        }

        // This message uses the keys serverID and roleID, while js_pay uses serverId and roleId.
        roleData.serverId = data.getString("serverID");
        roleData.serverName = data.getString("serverName");
        roleData.roleId = data.getString("roleID");
        roleData.roleName = data.getString("roleName");
        roleData.roleLevel = data.getString("roleLevel");
        roleData.roleVip = data.getString("vipLevel");
        roleData.fightingCapacity = data.getString("power");
        roleData.gender = gender;
        roleData.profession = data.getString("job_name");
        roleData.uploadType = event;

        SdkHemaSecureProxy.onUpRole(roleData);
    }

    public void copyText(JSONObject data) throws JSONException{
        // A missing txt key throws before the clipboard is touched; the toast appears only after
        // the clip is set.
        String txt = data.getString("txt");
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text",txt);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
    private void showLoadingView() {

        // Repeated js_onload messages reuse the existing overlay instead of stacking new ones.
        if(imageView == null){
            imageView = new ImageView(this);
            LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(R.drawable.bg_loading_01);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // addContentView puts the full-screen image on top of the current content, covering
            // the game until it is removed.
            addContentView(imageView, viewParam);
            imageView.setClickable(true);
            // Tapping the overlay retries the SDK login, for when an earlier attempt did not end
            // in onFlowComplete sending credentials.
            imageView.setOnClickListener(clickListener);
        }


    }
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            sdkLogin();
        }
    };

    private void hideLoadingView() {
        if (imageView != null) {
            // showLoadingView added it with addContentView, so it leaves the window's content
            // frame that holds it, not the player's root layout.
            ((ViewGroup) imageView.getParent()).removeView(imageView);
            // Detaches the drawable, its callback and the click listener so the removed view keeps
            // no references to the activity.
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            drawable.setCallback(null);
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            imageView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back press goes to the SDK exit instead of the default finish; the process ends when
        // onExitFinished runs.
        sdkExit();
    }
    private void sdkExit(){
        SdkHemaSecureProxy.exit();
    }
    /**
     * Sends {"cmd":"js_initJYHSDK"} with the current openExchange and isShowEntrance values to the
     * script.
     */
    private void sdkShowEntrance() throws JSONException {
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("cmd","js_initJYHSDK");
        jsonobject.put("openExchange",openExchange);
        jsonobject.put("isShowEntrance",isShowEntrance);

        nativeAndroid.callExternalInterface("nativeToJs",jsonobject.toString());
    }

    /**
     * Each entry of data is written to the app files directory as the type's base name plus a
     * 1-based index. The returned array holds the matching paths in the same order. For example,
     * type 2 with two entries writes equip1.png and equip2.png.
     */
    private JSONArray createImgList(JSONArray data,int type) throws JSONException {
        JSONArray pic = new JSONArray();
        String name = "";
        switch (type){
            case 1:
                name = "attribute";
                break;
            case 2:
                name = "equip";
                break;
            case 3:
                name = "clothes";
                break;
            case 4:
                name = "bag";
                break;
            case 5:
                name = "warehouse";
                break;
            case 6:
                name = "status";
                break;
            case 7:
                name = "title";
                break;
            case 8:
                name = "skill";
                break;

        }
        for (int i = 0; i < data.length() ; i++) {
            String src = data.getString(i);
            String fileName = name + (i + 1) + ".png";
            createImg(src,fileName);
            pic.put(getFilesDir() + "/" + fileName);
        }
        return pic;
    }

    private void createImg(String data,String name){

            Log.e(TAG,"创建图片");
            // Expects "prefix,base64"; a string with no comma throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            String base64Data = data.split(",")[1]; // 提取实际的Base64数据

            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            FileOutputStream fos = null;
            try {
                // 定义文件存储路径
                File file = new File(getFilesDir(), name);
                // 将解码后的数据写入文件
                fos = new FileOutputStream(file);
                // FileOutputStream truncates any existing file of the same name, so a later call
                // replaces the earlier image.
                fos.write(decodedBytes);

            } catch (IOException e) {
                Log.e(TAG,"保存失败");
                e.printStackTrace();

            } finally {
                Log.e(TAG,"创建成功");
                // Closing in finally releases the stream whether or not the write succeeded.
                if(fos != null){
                    try{
                        fos.close();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


    }
}
