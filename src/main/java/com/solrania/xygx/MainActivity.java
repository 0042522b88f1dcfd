/*
 * Hosts the React Native screen and drives the overseas game SDK. onCreate publishes this activity
 * through WebActivityManager and starts SDK init with a listener whose callbacks settle the login
 * and logout promises held by the registered MainReactModule. A login request either starts the
 * SDK login at once or, before init succeeds, is deferred to the INIT callback. Lifecycle and
 * activity-result events are forwarded to the SDK, and the back button offers to quit after
 * reporting exit.
 */
package com.solrania.xygx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactActivity;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Callback;
import com.minolia.overseas.data.Constants;

public class MainActivity extends ReactActivity {
    private boolean isInited;
    private boolean isWaitInit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags start false on each creation; login() and onInit coordinate through them, so
        // whichever of init success or a login request comes second triggers the SDK login.
        isInited = false;
        isWaitInit = false;
        // Must precede init because the SDK receives the activity through the manager, and the
        // module's bridge methods reach this activity the same way.
        WebActivityManager.getInstance().setActivity(this);
        YXOCenter.getInstance().init(WebActivityManager.getInstance().getActivity(), new SDKListener(){

            @Callback(event = SDKListener.INIT)
            public void onInit(int code){
                if(code == SDKListener.SUCCESS){
                    isInited = true;
                    if(isWaitInit){
                        // Covers a login requested before init finished; login() now sees isInited
                        // true and proceeds.
                        WebActivityManager.getInstance().getActivity().login();
                    }
                    LogUtil.d("SDK初始化完成");
                }else {
                    isInited = false;
                    LogUtil.d("SDK初始化失败");
                }

            }

            @Callback(event = SDKListener.LOGIN)
            public void onLogin(int code, String msg) {
                if(code == SDKListener.SUCCESS){
                    // Resolves the promise stored by the module's login method with the SDK
                    // message; failures reject it with code "1".
                    MainReactManager.getInstance().getMainReactModule().loginPromise.resolve(msg);
                    LogUtil.d("登陆成功:" + msg);
                }
                else {
                    MainReactManager.getInstance().getMainReactModule().loginPromise.reject("1", msg);
                    LogUtil.d("登陆失败:" + msg);
                }
            }

            @Callback(event = SDKListener.LOGOUT)
            public void onLogout(int code) {
                if (code == SDKListener.SUCCESS) {
                    // Exit is reported first, and only if a role was reported earlier, then the
                    // registered logout promise resolves with 1; failed logouts do nothing here.
                    MainReactManager.getInstance().getMainReactModule().reportExit();
                    MainReactManager.getInstance().getMainReactModule().logoutPromise.resolve(1);
                    LogUtil.d("登出成功");
                }
            }

            @Callback(event = SDKListener.PURCHASE)
            public void onPurchase(int code, String msg) {
                LogUtil.d("支付回调");
                LogUtil.d(msg);
            }
        });
    }
    public void login()
    {
        WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isInited)
                {
                    LogUtil.d("安卓拉起登陆成功");
                    YXOCenter.getInstance().submitEvents(WebActivityManager.getInstance().getActivity(), Constants.EventType.START_UP,
                            0,"基础资源加载成功");
                    YXOCenter.getInstance().login(WebActivityManager.getInstance().getActivity());
                }
                else
                {
                    // SDK not ready yet; onInit will start the login
                    isWaitInit = true;
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        YXOCenter.getInstance().onResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YXOCenter.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YXOCenter.getInstance().onDestroy();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setMessage("Quit Game ?").setPositiveButton("Yes", (dialog, which) -> WebActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("开启拉起退出");
                MainReactManager.getInstance().getMainReactModule().reportExit();
                // This runnable already runs on the UI thread, so runOnUiThread inside reportExit
                // executes its action immediately and the exit event call is made before the
                // process dies.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        })).setNegativeButton("No", null).create().show();
    }

    public void openUrl(String jsonStr){

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Any parsable string becomes the view target; with no app able to handle it,
        // startActivity throws ActivityNotFoundException.
        final Uri content_url = Uri.parse(jsonStr);
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "walnut";
    }
}
