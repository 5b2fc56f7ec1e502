/*
 * Drives SettingPageActivity under Robolectric through each entry mode, the three setting buttons,
 * permission requests and the vendor battery guides. Each test opens the page through open(),
 * which mimics the host launching it. Settings are changed through shadows of NotificationManager,
 * PowerManager and the application, and comeBack() pauses and resumes the page so it rechecks. An
 * idle() follows every action because the page's checks, toasts and dialogs run on the main
 * looper. tearDown resets isOnceNoAsk because, being static, it outlives each test instance.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.feature.weex_switch.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingPageActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    /**
     * The toast the page shows when a button's setting is already on; the notification, battery
     * and location tests all compare against it.
     */
    private static final String ALREADY_ON = "权限已开,无需操作";

    private Application app;
    private Activity host;
    private ActivityController<SettingPageActivity> controller;
    private SettingPageActivity page;
    private View pageView;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A real, set-up host is needed because start() launches the page from it, and the
        // launched intent is read back from the host's shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SettingCheckUtils.isOnceNoAsk = false;
    }

    // As the host does: start, then the system launches the intent that start sent.
    private void open(boolean isPre, boolean isSimpleMode) {
        SettingPageActivity.start(host, isPre, isSimpleMode);
        // setup() takes the page through create, start and resume. The controller is kept so
        // comeBack can pause and resume this same instance.
        controller = Robolectric.buildActivity(SettingPageActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        page = controller.get();
        // The decor view covers the whole window, so ids anywhere in the page's layout are found.
        pageView = page.getWindow().getDecorView();
        idle();
    }

    // Back from a trip to a setting: the page resumes and rechecks after its delay.
    private void comeBack() {
        // Pausing then resuming makes the page recheck on resume, and the following idle lets its
        // delayed check run.
        controller.pause().resume();
        idle();
    }

    private static void idle() {
        // Advances the main-looper clock by two seconds and runs everything that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((SwitchButton) page.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private void setNotify(boolean on) {
        // Robolectric starts with notifications enabled, which notificationButton relies on. Tests
        // that need them off call this before open().
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
    }

    private void setIgnoringPower(boolean on) {
        // The exemption is keyed by package name, the same key isIgnoringPower queries.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), on);
    }

    private void assertAppDetails(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.ixlerex.pluginamap", intent.getDataString());
    }

    // The system's answer to a permission request that the page started.
    private Intent nextPermissionRequest(String permission) {
        // Robolectric records requestPermissions as a started intent with the framework's request
        // action. The array check proves each request asks for exactly one permission.
        Intent request = shadowOf(page).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        return request;
    }

    private void answer(Intent request, String permission, boolean grant) {
        if (grant) {
            // Granting on the application first makes later checkSelfPermission calls agree with
            // the result delivered below; a denial leaves the permissions unchanged.
            shadowOf(app).grantPermissions(permission);
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer back to the page as the system's reply to that request, then idles
        // so the page's reaction runs.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void opensThePageForEachEntry() {
        open(true, false);
        assertEquals("[持续定位]权限设置", page.getTitle().toString());
        assertEquals("设置完成，点击返回", text(pageView, R.id.okBtn));
        assertEquals(View.VISIBLE, visibility(pageView, R.id.switch1Container));
        assertEquals(View.VISIBLE, visibility(pageView, R.id.switch2Container));

        open(false, false);
        assertEquals("设置完成，返回开始持续定位", text(pageView, R.id.okBtn));

        // Notifications are turned off before the simple-mode open. Switch1 reading on afterwards
        // therefore shows that simple mode does not consult that setting.
        setNotify(false);
        open(false, true);
        assertEquals(View.GONE, visibility(pageView, R.id.switch1Container));
        assertEquals(View.GONE, visibility(pageView, R.id.switch2Container));
        assertTrue(checked(R.id.switch1));
        assertTrue(checked(R.id.switch2));
    }

    @Test
    public void switchesAndFinishButtonFollowTheSettings() {
        setNotify(false);
        open(false, false);
        // All three are off: notifications are off, the package is not exempt by default, and no
        // permission is granted.
        assertFalse(checked(R.id.switch1));
        assertFalse(checked(R.id.switch2));
        assertFalse(checked(R.id.switch3));
        assertEquals(View.GONE, visibility(pageView, R.id.okBtn));

        setNotify(true);
        setIgnoringPower(true);
        shadowOf(app).grantPermissions(FINE);
        comeBack();
        assertTrue(checked(R.id.switch1));
        assertTrue(checked(R.id.switch2));
        // This holds only when the run's SDK is Android 10 or above, since below that fine
        // location alone would count.
        assertFalse("fine location without background is not enough", checked(R.id.switch3));
        assertEquals(View.GONE, visibility(pageView, R.id.okBtn));

        shadowOf(app).grantPermissions(BACKGROUND);
        comeBack();
        assertTrue(checked(R.id.switch3));
        assertEquals(View.VISIBLE, visibility(pageView, R.id.okBtn));

        // The exemption is withdrawn, yet simple mode still shows the finish button, because only
        // location is checked. The grants made earlier persist on the application across open()
        // calls.
        setIgnoringPower(false);
        open(false, true);
        assertEquals("simple mode needs location alone", View.VISIBLE, visibility(pageView, R.id.okBtn));
    }

    @Test
    public void notificationButton() {
        open(false, false);
        click(pageView, R.id.btn1);
        assertEquals(ALREADY_ON, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        setNotify(false);
        comeBack();
        click(pageView, R.id.btn1);
        // With notifications off, the button opens the app-details settings screen for this
        // package.
        assertAppDetails(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void batteryButtonOnOtherPhones() {
        open(false, false);
        // The run's default manufacturer is neither vivo nor oppo family, so btn2 starts the
        // system exemption request directly instead of a guide.
        click(pageView, R.id.btn2);
        Intent request = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.ixlerex.pluginamap", request.getDataString());

        setIgnoringPower(true);
        comeBack();
        click(pageView, R.id.btn2);
        assertEquals(ALREADY_ON, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationAsksFineThenBackground() {
        open(false, false);
        click(pageView, R.id.btn3);
        // The first request carries fine location only. Once it is granted, the page asks for
        // background location next, and that request is read as the following started intent.
        answer(nextPermissionRequest(FINE), FINE, true);
        // Fine location alone leaves switch3 off until background location is also granted.
        assertFalse(checked(R.id.switch3));
        answer(nextPermissionRequest(BACKGROUND), BACKGROUND, true);
        assertTrue(checked(R.id.switch3));

        click(pageView, R.id.btn3);
        assertEquals(ALREADY_ON, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void denialOpensTheHintDialog() {
        open(false, false);
        // An interrupted request comes back with empty arrays and changes nothing.
        click(pageView, R.id.btn3);
        // A cancelled result with null data reaches the page as empty name and result arrays. No
        // dialog follows, and the page can ask again.
        shadowOf(page).receiveResult(nextPermissionRequest(FINE), Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        click(pageView, R.id.btn3);
        answer(nextPermissionRequest(FINE), FINE, false);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("你拒绝了定位权限,请重试或手动设置", shadowOf(first).getMessage().toString());

        // Asked again while the hint shows: the showing one closes, one hint stays.
        click(pageView, R.id.btn3);
        answer(nextPermissionRequest(FINE), FINE, false);
        // On the second denial the earlier hint is dismissed before the new one shows, so only the
        // latest dialog is on screen.
        assertFalse(first.isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("前往设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button closes the hint and opens the app-details screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertAppDetails(shadowOf(page).getNextStartedActivity());
    }

    private View openGuide() {
        click(pageView, R.id.btn2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The guide is not cancelable, so it closes only through its own buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog.getWindow().getDecorView();
    }

    private static void assertGuidePage(View guide, String index, int picture, int appRow) {
        assertEquals(index, text(guide, R.id.indexTv));
        // getCreatedFromResId tells which drawable resource the picture was loaded from.
        assertEquals(picture, shadowOf(((ImageView) guide.findViewById(R.id.imgTv)).getDrawable()).getCreatedFromResId());
        // commonPlaceholder1 marks the guide page that shows the app row: the last page for vivo,
        // the first for oppo.
        assertEquals(appRow, visibility(guide, R.id.commonPlaceholder1));
    }

    @Test
    public void vivoGuide() {
        // "iqoo" takes the vivo path: vivo's tip text, guide pictures and target activity.
        ShadowBuild.setManufacturer("iqoo");
        open(false, false);
        assertEquals("打开手机设置页面，再依次点击“电池”>“后台耗电管理”>“持续定位”>“允许后台高耗电”",
                text(pageView, R.id.switch2SettingText));

        View guide = openGuide();
        assertEquals("持续定位", text(guide, R.id.commonAppName1));
        assertGuidePage(guide, "1/3", R.drawable.vivo1, View.GONE);
        // Left on the first page stays on 1/3; the pages do not wrap.
        click(guide, R.id.leftBtn);
        assertGuidePage(guide, "1/3", R.drawable.vivo1, View.GONE);
        click(guide, R.id.rightBtn);
        assertGuidePage(guide, "2/3", R.drawable.vivo2, View.GONE);
        click(guide, R.id.rightBtn);
        // From 2/3 the first click reaches 3/3, and the second stays there because right does not
        // go past the last page.
        click(guide, R.id.rightBtn);
        assertGuidePage(guide, "3/3", R.drawable.vivo3, View.VISIBLE);

        // The right confirm button closes the guide and launches the vendor's power-ranking
        // activity by explicit component.
        click(guide, R.id.rightSureBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.iqoo.powersaving.fuelgauge.PowerRankActivity",
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        comeBack();
        guide = openGuide();
        // After coming back, the guide reopens on its last page, so the page position persists
        // between opens.
        assertGuidePage(guide, "3/3", R.drawable.vivo3, View.VISIBLE);
        assertFalse(checked(R.id.switch2));
        // Switch2 turns on even though the PowerManager shadow still reports no exemption.
        // Resetting isOnceNoAsk in tearDown keeps that from carrying into other tests.
        click(guide, R.id.leftSureBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(checked(R.id.switch2));
    }

    @Test
    public void oppoGuide() {
        // "realme" takes the oppo path: two pages, with the app row on the first.
        ShadowBuild.setManufacturer("realme");
        open(false, false);
        assertEquals("点击开关跳转设置页面后，再依次点击“耗电管理”>“允许后台行为”", text(pageView, R.id.switch2SettingText));

        View guide = openGuide();
        assertGuidePage(guide, "1/2", R.drawable.oppo1, View.VISIBLE);
        click(guide, R.id.rightBtn);
        // The second click on the last page stays on 2/2.
        click(guide, R.id.rightBtn);
        assertGuidePage(guide, "2/2", R.drawable.oppo2, View.GONE);

        // With activity checking on, starting an intent that no installed activity resolves
        // throws. The vendor jump fails, and the page falls back to a toast asking the user to
        // follow the pictures.
        shadowOf(app).checkActivities(true);
        click(guide, R.id.rightSureBtn);
        assertEquals("跳转失败，请按图示操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishButtonReturnsToTheHost() {
        setIgnoringPower(true);
        shadowOf(app).grantPermissions(FINE, BACKGROUND);
        // The pre entry with every setting satisfied, since notifications are on by default.
        open(true, false);
        click(pageView, R.id.okBtn);
        assertTrue(page.isFinishing());
        // Only the page finishes; the host that launched it keeps running.
        assertFalse(host.isFinishing());
    }
}
