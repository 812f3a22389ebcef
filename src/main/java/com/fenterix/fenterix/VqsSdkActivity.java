/*
 * Launcher screen that reports this app's package, version, channel and feature code to a server,
 * then asks that server for promotion data and chooses between a full-screen splash image, an
 * update dialog, or going straight to the activity named by class_name. The locale's country code
 * picks the server host, the dialog layout and the external detail page: "CN" takes one set and
 * every other value, including an empty one, takes the other. Server replies arrive through
 * HttpManger callbacks, while images download on a worker thread and come back through handler as
 * message 1 (splash), 2 (dialog icon) or 3 (give up and continue). The flag field gates
 * startActivity(String), so the next activity is started and this one finished at most once, and
 * setting flag early holds the launch back while the update dialog is open.
 */
package com.fenterix.fenterix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VqsSdkActivity extends Activity {

    //判断是否进入unity
    private boolean flag = false;
    //包名，版本号，渠道号
    private String feature = "2";
    /**
     * Default channel id; onCreate passes it to ChannelUtil.getChannelId as the second argument
     * and stores the result back here.
     */
    private String qudao = "vqs004";
    /**
     * Fallback package name and version; onCreate replaces both from PackageInfo, so these
     * defaults are sent only if that lookup throws.
     */
    private String bname = "com.strawhat.mario";
    private String version = "1.0";
    /**
     * Share URL from the last successful update reply, opened by the web fallbacks in panduan and
     * panduan2; it stays null until a reply with error 0 has been parsed.
     */
    private String value;
    /**
     * Class of the next activity, resolved inside this app's own package by startActivity(String).
     */
    private static String class_name = "com.gramgames.mergedragons.UnityPlayerNativeActivity";
    private String country;
    /**
     * Created by initView; dialog.show() is only safe after initView has run.
     */
    private Dialog dialog;
    private View viewdialog;
    private Context context;
    /**
     * img_icon is only assigned in initView, so showIcon needs initView to have run before message
     * 2 is handled.
     */
    private ImageView imageView, img_icon;
    /**
     * Posted by showWelcome with a 2000 ms delay; it starts the next activity unless flag is
     * already true.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Preferences must be initialised before the writes below and before any later read.
        SharedPreferencesUtils.initSharedPreferences(this);
        // requestWindowFeature must come before setContentView, which only happens later in
        // showWelcome.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // An empty country code is possible and falls into the non-"CN" branches everywhere below.
        country = getResources().getConfiguration().locale.getCountry();
        SharedPreferencesUtils.setStringDate("able", country);
        // Stored in seconds, not milliseconds.
        SharedPreferencesUtils.setLongDate("pre_time",System.currentTimeMillis()/1000);
        // ACTION_TIME_TICK can only be received by a receiver registered in code; using the
        // application context keeps it registered after this activity finishes.
        getApplicationContext().registerReceiver(new TimeTickReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
        // If getPackageInfo throws, the channel lookup is skipped too and qudao keeps its default.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            bname = info.packageName;
            version = info.versionName;
            qudao = ChannelUtil.getChannelId(context, qudao);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HttpManger must be initialised before launch/launchen and the update requests in
        // onResume post through it.
        HttpManger.getInstance().init();
        if(country.equals("CN")){
            launch();
        }else{
            launchen();
        }
        // Only showWelcome uses this runnable, and it runs after onCreate returns, so creating it
        // last is enough.
        runnable = new Runnable(){
            @Override
            public void run() {
                startActivity(class_name);
            }
        };
    }

    private void launchen(){
        // Report-only request: both callbacks are empty, so nothing later depends on its result.
        // The trailing arguments are key/value pairs.
        HttpManger.getInstance().post("http://a.vendor.example/index.php?m=sdk&c=index&a=launch", new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(String errorID) {
            }
        },"package",bname,"version",version,"feature",feature,"qudao",qudao);
    }

    private void launch(){
        HttpManger.getInstance().post("http://v.vendor.example/index.php?m=sdk&c=index&a=launch", new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(String errorID) {
            }
        },"package",bname,"version",version,"feature",feature,"qudao",qudao);
    }

    /**
     * Runs on every resume, including a return from the detail page or browser opened by
     * panduan/panduan2, so the update request and its dialog can repeat.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(country.equals("CN")){
            getDatach();
        }else{
            getDataen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The first back press returns false without calling super, so the default back handling
        // that super would start is skipped; repeated presses still reach super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the promoted app's page: if the store app is installed at versionCode 700 or higher,
     * its detail activity gets the stored appId; otherwise value is opened in a web view, and if
     * that throws, the alternative web view helper is tried. For example, versionCode 650 takes
     * the web path.
     */
    private void panduan(){
        if (ViewUtils.isAppInstall(getPackageManager(), "com.vqs.iphoneassess")) {
            if (ViewUtils.queryVersionCode(getPackageManager(),"com.vqs.iphoneassess") >= 700) {
                ComponentName componentName = new ComponentName("com.vqs.iphoneassess","com.vqs.iphoneassess.activity.VqsAppDetailActivity");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("appid", SharedPreferencesUtils.getStringDate("appId"));
                intent.putExtras(bundle);
                intent.setComponent(componentName);
                startActivity(intent);
            } else {
                try {
                    ViewUtils.goToWebView(this, value);
                } catch (Exception e) {
                    ViewUtils.goToWebViewMi(this, value);
                }
            }
        } else {
            try {
                ViewUtils.goToWebView(this, value);
            } catch (Exception e) {
                ViewUtils.goToWebViewMi(this, value);
            }
        }
    }

    /**
     * Non-"CN" counterpart of panduan, with a different store package, detail activity and a
     * version threshold of 100.
     */
    private void panduan2(){
        if (ViewUtils.isAppInstall(getPackageManager(),"com.vqs.vqsintl")) {
            if (ViewUtils.queryVersionCode(getPackageManager(), "com.vqs.vqsintl") >= 100) {
                ComponentName componentName = new ComponentName("com.vqs.vqsintl", "com.vqs.vqsintl.activity.GameDetailActivity");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("appid", SharedPreferencesUtils.getStringDate("appId"));
                intent.putExtras(bundle);
                intent.setComponent(componentName);
                startActivity(intent);
            } else {
                try {
                    ViewUtils.goToWebView(this, value);
                } catch (Exception e) {
                    ViewUtils.goToWebViewMi(this, value);
                }
            }
        } else {
            try {
                ViewUtils.goToWebView(this, value);
            } catch (Exception e) {
                ViewUtils.goToWebViewMi(this, value);
            }
        }
    }

    /**
     * Builds the update dialog from values setDatas has already written to preferences, so it must
     * run after a reply has been stored.
     */
    private void initView(String forceUpdate) {
        if(country.equals("CN")){
            viewdialog = View.inflate(this, ViewUtils.getIdByName(this, "layout", "genera_dialog_layout"), null);
        }else{
            viewdialog = View.inflate(this, ViewUtils.getIdByName(this, "layout", "genera_dialog_layouten"), null);
        }
        TextView confirm = (TextView) ViewUtils.find(viewdialog, "id", "confirm_button");
        TextView cancel = (TextView) ViewUtils.find(viewdialog, "id", "cancel_button");
        TextView tv_more = (TextView) ViewUtils.find(viewdialog, "id", "tv_more");
        TextView tv_name = (TextView) ViewUtils.find(viewdialog,"id","tv_name");
        TextView tv_updata = (TextView) ViewUtils.find(viewdialog,"id","tv_updata");
        TextView tv_vision = (TextView) ViewUtils.find(viewdialog,"id","tv_vision");
        img_icon = (ImageView) ViewUtils.find(viewdialog,"id","img_icon");
        // The icon downloads on a worker thread and reaches showIcon through message 2, after
        // img_icon has been assigned above.
        if(!ViewUtils.isEmpty(SharedPreferencesUtils.getStringDate("icon"))){
            getURLimage(SharedPreferencesUtils.getStringDate("icon"),"2");
        }
        tv_name.setText(SharedPreferencesUtils.getStringDate("title"));
        tv_updata.setMaxLines(3);
        // Update notes are treated as HTML, so tags in the stored text are rendered, not shown
        // literally.
        tv_updata.setText(Html.fromHtml(SharedPreferencesUtils.getStringDate("updateinfo")));
        if(country.equals("CN")){
            tv_vision.setText("发现新版本:"+SharedPreferencesUtils.getStringDate("latestVersion"));
        }else{
            tv_vision.setText("New version:"+SharedPreferencesUtils.getStringDate("latestVersion"));
        }
        DisplayMetrics dm = new DisplayMetrics();
        // With forceUpdate "1" the cancel button is hidden; only confirm and "more" remain, and
        // neither starts the next activity, so flag stays true.
        if("1".equals(forceUpdate)){
            cancel.setVisibility(View.GONE);
        }
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dialog width is the screen width minus 280 pixels, e.g. 1080 gives 800.
        dialog = DialogUtils.build(this, dm.widthPixels - 280, viewdialog, false);

        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(country.equals("CN")){
                    panduan();
                }else{
                    panduan2();
                }
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(country.equals("CN")){
                    panduan();
                }else{
                    panduan2();
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clears the flag set when the dialog opened, otherwise the startActivity guard
                // would block this launch.
                flag = false;
                startActivity(class_name);
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces the content with the downloaded image stretched to fill the screen; after 2000 ms
     * the runnable moves on. While the update dialog is open flag is true, so the timer does
     * nothing.
     */
    private void showWelcome(Bitmap im){
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        imageView.setImageBitmap(im);
        layout.addView(imageView,logoLayout);
        setContentView(layout);
        imageView.postDelayed(runnable, 2000);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap starts the next activity (finishing this one) and then also opens the
                // promoted app's page.
                startActivity(class_name);
                if(country.equals("CN")){
                    panduan();
                }else{
                    panduan2();
                }
            }
        });
    }

    private void showIcon(Bitmap im){
        img_icon.setImageBitmap(im);
    }

    @SuppressLint("InlinedApi")
    private void startActivity(String name){
        if (!flag) {
            flag = true;
            try {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), name);
                // FLAG_ACTIVITY_NEW_TASK is added before the start, and finish() then removes this
                // screen from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Created during construction on the main thread, so it binds to the main looper and all its
     * messages touch views on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showWelcome((Bitmap) msg.obj);
                    break;
                case 2:
                    showIcon((Bitmap) msg.obj);
                    break;
                case 3:
                    // Code 3 is sent for any failed download, splash or icon; while the update
                    // dialog has flag set, the launch it asks for is blocked.
                    startActivity(class_name);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * imageType "1" routes the bitmap to the splash screen and any other value to the dialog icon.
     */
    public void getURLimage(final String path,final String imageType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();// 利用HttpURLConnection对象,我们可以从网络中获取网页数据.
                    conn.setRequestMethod("GET"); // 设置请求方法为GET
                    // Only the connect timeout is set; a slow response body can still block this
                    // thread.
                    conn.setConnectTimeout(2000); // 设置请求超时为2秒
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 当响应码为200,处理返回的数据
                        // 处理返回的流对象,使用BitmapFactory解析成Bitmap对象
                        InputStream is = conn.getInputStream();
                        // decodeStream returns null when the bytes are not a decodable image, and
                        // that null is still passed on in the message.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);//返回一个Bitmap对象（图片）
                        is.close();
                        Message msg = handler.obtainMessage();
                        msg.obj = bitmap;
                        if("1".equals(imageType)){
                            msg.what = 1;
                        }else{
                            msg.what = 2;
                        }
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();//如有异常,打印堆栈异常记录
                    handler.sendEmptyMessage(3);
                }
            }
        }).start();

    }

    /**
     * Any missing key or non-JSON reply throws into the catch below, which moves on to the next
     * activity.
     */
    private void getDatach(){
        HttpManger.getInstance().post("http://v.vendor.example/index.php?m=sdk&c=index&a=update", new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("error");
                    // On error 0: the reply is stored, a splash download starts if screen is
                    // non-empty, and then either the update dialog opens or, when there is no
                    // splash, the next activity starts at once. With a splash and no update, the
                    // splash timer moves on instead.
                    if(code==0){
                        JSONObject object2 = object.getJSONObject("dadta");
                        String appId = object2.getString("appId");
                        String icon = object2.getString("icon");
                        String title = object2.getString("title");
                        String screen= object2.getString("screen");
                        String latestVersion = object2.getString("latestVersion");
                        String needUpdate = object2.getString("needUpdate");
                        String forceUpdate = object2.getString("forceUpdate");
                        String updateinfo = object2.getString("updateinfo");
                        String shareUrl = object2.getString("shareUrl");
                        String playtime = object2.getString("playtime");
                        value = shareUrl;
                        setDatas(appId,icon,title,screen,latestVersion,needUpdate,forceUpdate,updateinfo,shareUrl,playtime);
                        if(!ViewUtils.isEmpty(screen)){
                            getURLimage(screen,"1");
                        }
                        if("1".equals(needUpdate)){
                            // Set before the dialog opens so the splash timer, a splash tap and
                            // failure messages cannot start the next activity behind it.
                            flag = true;
                            initView(forceUpdate);
                            dialog.show();
                        }else if(ViewUtils.isEmpty(screen)){
                            startActivity(class_name);
                        }
                    }else{
                        Toast.makeText(VqsSdkActivity.this,"111",Toast.LENGTH_SHORT).show();
                        startActivity(class_name);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(class_name);
                }
            }

            @Override
            public void onFailure(String errorID) {
                startActivity(class_name);
            }
        },"package",bname,"version",version,"feature",feature,"qudao",qudao);
    }

    /**
     * Writes the reply to preferences; initView reads title, icon, updateinfo and latestVersion,
     * and panduan/panduan2 read appId, from these keys.
     */
    private void setDatas(String appId,String icon,String title,String screen,String latestVersion,String needUpdate,String forceUpdate,String updateinfo,String shareUrl,String playtime){
        SharedPreferencesUtils.setStringDate("appId",appId);
        SharedPreferencesUtils.setStringDate("icon",icon);
        SharedPreferencesUtils.setStringDate("title",title);
        SharedPreferencesUtils.setStringDate("screen",screen);
        SharedPreferencesUtils.setStringDate("latestVersion",latestVersion);
        SharedPreferencesUtils.setStringDate("needUpdate",needUpdate);
        SharedPreferencesUtils.setStringDate("updateinfo",updateinfo);
        SharedPreferencesUtils.setStringDate("forceUpdate",forceUpdate);
        SharedPreferencesUtils.setStringDate("shareUrl",shareUrl);
        SharedPreferencesUtils.setStringDate("playtime",playtime);
    }

    /**
     * Non-"CN" counterpart of getDatach: it posts to the other host and, on a non-zero error code,
     * moves on without showing a toast.
     */
    private void getDataen(){
        HttpManger.getInstance().post("http://a.vendor.example/index.php?m=sdk&c=index&a=update", new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("error");
                    if(code==0){
                        JSONObject object2 = object.getJSONObject("dadta");
                        String appId = object2.getString("appId");
                        String icon = object2.getString("icon");
                        String title = object2.getString("title");
                        String screen= object2.getString("screen");
                        String latestVersion = object2.getString("latestVersion");
                        String needUpdate = object2.getString("needUpdate");
                        String forceUpdate = object2.getString("forceUpdate");
                        String updateinfo = object2.getString("updateinfo");
                        String shareUrl = object2.getString("shareUrl");
                        String playtime = object2.getString("playtime");
                        value = shareUrl;
                        setDatas(appId,icon,title,screen,latestVersion,needUpdate,forceUpdate,updateinfo,shareUrl,playtime);
                        if(!ViewUtils.isEmpty(screen)){
                            getURLimage(screen,"1");
                        }
                        // needUpdate "1" wins over the splash image: flag is set first, so the
                        // splash downloaded above cannot move on by itself.
                        if("1".equals(needUpdate)){
                            flag = true;
                            initView(forceUpdate);
                            dialog.show();
                        }else if(ViewUtils.isEmpty(screen)){
                            startActivity(class_name);
                        }
                    }else{
                        startActivity(class_name);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(class_name);
                }

            }

            @Override
            public void onFailure(String errorID) {
                startActivity(class_name);
            }
        },"package",bname,"version",version,"feature",feature,"qudao",qudao);
    }
}
