/*
 * Exposes native methods to JavaScript under the name MainReactModule and turns their JSON string
 * arguments into overseas SDK calls. Each SDK call is posted to the UI thread of the activity held
 * by WebActivityManager. Login and logout results come back through promises stored in fields,
 * which MainActivity's SDK listener settles, and the last reported role is kept so reportExit can
 * send it on logout or quit. Malformed or incomplete JSON stops a call before any SDK call is
 * posted.
 */
package com.solrania.xygx;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.Constants;
import com.minolia.overseas.data.PurchaseInfo;
import com.minolia.overseas.data.RoleInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MainReactModule extends ReactContextBaseJavaModule {

    /**
     * Creates the module and registers it with MainReactManager.
     * @param reactContext The ReactApplicationContext to interact with JavaScript.
     */
    public MainReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering in the constructor is what lets MainActivity's listener find this instance;
        // a newer instance replaces it in the manager.
        MainReactManager.getInstance().setMainReactModule(this);
    }
    /**
     * Set by login and settled by the LOGIN callback; a second login call before that replaces it,
     * so only the latest promise is settled.
     */
    public  Promise loginPromise;
    /**
     * Resolved with 1 by each successful SDK logout once JavaScript has registered it through
     * wd_logoutCallBack.
     */
    public  Promise logoutPromise;
    public RoleInfo roleInfo;

    public void reportExit() {
        LogUtil.d("开始上报退出");
        // With no role reported yet nothing is submitted; the role sent is the field's value when
        // the runnable runs.
        if(roleInfo != null)
            WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("上报退出成功");
                    YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), Constants.EventType.EXIT_GAME, roleInfo);
                }
            });
    }
    @Override
    public String getName() {
        return "MainReactModule";
    }

    // 定义一个可以在 JavaScript 中调用的方法
    @ReactMethod
    public void login(Promise promise) {
        LogUtil.d("开始安卓拉起登陆");
        loginPromise = promise;
        // The activity's login posts to the UI thread and may defer until SDK init succeeds.
        WebActivityManager.getInstance().getActivity().login();
    }
    @ReactMethod
    public void logout() {
        LogUtil.d("开始安卓请求登出");

        WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("安卓请求登出成功");
                YXOCenter.getInstance().logout(WebActivityManager.getInstance().getActivity());
            }
        });
    }
    @ReactMethod
    public void wd_logoutCallBack(Promise promise) {
        LogUtil.d("安卓注册登出回调");
        logoutPromise = promise;
    }
    @ReactMethod
    public void purchase(String jsonStr) {
        LogUtil.d("安卓开始拉起支付");
        PurchaseInfo purchase;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            LogUtil.d(jsonStr);
             purchase = new PurchaseInfo();
            purchase.setOrderId(jsonObject.getString("orderId"));
            purchase.setProductId(jsonObject.getString("productId"));
            purchase.setProductName(jsonObject.getString("productName"));
            // getDouble accepts a JSON number or a numeric string, so 4.99 and "4.99" both give
            // 4.99; the JSON key extra fills the ext field.
            purchase.setProductPrice(jsonObject.getDouble("productPrice"));
            purchase.setCurrency(jsonObject.getString("currency"));
            purchase.setExt(jsonObject.getString("extra"));
            LogUtil.d(jsonStr);
            LogUtil.d(String.valueOf(jsonObject.getDouble("productPrice")));

            // Posted only after every required key parsed; a missing key throws JSONException and
            // no purchase starts.
            WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("拉起支付成功");
                    YXOCenter.getInstance().purchase(WebActivityManager.getInstance().getActivity(), purchase);
                }
            });
        } catch (JSONException e) {
           e.printStackTrace();
        }


    }
    @ReactMethod
    public void openUrl(String jsonStr){

        LogUtil.d("jsonStr");
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only the url key is used; a parse failure or missing key ends the call silently.
            WebActivityManager.getInstance().getActivity().openUrl(jsonObject.getString("url"));
        } catch (JSONException e) {
        }
    }
    @ReactMethod
    public void report(String jsonStr) {
        LogUtil.d("安卓上报数据");
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            String serverId = jsonObject.getString("server_id");
            String serverName = jsonObject.getString("server_name");
            // Read as a long then stringified, so role_id 1001 or "1001" becomes "1001", while a
            // non-numeric value throws.
            String roleId = String.valueOf(jsonObject.getLong("role_id"));
            String roleName = jsonObject.getString("role_name");
            int roleLevel = jsonObject.getInt("role_level");
            int roleVipLevel = jsonObject.getInt("role_vip_level");
            // Passed to the SDK unchanged as the event type, unlike reportExit, which fixes
            // EXIT_GAME.
            int reportType = jsonObject.getInt("report_type");

            // Replaces the role that reportExit sends later. The last argument is always empty.
            // The posted report keeps this call's role, even if another call replaces the field first.
            final RoleInfo role = new RoleInfo(serverId, serverName,roleId, roleName,roleLevel, roleVipLevel,"");
            roleInfo = role;
            WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LogUtil.d("安卓上报数据成功");
                    YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), reportType, role);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @ReactMethod
    public void reportCustomEvent(String jsonStr) {
        LogUtil.d("上报自定义数据");
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            final String msg = jsonObject.getString("msg");

            // Three known markers map to fixed SDK event types with code 0 and a fixed
            // description; any other msg, such as LEVEL_UP, is sent as a custom event named by msg
            // itself.
            if (msg.equals("SERVER_SELECTED")){

                WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), Constants.EventType.SERVER_SELECTED, 0,
                                "以选定区服，并进入游戏");
                    }});

            }else if (msg.equals("CROLE_PAGE")){

                WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), Constants.EventType.CROLE_PAGE, 0,
                                "新角色模型加载成功");
                    }});

            }else if (msg.equals("START_UP")){

                WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), Constants.EventType.START_UP, 0,
                                "基础资源加载成功");
                    }});

            } else {
                WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("上报自定义事件啊：" + msg);
                        YXOCenter.getInstance().customEvents(WebActivityManager.getInstance().getActivity(), msg);
                    }});
            }
            // Logged once the runnable is posted, not after the SDK call runs.
            LogUtil.d("上报自定义数据成功");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
