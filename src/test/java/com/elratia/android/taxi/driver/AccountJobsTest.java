/*
 * Robolectric tests of the driver account flows: login, registration under review, password reset,
 * logout and changing the password from the user centre. Each test starts ActivityMain, types into
 * views found through find and clicks. It then waits for a toast, or for top to return the
 * expected fragment. Results are checked against the activity's prefs and the server object, whose
 * lastCode, approve and driver helpers supply verification codes and account state. freshStack
 * clears static state before every test.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import cn.jpush.android.api.JPushInterface;

import com.elratia.android.taxi.driver.driver_utils.MD5;
import com.elratia.android.taxi.driver.user.ActivityPictureChoice;
import com.elratia.android.taxi.driver.user.Login;
import com.elratia.android.taxi.driver.user.MyOffDuty;
import com.elratia.android.taxi.driver.user.Register1;
import com.elratia.android.taxi.driver.user.RegisterShungFeng;
import com.elratia.android.taxi.driver.user.ResetPassword1;
import com.elratia.android.taxi.driver.user.ResetPassword2;
import com.elratia.android.taxi.driver.user_center.UpdatePassword;
import com.elratia.android.taxi.driver.user_center.UserCenter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 账号：登录、注册、重置密码、退出、我的信息里修改密码。 */
public class AccountJobsTest extends AppTestBase {

    @Before
    public void freshStack() {
        // listFragment is static, so it would carry fragments from the previous test's activity
        // into the next; clearing it gives every test an empty stack.
        ActivityMain.listFragment.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // 应用内广播也如新进程
    }

    @Test
    public void seedDriverLogsInToOffDutyScreenAndBindsPushOnNextStart() throws Exception {
        // The captured bytes are decoded as UTF-8, matching the stream's encoding. Autoflush puts
        // each printed line in the buffer at once.
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(requests, true, "UTF-8")); // 后台替身打印它收到的请求行
        try {
            logInAndBindPush();
            // Output stays captured until the driver_info request line appears, so every checked
            // line is in the buffer.
            waitFor("司机信息", () -> requests.toString("UTF-8").contains("/taxi_driver/driver_info.faces"));
        } finally {
            // Restored in finally so a failing wait does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // 手机号和密码在POST的表单里，不在请求行里
        String log = requests.toString("UTF-8");
        // Each expected line ends with the line separator, so the match proves nothing follows the
        // shown query. The last check proves the password hash appears in no request line.
        assertTrue(log.contains("[backend] POST /taxi_driver/chk_login.faces" + System.lineSeparator()));
        assertTrue(log.contains("[backend] POST /taxi_driver/driver_info.faces?phoneNum=" + SEED_TEL + System.lineSeparator()));
        assertTrue(log.contains("[backend] POST /taxi_driver/bindloginAcccount.faces?deviceType=a&phoneNum="
                + SEED_TEL + "&registrationID=" + JPushInterface.getRegistrationID(app()) + System.lineSeparator()));
        assertFalse(log.contains(MD5.makeMD5Str(SEED_PWD)));
    }

    private void logInAndBindPush() throws Exception {
        ActivityMain main = startMain();
        assertTrue(top(main) instanceof Login);
        assertEquals("登录", text(main, R.id.tv_title));
        logIn(main, SEED_TEL, SEED_PWD);
        waitFor("下班页", () -> top(main) instanceof MyOffDuty);
        // A successful login stores the driver code, the MD5 of the password and the phone number
        // in prefs.
        assertEquals("1", main.prefs.getString("driver_unique_code", ""));
        assertEquals(MD5.makeMD5Str(SEED_PWD), main.prefs.getString("register_pwd", ""));
        assertEquals(SEED_TEL, main.prefs.getString("login_last_phone_num", ""));
        assertEquals("星途打车司机", text(main, R.id.tv_title));
        // TOUCHMODE_MARGIN lets the sliding menu be dragged open from the screen edge; after
        // logout it is TOUCHMODE_NONE.
        assertEquals(SlidingMenu.TOUCHMODE_MARGIN, menu(main).getTouchModeAbove());
        // 登录后客服连接以该司机重连（连上与否取决于 XMPP 服务器）
        waitFor("重连客服", () -> ShadowLog.getLogsForTag("OpenFireManager").stream()
                .anyMatch(l -> l.msg.startsWith("登录Openfire")));

        String registrationId = JPushInterface.getRegistrationID(app());
        // The push binding is sent on the next start, so a second startMain is needed before the
        // server record carries this registration ID.
        startMain();
        waitFor("推送账号绑定", () -> registrationId.equals(server.driver(SEED_TEL).optString("registrationID")));
    }

    @Test
    public void loginRefusesShortFieldsAndWrongPasswordAndPrefillsPhone() throws Exception {
        // commit writes synchronously, so the value is stored before the login page reads it.
        app().getPrefs().edit().putString("register_phone_num", "13800000009").commit();
        ActivityMain main = startMain();
        assertEquals("13800000009", text(main, R.id.et_phone_num));
        // Seven digits fail the phone check, and a five-character password fails the length check.
        // Both toasts are asserted at once without waiting; only the third attempt waits for the
        // server.
        logIn(main, "1380000", SEED_PWD);
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        logIn(main, SEED_TEL, "12345");
        assertEquals("请输入长度大于6位的密码！", ShadowToast.getTextOfLatestToast());
        logIn(main, SEED_TEL, "654321");
        waitToast("密码错误");
        // A rejected login clears the password field and stays on Login.
        assertEquals("", text(main, R.id.et_pwd));
        assertTrue(top(main) instanceof Login);
    }

    @Test
    public void newDriverRegistersAndWaitsForReview() throws Exception {
        ActivityMain main = startMain();
        find(main, R.id.right_layout).performClick();
        assertEquals("用户注册", text(main, R.id.tv_title));
        type(main, R.id.et_phone_num, SEED_TEL);
        // The seed phone number is refused as already registered at the verification-code step.
        click(main, R.id.btn_get_vercode, "该手机号码已注册");
        register(main, "13700000041", "abcdef");
        assertTrue(top(main) instanceof Login);
        assertEquals("登录", text(main, R.id.tv_title));
        assertTrue(find(main, R.id.right_layout).isShown());
        // A new driver's record has available "1", and login is refused with the review toast. The
        // other tests call approve before logging in.
        assertEquals("1", server.driver("13700000041").getString("available"));
        logIn(main, "13700000041", "abcdef");
        waitToast("正在审核您的资料，暂无法操作");
    }

    @Test
    public void registerFormNamesEachMissingOrWrongField() throws Exception {
        ActivityMain main = startMain();
        main.addFragment(new RegisterShungFeng());
        idle();
        // Each row is name, plate and expected toast, in the order the form checks them: empty
        // name, a name that is not 2 to 6 Chinese characters, empty plate, bad plate format. Once
        // both fields pass, the first missing picture is reported.
        String[][] cases = { { "", "", "请输入您的姓名！" }, { "Wang", "", "名字只能为2~6个汉字！" },
                { "王小明", "粤B123", "请输入您的车牌号码！" }, { "王小明", "1234567", "车牌号码格式错误！" },
                { "王小明", "粤B12345", "请设置驾驶证图片！" } };
        for (String[] c : cases) {
            type(main, R.id.et_name_sf, c[0]);
            type(main, R.id.et_plate_number_sf, c[1]);
            find(main, R.id.btn_submit_register).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void forgottenPasswordIsResetOnServer() throws Exception {
        ActivityMain main = startMain();
        find(main, R.id.right_layout).performClick();
        register(main, "13700000042", "abcdef");
        server.approve("13700000042");
        find(main, R.id.tv_forgot_password).performClick();
        idle();
        assertTrue(top(main) instanceof ResetPassword1);
        assertEquals("密码重置", text(main, R.id.tv_title));
        type(main, R.id.et_reset_phone_num, "13700000049");
        click(main, R.id.btn_reset_get_vercode, "该手机号码未注册");
        type(main, R.id.et_reset_phone_num, "13700000042");
        // null means no toast is awaited; the code is read from the server once it has been sent.
        click(main, R.id.btn_reset_get_vercode, null);
        waitFor("验证码", () -> server.lastCode("13700000042") != null);
        type(main, R.id.et_reset_vercode, wrong(server.lastCode("13700000042")));
        click(main, R.id.btn_reset_next, "验证码错误");
        type(main, R.id.et_reset_vercode, server.lastCode("13700000042"));
        find(main, R.id.btn_reset_next).performClick();
        waitFor("第二步", () -> top(main) instanceof ResetPassword2);
        type(main, R.id.et_reset_pwd, "ghijkl");
        type(main, R.id.et_reset_pwd_again, "ghijkx");
        click(main, R.id.btn_reset_submit, "两次输入的密码不一致！");
        type(main, R.id.et_reset_pwd_again, "ghijkl");
        click(main, R.id.btn_reset_submit, "密码重置成功，请重新登录！");
        assertTrue(top(main) instanceof Login);
        // After the reset the login page is prefilled with that phone number. The old password is
        // then refused and the new one reaches the off-duty page.
        assertEquals("13700000042", text(main, R.id.et_phone_num));
        logIn(main, "13700000042", "abcdef");
        waitToast("密码错误");
        logIn(main, "13700000042", "ghijkl");
        waitFor("下班页", () -> top(main) instanceof MyOffDuty);
    }

    @Test
    public void driverLogsOutFromOffDutyScreen() throws Exception {
        ActivityMain main = startMain();
        logIn(main, SEED_TEL, SEED_PWD);
        waitFor("下班页", () -> top(main) instanceof MyOffDuty);
        find(main, R.id.Tv_exit).performClick();
        idle();
        assertTrue(top(main) instanceof Login);
        assertEquals("登录", text(main, R.id.tv_title));
        // The null default makes this fail if the key were removed; logout has to leave it stored
        // as an empty string.
        assertEquals("", main.prefs.getString("driver_unique_code", null));
        assertEquals(SlidingMenu.TOUCHMODE_NONE, menu(main).getTouchModeAbove());
        assertTrue(!main.mService.openFireManager.isLoginOpenfire);
    }

    @Test
    public void passwordIsChangedInUserCentre() throws Exception {
        ActivityMain main = startMain();
        find(main, R.id.right_layout).performClick();
        register(main, "13700000043", "abcdef");
        server.approve("13700000043");
        logIn(main, "13700000043", "abcdef");
        waitFor("下班页", () -> top(main) instanceof MyOffDuty);
        // The profile row is in the sliding menu, not in the top fragment, so it is looked up on
        // the menu view.
        menu(main).findViewById(R.id.profileLayout).performClick();
        idle();
        find(main, R.id.layout_user_center_password).performClick();
        idle();
        assertEquals("修改密码", text(main, R.id.tv_title));
        type(main, R.id.et_update_old_pwd, "abcdex");
        type(main, R.id.et_update_new_pwd, "mnopqr");
        type(main, R.id.et_update_new_pwd_again, "mnopqr");
        click(main, R.id.btn_update_password, "原密码错误");
        assertEquals("", text(main, R.id.et_update_old_pwd));
        type(main, R.id.et_update_old_pwd, "abcdef");
        click(main, R.id.btn_update_password, "密码修改成功！");
        // Both the server and the prefs now hold the MD5 of the new password, and the page is back
        // at UserCenter.
        assertEquals(MD5.makeMD5Str("mnopqr"), server.driver("13700000043").getString("password"));
        assertEquals(MD5.makeMD5Str("mnopqr"), main.prefs.getString("register_pwd", ""));
        assertTrue(top(main) instanceof UserCenter);
        assertEquals("我的信息", text(main, R.id.tv_title));
    }

    /** 在注册第一步（已打开）输入手机号、验证码、密码，再填姓名、车牌，拍照或从相册选四张证件照，提交。 */
    static void register(ActivityMain main, String tel, String pwd) throws Exception {
        type(main, R.id.et_phone_num, tel);
        click(main, R.id.btn_get_vercode, null);
        waitFor("验证码", () -> server.lastCode(tel) != null);
        // The wrong code is tried first to check the mismatch toast, then the real one from
        // server.lastCode.
        type(main, R.id.et_vercode, wrong(server.lastCode(tel)));
        type(main, R.id.et_pwd, pwd);
        find(main, R.id.checkBox1).performClick();
        click(main, R.id.bt_taxi_layout, "验证码错误");
        type(main, R.id.et_vercode, server.lastCode(tel));
        find(main, R.id.bt_taxi_layout).performClick();
        waitFor("填写信息", () -> top(main) instanceof RegisterShungFeng);
        assertEquals("填写信息", text(main, R.id.tv_title));
        type(main, R.id.et_name_sf, "王小明");
        type(main, R.id.et_plate_number_sf, "粤B12345");
        int[] pictures = { R.id.iv_driver_license, R.id.iv_car_license, R.id.iv_car_insurance, R.id.iv_car_pic };
        String[] missing = { "请设置驾驶证图片！", "请设置行驶证图片！", "请设置车保险图片！", "请设置人和车图片！" };
        // Before each picture, submit reports exactly that picture as missing. This checks both
        // the order of the checks and that each upload counted.
        for (int i = 0; i < 4; i++) {
            click(main, R.id.btn_submit_register, missing[i]);
            find(main, pictures[i]).performClick();
            // Robolectric only records started activities, so the picker is built from the
            // recorded intent and driven directly.
            Intent choice = shadowOf(main.getApplication()).getNextStartedActivity();
            Activity picker = Robolectric.buildActivity(ActivityPictureChoice.class, choice).setup().get();
            // Even indexes take a photo and odd ones choose an existing picture, so each path runs
            // twice.
            picker.findViewById(i % 2 == 0 ? R.id.btn_take_photo : R.id.btn_choose).performClick();
            ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
            // Reset so the wait below sees this upload's toast, not the previous picture's.
            ShadowToast.reset();
            // The result carries a 40 by 30 bitmap in the "data" extra; the same kind of result is
            // fed to both picker paths.
            shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
            waitToast("上传成功！");
        }
        click(main, R.id.btn_submit_register, "注册成功,请等待审核！");
    }

    /** 末位不同的验证码（输入框限长，不能多加一位） */
    static String wrong(String code) {
        // Expects a non-empty code ending in a digit. Example: "4827" becomes "4828", and "4829"
        // becomes "4820" because 9 + 1 wraps to 0.
        int last = code.charAt(code.length() - 1) - '0';
        return code.substring(0, code.length() - 1) + (last + 1) % 10;
    }

    static void logIn(ActivityMain main, String tel, String pwd) {
        // Reset so a later toast check sees only this attempt's result; this method does not wait
        // for the reply.
        ShadowToast.reset();
        type(main, R.id.et_phone_num, tel);
        type(main, R.id.et_pwd, pwd);
        find(main, R.id.btn_login).performClick();
    }

    /** 点一下，等到出现 toast（null：不等） */
    static void click(Activity a, int id, String toast) throws Exception {
        ShadowToast.reset();
        find(a, id).performClick();
        if (toast != null) {
            waitToast(toast);
        }
    }

    static void waitToast(String toast) throws Exception {
        // Goes through waitFor, labelled with the expected text, and needs an exact match with the
        // latest toast.
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 先在最上面的页面里找（登录页和注册页有同名的控件），再在整个活动里找 */
    static View find(Activity a, int id) {
        idle();
        Fragment top = ((ActivityMain) a).getSupportFragmentManager().findFragmentById(R.id.framelayout);
        // Falls back to the whole activity when there is no top fragment, its view is not built
        // yet, or the id is not inside it.
        View v = top == null || top.getView() == null ? null : top.getView().findViewById(id);
        return v != null ? v : a.findViewById(id);
    }

    /**
     * Sets the text directly rather than simulating key presses; the cast fails unless the view is
     * a TextView or a subclass such as EditText.
     */
    static void type(Activity a, int id, String s) {
        ((TextView) find(a, id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) find(a, id)).getText().toString();
    }

    /**
     * Returns the fragment shown in R.id.framelayout, or null if there is none, after idle has
     * run.
     */
    static Object top(ActivityMain main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    static SlidingMenu menu(ActivityMain main) {
        // Relies on the SlidingMenu being the first child of the content view; the cast fails
        // otherwise.
        return (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }
}
