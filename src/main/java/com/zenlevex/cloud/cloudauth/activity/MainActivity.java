/*
 * Runs the token list screen: stored tokens are loaded into a TokenList, shown through a
 * swipe-to-delete list, and kept ticking by a countdown controller. Actions start other activities
 * under request codes 1 to 7, and their results come back through onActivityResult, which hands
 * the work to ServerRequests. Activation outcomes reach onTokenResult and scan-login outcomes
 * reach onPushResult. Confirmation and prompt dialogs share onDialogResult, keyed by action 1 to
 * 5, while selectedToken and pendingPush hold what the open dialog acts on. Permission requests 8,
 * 9 and 10 keep pendingToken or pendingIntent until the answer arrives.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.adapter.TokenAdapter;
import com.zenlevex.cloud.cloudauth.adapter.TokenCountdownController;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.ServerRequests;
import com.zenlevex.cloud.cloudauth.core.ServiceController;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.fragment.TokenDetailsDialog;
import com.zenlevex.cloud.cloudauth.receiver.ApkDownloadReceiver;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.cloud.cloudauth.storage.TokenList;
import com.zenlevex.cloud.cloudauth.view.MainSlidingMenu;
import com.zenlevex.cloud.cloudauth.view.SlipDeleteListView;
import com.zenlevex.mobile.otp.activity.R;

import java.io.File;

/**
 * 令牌管理界面
 *
 */

public class MainActivity extends BaseActivity {
    /**
     * The scanner intent is parked here while camera permission request 9 is pending. Its
     * "register" extra decides whether it resumes as request 1 or request 2.
     */
    private Intent pendingIntent;

    /**
     * This is set only once an update download has been queued, and onDestroy unregisters it only
     * when it is non-null.
     */
    private ApkDownloadReceiver downloadReceiver;

    /**
     * It is created lazily on a touch once the list has tokens, and it is stopped and dropped when
     * the last token is deleted. onStart and onStop restart and pause it.
     */
    private TokenCountdownController countdownController;

    private TokenAdapter adapter = null;
    private TokenDetailsDialog detailsDialog;

    /**
     * Holds the token that is waiting for the location permission answer (request 8).
     */
    private Token pendingToken;
    /**
     * Holds the token that the current dialog, scan or push result acts on. It is cleared by
     * onDialogResult, by onPushResult (except on error 6), and by a result that arrives without
     * data.
     */
    private Token selectedToken;
    /**
     * Holds update data ("downloadurl", "app_version") for dialog 1, or "server" and "reqid" for
     * dialog 5.
     */
    private SafeJson pendingPush;

    private TokenDao tokenStore;
    private TokenList tokenList;
    /**
     * Records when the "press back again" hint was last shown; a second back press within 1200 ms
     * closes the screen.
     */
    private long lastBackTime = 0;

    MainSlidingMenu menu;
    SlipDeleteListView listView;

    /**
     * It is called from onResume only while tokenList is null, so it runs once per activity
     * instance. The adapter shares tokenList, so later list edits show only after
     * notifyDataSetChanged.
     */
    private void initTokenList() {
        tokenStore = TokenDatabaseHelper.getInstance();
        tokenList = new TokenList(tokenStore.loadAllTokens());

        adapter = new TokenAdapter(this, tokenList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setEmptyView(findViewById(R.id.main_emptyView));
    }

    /**
     * 下载升级包
     */
    private void downloadUpdate() {
        // Any exception thrown while the request is built or queued ends in an update_error toast
        // and is not rethrown.
        try {
            String fileUrl = pendingPush.getString("downloadurl");
            String versionCode = pendingPush.optString("app_version");

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));

            // For example, app_version "2.1" gives a name ending in "_2.1.apk". An existing file
            // of that name is deleted first, so the new download lands under exactly the name that
            // the receiver is given.
            String fileName = "Cloudentify_" + versionCode + ".apk";
            //如果存在同名文件，先行删除
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            if (file != null && file.exists()) file.delete();

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("Cloudentify_" + versionCode);
            request.setDescription(getString(R.string.download_title));

            // The receiver gets the file name and the queued download's id, and it is registered
            // for ACTION_DOWNLOAD_COMPLETE broadcasts.
            final long downId = downloadManager.enqueue(request);
            downloadReceiver = new ApkDownloadReceiver(fileName);
            downloadReceiver.setDownloadId(downId);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            registerReceiver(downloadReceiver, filter);

        } catch (Exception ex) {
            ex.printStackTrace();
            showToast(R.string.update_error);
        }
    }

    /**
     * 检查相机权限
     */
    private boolean checkCameraPermission() {
        //适配Android6.0的权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, camera access must be granted at runtime. Below that, the method
            // returns true without asking.
            int state = checkSelfPermission(Manifest.permission.CAMERA);

            if (state != PackageManager.PERMISSION_GRANTED) {
                // This returns false after starting request 9, so the caller must park its intent
                // in pendingIntent for onRequestPermissionsResult to resume it.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAction(View view) {
        // The add-token button opens the scanner as request 1. Without camera permission, the
        // intent is parked with "register" set to true, so the permission callback restarts it as
        // request 1 and not as request 2.
        Intent intent = new Intent(this, ScanActivity.class);

        if (AppUtils.isNetworkAvailable()) {

            if (!checkCameraPermission()) {
                pendingIntent = intent;
                pendingIntent.putExtra("register", true);

            } else {
                startActivityForResult(intent, 1);
            }

        } else {
            showToast(R.string.error_network_unavailable);
        }
    }

    /**
     * push数据传送给push界面
     */
    public void onPushResult(int errorCode, SafeJson pushData) {
        // This assumes that selectedToken was set by the scan action in onTokenItemClick.
        hideWaitDialog();

        if (errorCode == 0) {
            Intent intent = new Intent();
            // Tokens of type 6 open UAFAuthActivity with the server's clientdata and the scanLogin
            // flag. All other types open PushActivity.
            if (selectedToken.getInt("type") == 6) {
                intent.setClass(this, UAFAuthActivity.class);
                intent.putExtra("clientdata", pushData.getString("clientdata"));
                intent.putExtra("scanLogin", true);

            } else {
                intent.setClass(this, PushActivity.class);
            }
            intent.putExtra("pushdata", pushData.toString());
            intent.putExtra("pushtype", 3);

            String sn = selectedToken.getStringOrEmpty("tokensn");
            // The token is read again from the store by serial, so the stored copy is forwarded as
            // authToken rather than the list item.
            Token authToken = tokenStore.findToken(sn);
            intent.putExtra("authToken", authToken.toString());

            String company = selectedToken.getString("company");
            intent.putExtra("company", company);

            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_slide_none);

        } else if (errorCode == 6) {
            String account = selectedToken.getString("account");
            String message = getString(R.string.token_tips_noexist, account);

            showConfirmDialog(2, message);
            return;

        } else {
            showToast(ErrorMessages.getErrorMessage(errorCode));
        }
        selectedToken = null;
    }

    /**
     * 保存激活令牌
     */
    public void onTokenResult(int errorCode, Token activeToken) {
        // Nothing is stored unless a missing session key can first be saved. If saving fails, an
        // exit dialog is shown and the activation is abandoned. initSession records that a new key
        // was just created.
        hideWaitDialog();

        CloudAuthApplication application = (CloudAuthApplication) getApplication();
        if (errorCode == 0) {

            boolean initSession = false;
            if (application.isKeyMissing()) {
                if (application.saveSessionKey()) {
                    initSession = true;
                } else {
                    showExitDialog(getString(R.string.token_active_notsaved), true);
                    return;
                }
            }

            // When no push server has been saved yet, the token's "pushserver" is adopted.
            // Otherwise the saved one is kept and the push id is uploaded again. Example: a saved
            // server plus a missing key leads to uploadPushId, then stopPushService, then
            // saveServers(saved, token server), then startPushService.
            String pushServer = AppUtils.getPushServerPref();
            if (pushServer == null) {
                pushServer = activeToken.getString("pushserver");

            } else {
                ServerRequests.uploadPushId(this, 1);
                if (initSession) {
                    //本地key丢失时停止推送服务
                    ServiceController.stopPushService();
                }
            }
            AppUtils.saveServers(pushServer, activeToken.getStringOrEmpty("server"));
            //激活推送Service
            ServiceController.startPushService();
            ServerRequests.downloadCompanyLogo(this, activeToken);

            // There are three outcomes. A known serial is a reactivation: the stored account name
            // is kept and the list's secret is replaced. The same account, company and type under
            // a new serial opens rename dialog 4, with the token parked in selectedToken.
            // Otherwise the token is stored, appended, and the list scrolls to it.
            String tokenSn = activeToken.getString("tokensn");
            if (tokenStore.containsToken(tokenSn)) {
                //重新激活已有的token
                String account = tokenStore.getAccount(tokenSn);
                activeToken.putValue("account", account);
                tokenStore.saveToken(activeToken);
                tokenList.replaceSecret(activeToken);

                showToast(account + getString(R.string.token_msg_reactive));

            } else if (tokenStore.hasToken(activeToken.getStringOrEmpty("account"), activeToken.getStringOrEmpty("company"), activeToken.getStringOrEmpty("type"))) {
                String account = activeToken.getStringOrEmpty("account");
                showPromptDialog(4, getString(R.string.token_tips_nameexist) + account, account, getString(R.string.token_tips_pleaseinputname), false);
                selectedToken = activeToken;

            } else {
                tokenStore.saveToken(activeToken);
                tokenList.addToken(activeToken);
                showToast(getString(R.string.token_active_success));

                adapter.notifyDataSetChanged();
                listView.setSelection(tokenList.size() - 1);
            }

        } else {
            showToast(ErrorMessages.getErrorMessage(errorCode));
            // On failure, a session key flagged as missing is reset to null, as a result without
            // data does in onActivityResult.
            if (application.isKeyMissing()) {
                application.setSessionKey(null);
            }
        }
    }

    /**
     * 显示APP升级提示框
     */
    public void showUpdateDialog(SafeJson json) {
        // The update data is kept so that downloadUpdate can read the URL and version once dialog
        // 1 is confirmed.
        pendingPush = json;
        String title = getString(R.string.update_title, json.getString("app_version"));
        showConfirmDialog(1, json.getString("descp"), title, getString(R.string.update_ok), getString(R.string.update_cancel));
    }

    /**
     * 显示令牌详情
     */
    public void showTokenDetails(Token token) {
        // The details dialog is created once and reused for each token shown.
        if (detailsDialog == null) {
            detailsDialog = new TokenDetailsDialog();
            detailsDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }
        detailsDialog.show(getFragmentManager(), "");
        detailsDialog.showTokenInfo(token);
    }

    public void showGestureAuth(String server, String requestId) {
        // The server and request id wait in pendingPush until dialog 5 is answered. The answer
        // then chooses gesture login or OTP activation.
        pendingPush = new SafeJson();
        pendingPush.putValue("server", server);
        pendingPush.putValue("reqid", requestId);
        showConfirmDialog(5, getString(R.string.gesture_tips));
    }

    public void verifyServerToken(String fromServer, String requestId) {
        String toServer = selectedToken.getString("server");
        // Login goes ahead only when the code's server string exactly equals the selected token's
        // "server". It uses that token's serial.
        if (fromServer.equals(toServer)) {
            showWaitDialog();
            ServerRequests.requestScanLogin(this, fromServer, requestId, selectedToken.getStringOrEmpty("tokensn"));

        } else {
            showToast(R.string.scanlogon_error_token);
        }
    }

    public void requestLocation(Token token) {
        // When locationEnabled is false, the token is still parked but nothing is uploaded.
        pendingToken = token;
        if (CloudAuthApplication.locationEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int state = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (state != PackageManager.PERMISSION_GRANTED) {
                    // The upload resumes under request code 8 in onRequestPermissionsResult, using
                    // pendingToken.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);

                } else {
                    ServerRequests.uploadLocation(token);
                }
            } else {
                ServerRequests.uploadLocation(token);
            }
        }
    }

    /**
     * 刷新令牌列表
     */
    public void notifyListChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 按需创建令牌列表控制器，并处理删除菜单的触摸
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean superState = true;
        // The controller starts on the first touch after the list has tokens, including tokens
        // added after an empty start.
        if (countdownController == null && tokenList.size() > 0) {
            countdownController = new TokenCountdownController(this, listView);
            tokenList.setListener(countdownController);
            countdownController.start(tokenList);
        }

        // While the delete menu is open, a touch above the list only closes the menu. It is
        // consumed with true and never reaches the views.
        if (listView.isDeleteMenuShowing() && ev.getY() < listView.getTop()) {
            listView.hideDeleteMenu(ev, true);

        } else {
            superState = super.dispatchTouchEvent(ev);
        }
        return superState;
    }

    @Override
    public boolean onDialogResult(int actionValue, boolean result, String extra) {
        switch (actionValue) {
            case 1:
                //是否进行升级
                if (result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int state = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (state != PackageManager.PERMISSION_GRANTED) {
                            // Request 10 resumes downloadUpdate once storage permission is
                            // granted.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);

                        } else {
                            downloadUpdate();
                        }
                    } else {
                        downloadUpdate();
                    }
                }
                break;

            case 2:
                //删除令牌
                if (result) {
                    // The token is removed from the store, the list and the server. selectedToken
                    // is still read after removal, which is why it is cleared only at the end of
                    // the method. Type 6 tokens are also deregistered from UAF.
                    String sn = selectedToken.getStringOrEmpty("tokensn");
                    tokenStore.deleteToken(sn);
                    listView.hideDeleteMenu(null, true);

                    tokenList.remove(selectedToken);
                    adapter.notifyDataSetChanged();
                    ServerRequests.deleteToken(selectedToken.getStringOrEmpty("server"), selectedToken.getStringOrEmpty("tokensn"));

                    // The countdown is stopped and dropped with the last token, so
                    // dispatchTouchEvent can build a new one later.
                    if (tokenList.size() == 0) {
                        countdownController.stop();
                        countdownController = null;
                    }
                    if (selectedToken.getInt("type") == 6) {
                        ServerRequests.deregisterUaf(this, selectedToken.getString("vid"), selectedToken.getString("authid"));
                    }
                }
                break;

            case 3:
                //更改账号名称
                if (result && !extra.equals(selectedToken.getStringOrEmpty("account"))) {
                    //用户修改了账号名称
                    if (tokenStore.hasToken(extra, selectedToken.getStringOrEmpty("company"), selectedToken.getStringOrEmpty("type"))) {
                        showToast(R.string.token_tips_nameexist);
                        return false;
                    }
                    String sn = selectedToken.getStringOrEmpty("tokensn");
                    tokenStore.updateAccount(sn, extra);
                    selectedToken.putValue("account", extra);

                    adapter.notifyDataSetChanged();
                    listView.hideDeleteMenu(null, true);
                }
                break;

            case 4:
                //保存或删除Token
                if (result) {
                    // Dialog 4 comes from onTokenResult's name clash. Confirming stores the token
                    // under the new name unless that name also clashes. Cancelling deletes the
                    // already activated token on the server, since it was never stored locally.
                    if (tokenStore.hasToken(extra, selectedToken.getStringOrEmpty("company"), selectedToken.getStringOrEmpty("type"))) {
                        showToast(R.string.token_tips_nameexist);
                        return false;
                    }
                    selectedToken.putValue("account", extra);
                    tokenStore.saveToken(selectedToken);

                    showToast(R.string.token_active_success);
                    tokenList.addToken(selectedToken);

                    adapter.notifyDataSetChanged();
                    listView.setSelection(tokenList.size() - 1);

                } else {
                    ServerRequests.deleteToken(selectedToken.getStringOrEmpty("server"), selectedToken.getStringOrEmpty("tokensn"));
                    if (selectedToken.getInt("type") == 6) {
                        ServerRequests.deregisterUaf(this, selectedToken.getString("vid"), selectedToken.getString("authid"));
                    }
                }
                break;

            case 5:
                //用手势认证登录
                String server = pendingPush.getString("server");
                String requestId = pendingPush.getString("reqid");
                pendingPush = null;

                if (result) {
                    Intent intent = new Intent(this, GestureActivity.class);
                    intent.putExtra("server", server);
                    intent.putExtra("reqid", requestId);
                    startActivityForResult(intent, 5);

                } else {
                    showWaitDialog();
                    ServerRequests.activateOtpToken(this, server, requestId);
                }
                break;
        }
        // This runs after every handled action, including 1 and 5, which never use selectedToken.
        selectedToken = null;
        return true;
    }

    /***
     * 点击了Token列表项的菜单
     */
    public void onTokenItemClick(int action, final Token token) {
        // Each action sets selectedToken first. The details branch clears it again at once,
        // because no dialog follows.
        selectedToken = token;
        if (action == R.id.listitem_token_scan) {
            if (AppUtils.isNetworkAvailable()) {
                Intent intent = new Intent(this, ScanActivity.class);

                // The parked intent has no "register" extra, so the permission callback resumes it
                // as request 2.
                if (!checkCameraPermission()) {
                    pendingIntent = intent;

                } else {
                    startActivityForResult(intent, 2);
                }

            } else {
                showToast(R.string.error_network_unavailable);
            }

        } else if (action == R.id.listitem_token_btn_delete) {
            String message = getString(R.string.token_tips_remove_face);
            showConfirmDialog(2, message);

        } else if (action == R.id.listitem_token_btn_rename) {
            String account = token.getStringOrEmpty("account");
            String title = getString(R.string.app_button_rename) + account;
            showPromptDialog(3, title, token.getString("account"), getString(R.string.token_tips_pleaseinputname), true);

        } else {
            showTokenDetails(token);
            selectedToken = null;
        }
    }

    /**
     * 处理二维码扫描或其他Activity处理后的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data counts as cancelled: the selection is dropped, and a session key
        // flagged as missing is reset.
        if (data == null) {
            selectedToken = null;
            //销毁临时Session Key
            CloudAuthApplication application = (CloudAuthApplication) getApplication();
            if (application.isKeyMissing()) {
                application.setSessionKey(null);
            }

        } else {
            String server = data.getStringExtra("server");
            String requestId = data.getStringExtra("reqid");

            switch (requestCode) {
                case 1:
                case 2:
                    String type = data.getStringExtra("type");
                    // Request 1 (add token) refuses type "02" and request 2 (log in with a token)
                    // accepts only "02". Example: scanning an "02" code from the add button shows
                    // scan_error_islogin and dispatches nothing.
                    if ((1 == requestCode) && ("02".equals(type))) {
                        showToast(R.string.scan_error_islogin);

                    } else if ((2 == requestCode) && !("02".equals(type))) {
                        showToast(R.string.scan_error_isactive);

                    } else {
                        ServerRequests.dispatchByType(this, type, server, requestId);
                    }
                    break;

                case 3:
                    byte[] face = data.getByteArrayExtra("face");
                    showWaitDialog();
                    ServerRequests.sendFaceAuth(this, server, requestId, face);
                    break;

                case 4:
                    String authId = data.getStringExtra("authid");
                    String vid = data.getStringExtra("vid");
                    showWaitDialog();
                    ServerRequests.activateVoiceToken(this, server, requestId, authId, vid);
                    break;

                // pendingPush is cleared here as well, so no gesture data survives a returned
                // gesture result.
                case 5:
                    String gesturePwd = data.getStringExtra("gesturePwd");
                    showWaitDialog();
                    pendingPush = null;
                    ServerRequests.activateGestureToken(this, server, requestId, gesturePwd);
                    break;

                case 6:
                    SafeJson requestJson = SafeJson.parse(data.getStringExtra("registerJson"));
                    String registrationData = data.getStringExtra("registrationData");
                    String clientData = data.getStringExtra("clientData");
                    String deviceId = data.getStringExtra("deviceId");
                    showWaitDialog();
                    ServerRequests.sendU2fRegistration(this, deviceId, requestJson, clientData, registrationData);
                    break;

                case 7:
                    //处理设备注册返回
                    SafeJson json = SafeJson.parse(data.getStringExtra("tokenJson"));
                    Token token = new Token();
                    token.putValue("account", json.getString("account"));
                    token.putValue("tokensn", json.getString("tokensn"));
                    token.putValue("company", json.getString("company"));
                    token.putValue("server", json.getString("server"));
                    token.putValue("authid", json.getString("keyhandle"));
                    token.putValue("vid", json.getString("aaid"));
                    token.putValue("type", 6);
                    token.putValue("pushserver", json.getString("pushserver"));

                    onTokenResult(0, token);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setOverrideAnim(0, 0);

        menu = MainSlidingMenu.create(this);
        listView = findViewById(R.id.token_list);

        //App全局设置主界面Activity对象
        ((CloudAuthApplication) getApplication()).setMainActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        ((CloudAuthApplication) getApplication()).setMainActivity(null);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //主菜单返回，先退出弹出菜单
                if (menu.isMenuShowing()) {
                    menu.toggle(true);
                    return true;
                }

                //隐藏令牌删除菜单
                if (listView.isDeleteMenuShowing()) {
                    listView.hideDeleteMenu(null, true);
                    return true;
                }
                // Example: presses at 0 ms and 800 ms finish the screen. Presses at 0 ms and 1500
                // ms only show the hint again.
                if ((System.currentTimeMillis() - lastBackTime) > 1200) {
                    showToast(R.string.app_tips_exit);
                    lastBackTime = System.currentTimeMillis();
                    return true;

                } else {
                    finish();
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8: //请求位置权限结果
                // If location permission is denied, the exit dialog is shown instead of the
                // upload.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ServerRequests.uploadLocation(pendingToken);

                } else {
                    showExitDialog(getString(R.string.tips_permission_location), true);
                }
                break;

            case 9: //请求相机权限结果
                // A result for request 9 is ignored unless a scanner intent is parked. That intent
                // is dropped whether or not permission was granted.
                if (pendingIntent != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (pendingIntent.getBooleanExtra("register", false)) {
                            startActivityForResult(pendingIntent, 1);

                        } else {
                            startActivityForResult(pendingIntent, 2);
                        }

                    } else {
                        showExitDialog(getString(R.string.face_error_camera), true);
                    }
                    pendingIntent = null;
                }
                break;

            case 10: //请求储存权限结果
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadUpdate();

                } else {
                    showExitDialog(getString(R.string.tips_permission_storage), true);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the list is loaded, synced with the server when online, and the push
        // id is uploaded only if tokens exist.
        if (tokenList == null) {
            initTokenList();

            if (AppUtils.isNetworkAvailable()) {
                ServerRequests.syncAccountList(tokenList, this);
            }

            if (!tokenList.isEmpty()) {
                //上传PushId
                ServerRequests.uploadPushId(this, 1);
            }
        }
        // The SMS activation extra is removed before the intent is replayed as request 1, so later
        // resumes do not repeat it. The intent goes through the same type check as a scanner
        // result.
        if (getIntent().getBooleanExtra("SMSRegist", false)) {
            //处理激活短信消息
            getIntent().removeExtra("SMSRegist");
            onActivityResult(1, 1, getIntent());
        }
    }

    @Override
    public void onReturn(View view) {
        menu.toggle(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller is restarted only if it exists, that is, after the list has had tokens.
        if (countdownController != null) {
            countdownController.start(tokenList);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (countdownController != null) {
            countdownController.stop();
        }
    }
}
