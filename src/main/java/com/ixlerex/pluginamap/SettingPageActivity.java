/*
 * Walks the user through three settings that continuous location depends on: notification access,
 * exemption from battery optimization, and location permission including background access. Each
 * button first checks its switch, then opens the matching system screen or permission prompt and
 * sets reCheckTime. The next onResume waits that many milliseconds and then calls checkSetting,
 * which refreshes the switches and shows okBtn once everything is granted. Location runs as a
 * chain of prompts through onRequestPermissionsResult. On two manufacturer groups, the battery
 * step opens a paged picture guide instead of the system request. Simple mode hides the first two
 * rows and treats them as granted.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.weex_switch.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class SettingPageActivity extends FragmentActivity {

    /**
     * Rows for the first two switches, hidden in simple mode so that only the location row remains
     * on screen.
     */
    private LinearLayout switch1Container = null;
    private LinearLayout switch2Container = null;
    private SwitchButton switch1 = null;
    private SwitchButton switch2 = null;
    private SwitchButton switch3 = null;
    private Button okBtn = null;

    //等待多少毫秒检查设置，然后更新状态
    private int reCheckTime = 0;
    /**
     * Created lazily by showLocationErrDialog and reused for later denials; guideDialog is created
     * and reused the same way by showSetGuideDialog.
     */
    private DialogHelper locationDialog = null;
    private DialogHelper guideDialog;

    /**
     * Each flag is set in onCreate when Build.MANUFACTURER matches either of two names, ignoring
     * case. Simple mode clears both, which turns off the picture guide and the custom tip text.
     */
    private boolean isOppo = false;
    private boolean isVivo = false;

    private boolean isPre = false,isSimpleMode = false;//判断入口是预申请页面还是开始持续定位按钮
    /**
     * As a field, the page index survives dismissing and reopening the guide dialog, so the guide
     * reopens on the last page viewed.
     */
    private int guidePicIndex = 0;//引导样式的设置说明图下标


    /**
     * Both flags travel as boolean extras under the keys onCreate reads back; a missing extra
     * reads as false there.
     */
    public static void start(Context ctx,boolean isPre,boolean isSimpleMode){
        Intent intent = new Intent(ctx,SettingPageActivity.class);
        intent.putExtra("isPre",isPre);
        intent.putExtra("isSimpleMode",isSimpleMode);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manufacturer checks run before the simple-mode block below, which may override them.
        isOppo = "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "realme".equalsIgnoreCase(Build.MANUFACTURER);
        isVivo = "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "iqoo".equalsIgnoreCase(Build.MANUFACTURER);
        setTitle("[持续定位]权限设置");
        setContentView(R.layout.activity_setting_page);
        isPre = getIntent().getBooleanExtra("isPre",false);
        isSimpleMode = getIntent().getBooleanExtra("isSimpleMode",false);


        switch1Container = findViewById(R.id.switch1Container);
        switch1 = findViewById(R.id.switch1);

        switch2Container = findViewById(R.id.switch2Container);
        switch2 = findViewById(R.id.switch2);
        // Simple mode pre-checks the first two switches, and checkSetting keeps them checked on
        // every recheck, so only location permission is actually tested.
        if(isSimpleMode){//简单模式，不设置
            switch1.setChecked(true);
            switch2.setChecked(true);
            isOppo = false;
            isVivo = false;
            switch1Container.setVisibility(View.GONE);
            switch2Container.setVisibility(View.GONE);
        }
        if(isOppo){//oppo 加了说明
            TextView tips2Tv = findViewById(R.id.switch2SettingText);
            tips2Tv.setText("点击开关跳转设置页面后，再依次点击“耗电管理”>“允许后台行为”");
        }else if(isVivo){//vivo 加了说明
            TextView tips2Tv = findViewById(R.id.switch2SettingText);
            // The tip embeds getAppName(), which falls back to a placeholder string if the label
            // lookup fails.
            tips2Tv.setText("打开手机设置页面，再依次点击“电池”>“后台耗电管理”>“" + getAppName() + "”>“允许后台高耗电”");
        }



        switch3 = findViewById(R.id.switch3);

        //打开权限设置按钮
        Button btn1 = findViewById(R.id.btn1);
        Button btn2 = findViewById(R.id.btn2);
        Button btn3 = findViewById(R.id.btn3);

        //所有条件满足时，点击设置完成返回
        okBtn = findViewById(R.id.okBtn);
        // isPre only picks the label; the click handler always just finishes the activity.
        okBtn.setText(isPre ? "设置完成，点击返回" : "设置完成，返回开始持续定位");

        // Each button checks its switch first, so an already granted setting only gets a toast.
        // Otherwise it sets reCheckTime before leaving, giving the next onResume a 1000 ms wait
        // for the battery screen and 500 ms for the others.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(switch1.isChecked()){
                    Toast.makeText(SettingPageActivity.this,"权限已开,无需操作",Toast.LENGTH_SHORT).show();
                }else{
                    reCheckTime = 500;
                    openNotify();
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(switch2.isChecked()){
                    // With switch2 already on, the two flagged manufacturer groups still get the
                    // picture guide rather than the toast.
                    if(!isVivo && !isOppo){
                        Toast.makeText(SettingPageActivity.this,"权限已开,无需操作",Toast.LENGTH_SHORT).show();
                    }else{
                        showSetGuideDialog();
                    }
                }else{
                    reCheckTime = 1000;
                    ignoreBattery();
                }
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(switch3.isChecked()){
                    Toast.makeText(SettingPageActivity.this,"权限已开,无需操作",Toast.LENGTH_SHORT).show();
                }else{
                    reCheckTime = 500;
                    openLocationSetting();
                }
            }
        });

        //权限全部授予后点击这个按钮返回
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();//返回上个页面
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //延迟检查设置并刷新开关状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSetting();
            }
        },reCheckTime);
    }

    /**
     * Reads live state into the three switches and shows okBtn only when
     * SettingCheckUtils.isAllSettingOk(this, isSimpleMode) returns true. It is also called
     * directly after location results and from the guide's left confirm button.
     */
    private void checkSetting(){
        if(isSimpleMode){
            switch1.setChecked(true);
            switch2.setChecked(true);
        }else{
            switch1.setChecked(SettingCheckUtils.isOpenNotify(this));
            switch2.setChecked(SettingCheckUtils.isIgnoringPower(this));
        }
        switch3.setChecked(SettingCheckUtils.isLocationPermissionOk(SettingPageActivity.this));
        okBtn.setVisibility(SettingCheckUtils.isAllSettingOk(this,isSimpleMode) ? View.VISIBLE : View.GONE);
    }





    /***************权限设置相关方法 start ***************/
    //推送权限
    private void openNotify(){
        // If startActivity throws, openSetting retries with the same action and package data but
        // without FLAG_ACTIVITY_NEW_TASK.
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            openSetting();
        }
    }
    //请求忽略电池优化
    private void ignoreBattery() {
        // The check is strictly greater than M, so on API 23 and below nothing is launched. Above
        // that, flagged manufacturers get the guide dialog and all other devices get the system
        // request for this package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if(isOppo || isVivo){//oppo vivo弹出引导
                showSetGuideDialog();
            }else{
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }
    //请求定位权限
    private void openLocationSetting(){
        // Starts the location chain; the result arrives in onRequestPermissionsResult, which may
        // follow up with a background-location request.
        ActivityCompat.requestPermissions(SettingPageActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},257);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are routed by the name of the first requested permission, not by request code.
        // The live permission state is checked rather than grantResults. An interrupted request
        // delivers empty arrays and is treated as cancelled.
        if(permissions.length == 0){
            return;
        }
        if(permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)){
            // A denied fine-location grant shows the error dialog and stops, so no background
            // request is made.
            if(ContextCompat.checkSelfPermission(SettingPageActivity.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
                showLocationErrDialog("你拒绝了定位权限,请重试或手动设置");
            }else{
                //安卓10及以上还需申请后台定位权限，否则直接检查权限
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    // On Q and above a second system prompt follows, and its result re-enters this
                    // method through the background branch. Below Q the switches refresh at once.
                    ActivityCompat.requestPermissions(SettingPageActivity.this,new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},258);
                }else{
                    checkSetting();
                }
            }
        }else if(permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
            if(ContextCompat.checkSelfPermission(SettingPageActivity.this,Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED){
                showLocationErrDialog("你拒绝了后台\"始终允许定位\"权限,请重试或手动设置");
            }else{
                checkSetting();
            }
        }

    }
    //定位权限被禁止，弹出弹窗引导前往设置
    private void showLocationErrDialog(String errMsg){
        // Dismissing before reconfiguring lets a second denial replace the message on the same
        // dialog instance instead of stacking dialogs.
        if(locationDialog == null){
            locationDialog = new DialogHelper(this);
        }
        if(locationDialog.isShowing()){
            locationDialog.dismiss();
        }
        locationDialog.setTitle("提示")
                .setMsg(errMsg)
                .setLeftBtn("取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setRightBtn("前往设置", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Leads to the app details page for manual granting; the switches then
                        // refresh on the following onResume.
                        openSetting();
                    }
                })
                .show();
    }

    //前往设置手动操作
    private void openSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    private int getAppIconResId(){
    
        // Looks up a drawable named icon in the host package by name. getIdentifier returns 0 when
        // there is none, so the library's own logo is used instead.
        int iconResId = getResources().getIdentifier("icon", "drawable", getPackageName());
        if(iconResId == 0){
            iconResId = R.drawable.ic_small_logo;
        }
        return iconResId;
    }



    private String getAppName(){
        try {
            PackageManager packageManager = getPackageManager();
            // Resolves the label through labelRes. Any failure, such as labelRes being 0 because
            // the label is literal text, lands in the catch and yields the placeholder name.
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(getPackageName(), 0).applicationInfo;
            int labelRes = applicationInfo.labelRes;
            return this.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "你的应用名";
    }

    //oppo vivo 跳转电池优化的特殊弹窗
    private void showSetGuideDialog() {

        // The dialog object is reused, but a fresh view is inflated and rebound on each call, so
        // paging state lives only in guidePicIndex.
        if (guideDialog == null) {
            guideDialog = new DialogHelper(this);
        } else {
            guideDialog.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pic_guide, null,false);
        TextView indexTv = view.findViewById(R.id.indexTv);
        TextView tipsTv = view.findViewById(R.id.tipsTv);
        TextView leftBtn = view.findViewById(R.id.leftBtn);
        TextView rightBtn = view.findViewById(R.id.rightBtn);
        TextView leftSureBtn = view.findViewById(R.id.leftSureBtn);
        TextView rightSureBtn = view.findViewById(R.id.rightSureBtn);
        AppCompatCheckBox noAskCheckBox = view.findViewById(R.id.noAskCheckBox);
        //vivo第三张图、oppo第一张图时显示的应用占位
        LinearLayout commonPlaceholder1 = view.findViewById(R.id.commonPlaceholder1);
        TextView commonAppName = view.findViewById(R.id.commonAppName1);
        ImageView commonAppIcon = view.findViewById(R.id.commonAppIcon1);
        ImageView imgTv = view.findViewById(R.id.imgTv);


        // Three pages are loaded for isVivo and two for isOppo; for any other device the list
        // stays empty.
        final List<Integer> imgRes = new ArrayList<>();
        commonAppIcon.setImageResource(getAppIconResId());
        commonAppName.setText(getAppName());
        //通用tips
        tipsTv.setText("请按图示打开电池优化设置");
        if(isVivo){
            imgRes.add(R.drawable.vivo1);
            imgRes.add(R.drawable.vivo2);
            imgRes.add(R.drawable.vivo3);
        }else if(isOppo){
            imgRes.add(R.drawable.oppo1);
            imgRes.add(R.drawable.oppo2);
        }

        // With three pages starting at index 0, the counter reads 1/3.
        indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
        // Callers open this dialog only when isVivo or isOppo is set. Otherwise imgRes stays empty
        // and get(guidePicIndex) throws. The picture and the app's row follow the counter's page.
        imgTv.setImageResource(imgRes.get(guidePicIndex));
        commonPlaceholder1.setVisibility((isVivo && guidePicIndex == 2) || (isOppo && guidePicIndex == 0) ? View.VISIBLE : View.GONE);
        noAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        leftSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                guideDialog.dismiss();
                // The shared SettingCheckUtils.isOnceNoAsk flag is set before checkSetting runs,
                // so the recheck sees the new value.
                SettingCheckUtils.isOnceNoAsk = true;
                checkSetting();
            }
        });
        rightSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                guideDialog.dismiss();
                try {
                    // The first flag launches a fixed component in another package directly; if it
                    // is absent, startActivity throws and the catch shows a toast pointing to the
                    // pictures. The second flag opens the app details page.
                    if(isVivo){
                        Intent intent = new Intent();
                        //在vivo上面，直接做intent跳转
                        intent.setComponent(new ComponentName("com.iqoo.powersaving", "com.iqoo.powersaving.fuelgauge.PowerRankActivity"));
                        startActivity(intent);

                    }else if(isOppo){
                        openSetting();
                    }
                } catch (Exception e) {
                    Toast.makeText(SettingPageActivity.this, "跳转失败，请按图示操作", Toast.LENGTH_LONG).show();
                }
            }
        });
        leftBtn.setText("<");
        rightBtn.setText(">");
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The index is clamped to 0..size-1, so pressing < on the first page only redraws
                // the same page. With two pages, pressing > at index 1 goes to 2 and clamps back
                // to 1.
                guidePicIndex --;
                if(guidePicIndex < 0){
                    guidePicIndex = 0;
                }
                //vivo第三张图，如果是oppo第一张图 出现一个假的应用列表占位
                if((isVivo && guidePicIndex == 2) || (isOppo && guidePicIndex == 0)){
                    commonPlaceholder1.setVisibility(View.VISIBLE);
                }else{
                    commonPlaceholder1.setVisibility(View.GONE);
                }
                imgTv.setImageResource(imgRes.get(guidePicIndex));
                indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                guidePicIndex ++;
                if(guidePicIndex >= imgRes.size()){
                    guidePicIndex = imgRes.size() - 1;
                }
                //vivo第三张图，如果是oppo第一张图 出现一个假的应用列表占位
                if((isVivo && guidePicIndex == 2) || (isOppo && guidePicIndex == 0)){
                    commonPlaceholder1.setVisibility(View.VISIBLE);
                }else{
                    commonPlaceholder1.setVisibility(View.GONE);
                }
                imgTv.setImageResource(imgRes.get(guidePicIndex));
                indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
            }
        });
        // Because the dialog is not cancelable, back presses and outside taps leave it open; the
        // two confirm buttons are its own ways out.
        guideDialog.setView(view).setCancelable(false).show();

    }





    /***************权限设置相关方法 end ***************/
}
