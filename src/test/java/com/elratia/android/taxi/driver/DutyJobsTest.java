/*
 * Tests the driver's duty cycle against the stub backend: logging in to the off-duty page, going
 * on and off duty, the on-duty list of reserved orders and its counters, GPS fixes reaching the
 * server, the notice page and network changes. Orders are created and accepted over HTTP with get
 * before the app logs in. Results are read from the server's records, the preferences at
 * main.prefs and the fragment shown in R.id.framelayout. Here top() asks the fragment manager, not
 * the static page list.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.jpush.MyReceiver;
import com.elratia.android.taxi.driver.order.NewOrder;
import com.elratia.android.taxi.driver.order.OrderContainer;
import com.elratia.android.taxi.driver.settings.WebPage;
import com.elratia.android.taxi.driver.user.MyOffDuty;
import com.elratia.android.taxi.driver.user.MyOnDuty;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

public class DutyJobsTest extends AppTestBase {

    /**
     * Set by loginToOffDuty, so every other helper except get and acceptedOrder needs it to have
     * run.
     */
    private ActivityMain main;

    /** 新用户：打开 ActivityMain，在登录页输入种子司机的手机号和密码，点“登录”，等到下班页。 */
    private void loginToOffDuty() throws Exception {
        main = startMain();
        ((TextView) main.findViewById(R.id.et_phone_num)).setText(SEED_TEL);
        ((TextView) main.findViewById(R.id.et_pwd)).setText(SEED_PWD);
        main.findViewById(R.id.btn_login).performClick();
        waitFor("下班页", () -> top() instanceof MyOffDuty);
    }

    /**
     * Assumes the off-duty page is showing, since go_work lives only there.
     */
    private void goOnDuty() throws Exception {
        main.findViewById(R.id.go_work).performClick();
        waitFor("上班页", () -> top() instanceof MyOnDuty);
    }

    private Fragment top() {
        // Returns the fragment currently placed in the main frame, or null before any page is
        // added.
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole body byte by byte and decodes it as UTF-8. Tests use it both to make server
     * changes and to read JSON replies.
     */
    private static String get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            return out.toString("UTF-8");
        }
    }

    /** 乘客下单（type p 或 r），种子司机接单；返回订单号。 */
    private static int acceptedOrder(String type) throws Exception {
        // Coordinates are sent as strings. The order is accepted by driver 1, the seed driver.
        int id = server.addOrder(new JSONObject().put("type", type).put("addr", "西单").put("destination", "东单")
                .put("lati", "39.9").put("longti", "116.37").put("endLati", "39.91").put("endLongi", "116.41"));
        get("/taxi_driver/driverAcceptOrder.faces?driverId=1&orderId=" + id);
        return id;
    }

    @Test
    public void offDutyScreenShowsNameTodaysIncomeAndSysInfo() throws Exception {
        // The order is accepted, boarded and priced at 23.5 cash, so today's income is at least
        // 23.5. The exact figure is read back from the server because earlier tests may have added
        // more.
        int id = acceptedOrder("p");
        get("/taxi_driver/getOn.faces?driverId=1&orderId=" + id);
        get("/taxi_driver/submitOrderPrice.faces?driverId=1&orderId=" + id + "&fee=23.5&payType=cash");
        String income = new JSONObject(get("/taxi_driver/currentIncomCome.faces?driverId=1")).getString("income");
        assertTrue(Double.parseDouble(income) >= 23.5);
        loginToOffDuty();
        waitFor("今日收入", () -> text(R.id.incomeTxt).equals("今天已挣了￥" + income));
        // Both the service account and the latest notice id, 2, are fetched after login.
        waitFor("客服和公告", () -> app().getServicePassenger() != null && app().getNewIds() == 2);
        assertEquals("张师傅", text(R.id.driverNameTxt));
        assertEquals("13900000000", app().getServicePassenger().getPhoneNum());
        // The car code comes from a later driver-info refresh, not from the login reply.
        waitFor("司机信息刷新", () -> main.getCurDriver().getCarCode() != null);
        assertEquals("京B12345", main.getCurDriver().getCarCode());
    }

    @Test
    public void goOnDutyIsRecordedAndOpensTheOnDutyScreen() throws Exception {
        loginToOffDuty();
        // The off-duty fragment is kept so its GetDriverInfo can be run after the page has been
        // replaced.
        MyOffDuty offDuty = (MyOffDuty) top();
        goOnDuty();
        assertTrue(server.driver(SEED_TEL).getBoolean("onDuty"));
        assertTrue(main.getCurDriver().isOnDuty());
        // 上班之前取的司机信息晚到：它不改上班的标记
        get("/taxi_driver/setOnDuty.faces?driverId=1&onDuty=false"); // 服务器那时的答复
        // The stale request runs on its own thread and the test joins it. The idle then applies
        // what it posted to the main looper, and neither the on-duty flag nor the button label may
        // change.
        Thread late = new Thread(offDuty.new GetDriverInfo());
        late.start();
        late.join();
        idle();
        assertTrue(main.getCurDriver().isOnDuty());
        assertEquals("下班", text(R.id.xiabanbutton));
    }

    @Test
    public void onDutyScreenCountsAndListsReservedOrders() throws Exception {
        int reserved = acceptedOrder("r");
        int notLocal = acceptedOrder("r");
        loginToOffDuty();
        // The count is put in the preferences before going on duty, so the label reads 2 orders.
        main.prefs.edit().putInt("on_duty_order_coumt", 2).commit();
        // Only the order in reserved gets a local database row. notLocal is listed from the server
        // but has none, and tapping it leaves the on-duty page.
        new DatabaseHelper(app()).insert(new Order(0, SEED_TEL, 1, System.currentTimeMillis(), "西单", "东单",
                39.9, 116.37, 39.91, 116.41, 0, 1, "13700000000", reserved + "", null));
        goOnDuty();
        ListView list = (ListView) main.findViewById(R.id.listview);
        waitFor("预约单", () -> list.getAdapter().getCount() > 0);
        assertEquals("已预约到（" + list.getAdapter().getCount() + "）单", text(R.id.bill));
        assertEquals("已抢到2单", text(R.id.tv_count_order));
        // After just over a second the elapsed label still shows 0 hours 0 minutes, but
        // on_duty_time has already counted.
        Thread.sleep(1100);
        idle();
        assertEquals("已上班:0小时0分钟", text(R.id.workview));
        assertTrue(main.prefs.getInt("on_duty_time", 0) > 0);
        mainController.pause().resume(); // 比如从客服聊天回来
        int before = main.prefs.getInt("on_duty_time", 0);
        Thread.sleep(3000);
        idle();
        int seconds = main.prefs.getInt("on_duty_time", 0) - before;
        // A gain of 2 to 4 seconds in 3 seconds fails if the pause and resume left the timer
        // stopped or counting twice.
        assertTrue("3秒计了" + seconds, seconds >= 2 && seconds <= 4);

        // Each tap flips acceptOrderType between realTime and all, and the label follows.
        main.findViewById(R.id.shishibutton).performClick();
        assertEquals("实时", text(R.id.shishibutton));
        assertEquals("realTime", main.prefs.getString("acceptOrderType", null));
        main.findViewById(R.id.shishibutton).performClick();
        assertEquals("all", main.prefs.getString("acceptOrderType", null));

        shadowOf(list).performItemClick(row(list, notLocal));
        idle();
        assertTrue(top() instanceof MyOnDuty);
        shadowOf(list).performItemClick(row(list, reserved));
        idle();
        assertTrue(top() instanceof NewOrder);
        // The new-order page receives the order id in its arguments under appoint_order_id.
        assertEquals(reserved, top().getArguments().getInt("appoint_order_id"));
    }

    @Test
    public void onDutyListChangesOnlyOnTheMainThread() throws Exception {
        acceptedOrder("r");
        loginToOffDuty();
        goOnDuty();
        ListView list = (ListView) main.findViewById(R.id.listview);
        waitFor("预约单", () -> list.getCount() > 0);
        Object shown = list.getAdapter().getItem(0);
        // A second reserved order is created after the list is shown, so a reload must put it at
        // the top.
        int id = acceptedOrder("r");
        ShadowLog.clear();
        Intent changed = new Intent("action_order_data_changed");
        // The receivers are called directly on the test thread without idling, so the reload runs
        // while the main looper stays stopped.
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(changed)) {
            r.onReceive(main, changed); // 后台重新加载，主线程先不跑
        }
        // Polls the log for up to 750 times 20 ms, 15 seconds, until the page logs that the
        // background reload has finished.
        for (int i = 0; i < 750 && ShadowLog.getLogsForTag("MyOnDuty").stream()
                .noneMatch(l -> l.msg.equals("send notice list refresh")); i++) {
            Thread.sleep(20);
        }
        // Until the main looper runs, the adapter still returns the very same item object, so no
        // background thread has touched the list.
        assertTrue(shown == list.getAdapter().getItem(0));
        idle();
        assertEquals(id, (int) ((DriverOrder) list.getAdapter().getItem(0)).getId());
        // The adapter count and the list's own count match, so the list was told about the change.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    /**
     * Finds the row showing the given order id and throws if it isn't listed.
     */
    private static int row(ListView list, int orderId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DriverOrder) list.getAdapter().getItem(i)).getId() == orderId) {
                return i;
            }
        }
        throw new AssertionError("没有列出订单 " + orderId);
    }

    @Test
    public void goOffDutyIsRecordedResetsCountersAndNewOrdersStillArrive() throws Exception {
        loginToOffDuty();
        // A nonzero count is set before going on duty so that its reset to 0 after going off duty
        // can be seen.
        main.prefs.edit().putInt("on_duty_order_coumt", 3).commit();
        goOnDuty();
        Thread.sleep(1100);
        idle();
        main.findViewById(R.id.xiabanbutton).performClick();
        waitFor("下班页", () -> top() instanceof MyOffDuty);
        // No registered receiver for the order-change broadcast may belong to MyOnDuty once that
        // page has closed.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("action_order_data_changed")).stream()
                .noneMatch(r -> r.getClass().getEnclosingClass() == MyOnDuty.class)); // 关掉的上班页不再收广播
        assertFalse(server.driver(SEED_TEL).getBoolean("onDuty"));
        waitFor("下班状态", () -> !main.getCurDriver().isOnDuty());
        Thread.sleep(1100);
        idle();
        // A fix is given before the push, and a new-order push that arrives off duty still opens
        // the order container.
        fix(39.91, 116.41);
        int id = server.addOrder(new JSONObject().put("addr", "王府井").put("destination", "三里屯"));
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        push.putExtra(JPushInterface.EXTRA_EXTRA, server.pushExtras(MyReceiver.ACTION_NEW_ORDER, id));
        new MyReceiver().onReceive(app(), push);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName()) != null);
        assertEquals(0, main.prefs.getInt("on_duty_order_coumt", -1));
        assertEquals(0, main.prefs.getInt("on_duty_time", -1));
    }

    private LocationClient locationClient() {
        // Reads the service's private mLocClient field by reflection to reach its geocoder.
        return ReflectionHelpers.getField(main.mService, "mLocClient");
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    @Test
    public void gpsFixWithAnAddressIsUploaded() throws Exception {
        loginToOffDuty();
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, "北京市西城区西单北大街");
        a.setLocality("北京市");
        // The shadow geocoder returns this address, so the fix comes back as a BDLocation with
        // that address. The server receives latitude, longitude and the locality as cityCode.
        shadowOf(locationClient().getGeocoder()).setFromLocation(Collections.singletonList(a));
        fix(39.9123, 116.3745);
        BDLocation cur = main.mService.getCurrentlocation();
        assertEquals(39.9123, cur.getLatitude(), 1e-9);
        assertEquals("北京市西城区西单北大街", cur.getAddrStr());
        waitFor("上传位置", () -> server.driver(SEED_TEL).optDouble("lati") == 39.9123);
        JSONObject d = server.driver(SEED_TEL);
        assertEquals(116.3745, d.getDouble("longti"), 1e-9);
        assertEquals("北京市", d.getString("cityCode"));
    }

    @Test
    public void gpsFixWithoutAnAddressIsKeptButNotUploaded() throws Exception {
        loginToOffDuty();
        // No geocoder result is set here. The fix is kept in the service and saved to preferences
        // as the string "31.2304", but after 300 ms the server still has a different latitude.
        fix(31.2304, 121.4737);
        assertEquals(31.2304, main.mService.getCurrentlocation().getLatitude(), 1e-9);
        assertEquals("31.2304", main.prefs.getString("location_last_latitude", null));
        Thread.sleep(300);
        idle();
        assertNotEquals(31.2304, server.driver(SEED_TEL).optDouble("lati"), 1e-9);
    }

    @Test
    public void noticeRowOpensTheLatestNewsAndMarksItRead() throws Exception {
        loginToOffDuty();
        waitFor("公告编号", () -> app().getNewIds() == 2);
        // Opens a WebPage for the latest notice, id 2, and records "2" as the last notice read.
        main.findViewById(R.id.noticeLayout).performClick();
        idle();
        assertTrue(top() instanceof WebPage);
        String url = shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl();
        assertEquals(server.url() + "/taxi_passenger/newsShow.faces?newsId=2", url);
        assertTrue(get(url.substring(server.url().length())).contains("关于规范收费的通知"));
        assertEquals("2", app().getLastNewsId());
        // recreate builds a new activity, so main is reassigned. The rebuilt page must load the
        // same notice URL again.
        main = mainController.recreate().get(); // 转屏：系统重建页面
        idle();
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void networkLossIsCountedAndItsReturnReconnects() {
        // Records every broadcast that asks the chat connection to reconnect.
        final List<Intent> reconnects = new ArrayList<Intent>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reconnects.add(intent);
            }
        }, new IntentFilter("action_reconnect_openfire"));
        // Lists ActivityMain as the top task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), ActivityMain.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();

        // A change broadcast while connected counts nothing and asks for no reconnect.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(reconnects.isEmpty());
        shadowOf(cm).setActiveNetworkInfo(null);
        // Two broadcasts without a network count 2 losses. The next broadcast with the network
        // back asks for one reconnect and resets the count to 0.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(2, app().getReceivedNetworkNotAvailableCount());
        assertTrue(reconnects.isEmpty());
        shadowOf(cm).setActiveNetworkInfo(connected);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, reconnects.size());
        assertEquals(0, app().getReceivedNetworkNotAvailableCount());
    }

    @Test
    public void networkLossWithNoTaskListedIsCounted() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // 也没有列出的任务（只有后台组件在跑）
        // Even with no running task listed, the loss is still counted.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, app().getReceivedNetworkNotAvailableCount());
    }
}
