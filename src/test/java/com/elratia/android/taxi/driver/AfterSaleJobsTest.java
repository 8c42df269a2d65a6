/*
 * Tests the order-detail and after-sale screens end to end against the stub backend. Each test
 * first builds server state: acceptedOrder creates an order and has driver 1 accept it. It then
 * logs in through the real login screen with loggedIn and drives the topmost page from top() with
 * taps, typed text and hand-built push intents. Assertions read both the on-screen text and the
 * order and driver records the server keeps, so every step that waits on a network reply goes
 * through waitFor. acceptedOrder has to run before loggedIn so that the off-duty page loads with
 * the new order as its first row.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.jpush.MyReceiver;
import com.elratia.android.taxi.driver.map.BNavigatorActivity;
import com.elratia.android.taxi.driver.order.OrderCancel;
import com.elratia.android.taxi.driver.order.OrderDetail;
import com.elratia.android.taxi.driver.order.OrderTes;
import com.elratia.android.taxi.driver.order.PassengerCancelOrder;
import com.elratia.android.taxi.driver.user.MyOffDuty;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;

/** 订单详情与售后：详情、路线、导航、取消订单、发起收款、乘客事件推送。 */
public class AfterSaleJobsTest extends AppTestBase {

    /**
     * Set by loggedIn and null before it, so openDetail and the tests that read the off-duty rows
     * need loggedIn to have run first.
     */
    private ActivityMain main;

    /** 种子司机在登录页登录，到下班页。 */
    private void loggedIn() throws Exception {
        // startMain also clears ActivityMain.listFragment, so top() cannot return a page left over
        // from an earlier test.
        main = startMain();
        ((TextView) main.findViewById(R.id.et_phone_num)).setText(SEED_TEL);
        ((TextView) main.findViewById(R.id.et_pwd)).setText(SEED_PWD);
        main.findViewById(R.id.btn_login).performClick();
        // The login reply arrives on a background thread, so the test polls until the page list
        // ends with the off-duty page.
        waitFor("下班页", () -> top() instanceof MyOffDuty);
    }

    /** ActivityMain 记下的最上层页面。 */
    private static Fragment top() {
        // Reads the static page list that ActivityMain keeps instead of the fragment manager. The
        // last entry is the page the user sees, and null comes back when no page has been added.
        List<Fragment> list = ActivityMain.listFragment;
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** 乘客下的单，已由种子司机接下（司机先前接的单）；别的测试留下的未完成单由乘客取消，下班页只有这一单。 */
    private int acceptedOrder(String type, int bondId) throws Exception {
        // The server is shared by every test in the JVM, so orders from earlier tests are still
        // there. Ids are walked upward from 1000 and the walk stops at the first id the server has
        // no record of.
        for (int i = 1000; server.order(i) != null; i++) {
            int status = server.order(i).getInt("status");
            // optInt gives 0 when driverId is missing, so orders no driver has taken are never
            // cancelled here. Status 1 is the accepted state that later assertions check, and 3
            // and 4 are also treated as unfinished.
            if (server.order(i).optInt("driverId") == 1 && (status == 1 || status == 3 || status == 4)) {
                server.passengerCancel(i, "行程有变");
            }
        }
        // These values are what the tests compare later. Start latitude 22.54 becomes the first
        // route marker and end longitude 114.03 the second. Tips 5 and peopleCount 2 show as "5"
        // and "2". passengerSex 2 shows as "女士". The bondId passed in decides whether the bond row
        // appears.
        int id = server.addOrder(new JSONObject().put("addr", "科技园南门").put("destination", "深圳北站")
                .put("lati", 22.54).put("longti", 113.95).put("endLati", 22.61).put("endLongi", 114.03)
                .put("type", type).put("passengerName", "李女士").put("passengerPhoneNum", "13700000007")
                .put("tips", 5).put("peopleCount", 2).put("bondId", bondId).put("passengerSex", 2));
        get("/taxi_driver/driverAcceptOrder.faces?driverId=1&orderId=" + id);
        // The id comes from the server, so callers use it to read the order back with
        // server.order(id).
        return id;
    }

    /**
     * Feeds the fix through Robolectric's LocationManager shadow and then idles the main looper so
     * location listeners run before the caller asserts. A current timestamp and an accuracy of 10
     * keep it a fresh fix.
     */
    private void gpsFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private String text(int id) {
        // Only works while the page that owns the view is on top. Called too early, findViewById
        // returns null and the cast throws.
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** 下班页的第一行订单（最新的单）打开详情。 */
    private void openDetail() throws Exception {
        // Order rows are added only after the off-duty list comes back from the server, so the row
        // view has to exist before it can be tapped.
        waitFor("订单行", () -> main.findViewById(R.id.layout_order_pre) != null);
        // tap sends a real touch, so the row must be laid out with a size and not be covered by
        // another view.
        tap(main, main.findViewById(R.id.layout_order_pre));
        // 性别只在 getOrderInfo 取回后由 updateUIinfo 填写：等到它，详情才是服务器上的
        waitFor("详情", () -> top() instanceof OrderDetail && text(R.id.passengerSex).matches("先生|女士"));
    }

    /**
     * performClick runs the listener at once. The idle afterwards runs anything it posted to the
     * main looper, such as a fragment transaction or a toast.
     */
    private void click(int id) {
        top().getView().findViewById(id).performClick();
        idle();
    }

    private void type(int id, String s) {
        ((TextView) top().getView().findViewById(id)).setText(s);
        idle();
    }

    /**
     * Builds the intent JPush delivers when a notification arrives. The extras come from
     * server.pushExtras for the given key and order id. MyReceiver is called directly instead of
     * through a broadcast, and the idle lets the dialogs or pages it posts appear.
     */
    private void push(String key, int id) {
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, server.pushExtras(key, id));
        new MyReceiver().onReceive(app(), intent);
        idle();
    }

    /** 最近弹出的提示框（进度框之外）。 */
    private static Dialog dialog() {
        // Walks the shown dialogs from newest to oldest. Only prompt dialogs contain
        // R.id.tv_question, which skips the progress dialogs. When nothing matches it returns
        // null, and then dialogText and the btn_enter lookups throw.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.tv_question) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.tv_question)).getText().toString();
    }

    /** 宿主这边直接调用后台（在此之前发生的事）：服务器处理完才回答。 */
    private static void get(String path) throws Exception {
        // Opening the stream sends the request and returns only after the server has answered.
        // Closing it at once keeps nothing open. The server has therefore recorded the change
        // before the app reads it.
        new URL(server.url() + path).openStream().close();
    }

    @Test
    public void offDutyRowOpensDetailWithRouteAndCall() throws Exception {
        // Type "p" with bondId 0 gives a carpool order without a bond.
        int id = acceptedOrder("p", 0);
        loggedIn();
        // The fix is set before the detail opens so that the map's own-location layer holds
        // latitude 22.55 when it is checked.
        gpsFix(22.55, 113.94);
        openDetail();
        assertEquals("拼车", text(R.id.tv_order_type));
        // The start time is compared with the server's formatted string, not a computed one, so
        // the test doesn't depend on the current clock.
        assertEquals(server.order(id).getString("createTimeStr"), text(R.id.tv_start_time));
        assertEquals("已接单", text(R.id.tv_order_status));
        assertEquals("科技园南门", text(R.id.tv_start_addr));
        assertEquals("深圳北站", text(R.id.tv_end_addr));
        assertEquals("李女士", text(R.id.tv_passenger_name));
        assertEquals("5", text(R.id.orderTip));
        assertEquals("2", text(R.id.peopleNum));
        assertEquals("女士", text(R.id.passengerSex));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.layout_bottom_btn).getVisibility());
        BaiduMap map = ((MapView) top().getView().findViewById(R.id.bmapView)).getMap();
        assertEquals(22.55, map.getLocationData().latitude, 1e-6);
        List<Overlay> route = map.getOverlays();
        // Exactly two overlays are expected, the start marker and then the end marker, and the
        // order is what the index-based checks below rely on.
        assertEquals(2, route.size());
        assertEquals(22.54, ((Marker) route.get(0)).getPosition().latitude, 1e-6);
        assertEquals(114.03, ((Marker) route.get(1)).getPosition().longitude, 1e-6);
        click(R.id.btn_call_passenger);
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700000007", call.getDataString());
    }

    @Test
    public void cancelledOrderDetailShowsReasonWithoutButtons() throws Exception {
        int id = acceptedOrder("p", 0);
        // The cancel happens before login, so the server already holds the reason "行程有变" that the
        // detail must show.
        server.passengerCancel(id, "行程有变");
        loggedIn();
        // The detail page is built by hand from the server's record and pushed with addFragment,
        // instead of through a row tap.
        OrderDetail detail = new OrderDetail();
        detail.setDriverOrder(new DriverOrder(server.order(id)));
        main.addFragment(detail);
        // Waits until the status text is filled in, since the page fills it from data that arrives
        // after the page is created.
        waitFor("详情", () -> text(R.id.tv_order_status).length() > 0);
        assertEquals("已取消", text(R.id.tv_order_status));
        assertEquals("行程有变", text(R.id.reasonTv));
        assertEquals(View.GONE, top().getView().findViewById(R.id.layout_bottom_btn).getVisibility());
    }

    @Test
    public void navigateShowsStartAndEnd() throws Exception {
        // Type "r" is a reserved order. Its detail shows the reserve time and hides the
        // carpool-only pinLayout.
        int id = acceptedOrder("r", 0);
        loggedIn();
        openDetail();
        assertEquals("预约打车", text(R.id.tv_order_type));
        assertEquals(server.order(id).getString("useTimeStr"), text(R.id.tv_reserve_time));
        assertEquals(View.GONE, top().getView().findViewById(R.id.pinLayout).getVisibility());
        click(R.id.btn_nav);
        Intent nav = shadowOf(app()).getNextStartedActivity();
        assertEquals(BNavigatorActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals(22.54, nav.getDoubleExtra("start_latitude", 0), 1e-6);
        // Builds the navigation activity from the captured intent to check that it reads the start
        // and end addresses from the extras.
        BNavigatorActivity screen = Robolectric.buildActivity(BNavigatorActivity.class, nav).setup().get();
        idle();
        assertEquals("科技园南门", ((TextView) screen.findViewById(R.id.tv_nav_start)).getText().toString());
        assertEquals("深圳北站", ((TextView) screen.findViewById(R.id.tv_nav_end)).getText().toString());
    }

    @Test
    public void navigateWithoutCoordinatesStaysOnDetail() throws Exception {
        // The order has only the two addresses, with no coordinates and no passenger fields, and
        // is accepted directly through the backend.
        int id = server.addOrder(new JSONObject().put("addr", "科技园南门").put("destination", "深圳北站"));
        get("/taxi_driver/driverAcceptOrder.faces?driverId=1&orderId=" + id);
        loggedIn();
        OrderDetail detail = new OrderDetail();
        detail.setDriverOrder(new DriverOrder(server.order(id)));
        main.addFragment(detail);
        // Waits for "先生", which is what the detail shows for this order without a passengerSex, so
        // the page's reply from the server has been applied.
        waitFor("详情", () -> text(R.id.passengerSex).equals("先生"));
        click(R.id.btn_nav);
        // No activity is recorded as started, so the navigate tap did nothing for an order without
        // coordinates.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(top() instanceof OrderDetail);
    }

    @Test
    public void rotatingOverDetailAndPaymentGoesBackToOffDuty() throws Exception {
        acceptedOrder("p", 0);
        loggedIn();
        openDetail();
        // The get-on button opens the payment page on top of the detail, so both pages are in the
        // back stack when the activity is recreated.
        click(R.id.btn_get_on);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // 后台任务就地执行，它抛出的异常（在 Android 上是崩溃）到这里
        mainController.recreate(); // 系统重建的详情和收款页没有订单，随后回到下班页
        // One second of looper time lets the recreated pages run their posted work and go back to
        // the off-duty page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reads through mainController because recreate makes a new activity, and the main field
        // still points at the old one.
        assertTrue(mainController.get().getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof MyOffDuty);
    }

    @Test
    public void cancelWithComplaintCancelsOnServerAndClosesDetail() throws Exception {
        int id = acceptedOrder("p", 0);
        loggedIn();
        openDetail();
        // Opens the cancel page over the detail. Choosing reason2Layout makes complaint text
        // mandatory.
        click(R.id.btn_cancel_order);
        assertTrue(top() instanceof OrderCancel);
        click(R.id.reason2Layout);
        click(R.id.btnCancelOrder);
        assertEquals("请输入投诉内容！", ShadowToast.getTextOfLatestToast());
        // Status is still 1 after the rejected submit, so nothing reached the server while the
        // complaint was empty.
        assertEquals(1, server.order(id).getInt("status"));
        type(R.id.complaintEdit, "到了上车点打电话没人接");
        click(R.id.btnCancelOrder);
        waitFor("取消成功", () -> "取消成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject o = server.order(id);
        // Status 2 with the reason text tied to reason2Layout, and the complaint text stored as
        // typed.
        assertEquals(2, o.getInt("status"));
        assertEquals("投诉乘客已离开或联系不上", o.getString("driverReason"));
        assertEquals("到了上车点打电话没人接", o.getString("complaint"));
        assertTrue(top() instanceof MyOffDuty);
        // A single fragment left in the manager means both the cancel page and the detail were
        // removed, not just hidden.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void askOnlinePaymentLessBond() throws Exception {
        // With bondId 3 the detail shows the bond row, and the payment page takes the bond off
        // what the driver types: 30 typed shows "25.0", and the server records price 25.0.
        int id = acceptedOrder("p", 3);
        loggedIn();
        openDetail();
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.bondId).getVisibility());
        click(R.id.btn_get_on);
        assertTrue(top() instanceof OrderTes);
        // Empty input and "0" are each turned down with their own toast before any request is
        // sent.
        click(R.id.submitPayBtn);
        assertEquals("请输入金额！", ShadowToast.getTextOfLatestToast());
        type(R.id.payPriceEdit, "0");
        click(R.id.submitPayBtn);
        assertEquals("实际金额必须大于0！", ShadowToast.getTextOfLatestToast());
        type(R.id.payPriceEdit, "30");
        assertEquals("25.0", text(R.id.payPriceTxt));
        type(R.id.payPriceEdit, "."); // 只输了小数点
        // A lone decimal point can't be parsed, and the page shows 0 instead of failing.
        assertEquals("0", text(R.id.payPriceTxt));
        type(R.id.payPriceEdit, "30");
        click(R.id.submitPayBtn);
        waitFor("提交成功", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject o = server.order(id);
        // Status 5 with payType online is the server's state for a payment requested from the
        // passenger.
        assertEquals(5, o.getInt("status"));
        assertEquals(25.0, o.getDouble("price"), 1e-6);
        assertEquals("online", o.getString("payType"));
        assertTrue(top() instanceof MyOffDuty);
    }

    @Test
    public void offDutyRowPayButtonAsksCashConfirmed() throws Exception {
        int id = acceptedOrder("p", 0);
        loggedIn();
        // Uses the pay button on the off-duty row, which goes to the payment page without opening
        // the detail.
        waitFor("订单行", () -> main.findViewById(R.id.pre_pay_btn) != null);
        tap(main, main.findViewById(R.id.pre_pay_btn));
        assertTrue(top() instanceof OrderTes);
        type(R.id.payPriceEdit, "42");
        // The cash path asks for confirmation first. Only the dialog's enter button sends the
        // request, and it ends in status 6 with the typed amount stored as payPrice 42.0.
        click(R.id.cashBtn);
        assertEquals("你确定已收取乘客现金？", dialogText());
        dialog().findViewById(R.id.btn_enter).performClick();
        waitFor("提交成功", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject o = server.order(id);
        assertEquals(6, o.getInt("status"));
        assertEquals("cash", o.getString("payType"));
        assertEquals(42.0, o.getDouble("payPrice"), 1e-6);
    }

    @Test
    public void passengerPaidPushShowsAmountCountsDownThenDetail() throws Exception {
        int id = acceptedOrder("p", 0);
        loggedIn();
        get("/taxi_driver/noticePassengerPay.faces?orderId=" + id + "&price=36.5");
        server.passengerPay(id);
        push(MyReceiver.ACTION_PASSENGER_PAY_FINISH_ORDER, id);
        // The amount in the dialog is formatted with two decimals, so 36.5 shows as "36.50".
        assertEquals("乘客已向您账户支付36.50元", dialogText());
        // After 3 seconds of looper time the confirm button still begins with "确认（", so the
        // countdown label is still counting and hasn't closed the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Button enter = (Button) dialog().findViewById(R.id.btn_enter);
        assertTrue(enter.getText().toString().startsWith("确认（"));
        // Pressing confirm opens the detail of the paid order, whose status and paid-amount rows
        // are checked next.
        enter.performClick();
        waitFor("详情", () -> top() instanceof OrderDetail && text(R.id.tv_order_status).length() > 0);
        assertEquals("已支付", text(R.id.tv_order_status));
        assertEquals("已付36.5元", text(R.id.payPriceTv));
        // The payment page opens with the amount already paid, 36.5, filled in.
        click(R.id.btn_get_on); // 已有金额，不改就提交
        assertEquals("36.5", text(R.id.payPriceTxt));
        click(R.id.submitPayBtn);
        // Submitting again reaches the server, which turns the request down, and its reply text is
        // shown as the toast.
        waitFor("答复", () -> "订单已支付".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passengerOnBoardPushOpensDetail() throws Exception {
        int id = acceptedOrder("p", 0);
        loggedIn();
        // The server records the boarding before the push arrives, so the detail opened by the
        // push reads the new status.
        server.passengerGetOn(id);
        push("passenger_confirm_get_on", id);
        assertEquals("乘客已上车", dialogText());
        // Unlike the payment push, this one opens the detail without any tap on the dialog.
        waitFor("详情", () -> top() instanceof OrderDetail && text(R.id.tv_order_status).length() > 0);
        assertEquals("乘客已上车", text(R.id.tv_order_status));
    }

    @Test
    public void passengerCancelPushShowsCancelScreenToCallAndKeepBond() throws Exception {
        int id = acceptedOrder("p", 3);
        // The driver's balance is read before the cancel so the bond can be checked as an exact
        // increase.
        double balance = server.driver(SEED_TEL).getDouble("balance");
        loggedIn();
        openDetail();
        // The cancel reason given here is what the server stores for a passenger cancel that
        // leaves the bond with the driver.
        server.passengerCancel(id, "取消订单，保证金扣留至司机账号。");
        push(MyReceiver.ACTION_PASSENGER_CANCEL_ORDER, id);
        assertTrue(top() instanceof PassengerCancelOrder);
        assertEquals("科技园南门", text(R.id.tv_start_addr));
        assertEquals("深圳北站", text(R.id.tv_end_addr));
        // On this page the first reason row is hidden and the second reason's button is shown.
        assertEquals(View.GONE, top().getView().findViewById(R.id.reason1Layout).getVisibility());
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.reason2Btn).getVisibility());
        click(R.id.callBtn);
        // The call button asks first, showing the passenger's number. Only btn_enter starts the
        // dial intent.
        assertEquals("呼叫乘客：13700000007", dialogText());
        dialog().findViewById(R.id.btn_enter).performClick();
        assertEquals("tel:13700000007", shadowOf(app()).getNextStartedActivity().getDataString());
        type(R.id.complaintEdit, "没打招呼就取消了");
        click(R.id.btnCancelOrder_);
        waitFor("取消成功", () -> "取消成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject o = server.order(id);
        assertEquals("乘客未经我同意取消，扣留保证金。", o.getString("driverReason"));
        assertEquals("没打招呼就取消了", o.getString("complaint"));
        // Balance goes up by exactly 5, the same amount the bond took off the typed price in
        // askOnlinePaymentLessBond.
        assertEquals(balance + 5, server.driver(SEED_TEL).getDouble("balance"), 1e-6); // 保证金归司机
        assertTrue(top() instanceof MyOffDuty);
        // Only the off-duty fragment remains after both the detail and the passenger-cancel page
        // are closed.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void passengerCancelOnOffDutyScreenGoesBackToIt() throws Exception {
        // No detail is opened here, so the push arrives while the off-duty page is on top.
        int id = acceptedOrder("r", 0);
        loggedIn();
        server.passengerCancel(id, "行程有变");
        push(MyReceiver.ACTION_PASSENGER_CANCEL_ORDER, id);
        assertTrue(top() instanceof PassengerCancelOrder);
        click(R.id.btnCancelOrder_);
        waitFor("取消成功", () -> "取消成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof MyOffDuty);
        // The page list and the fragment in the frame must agree, and the title must be back to
        // the off-duty page's.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof MyOffDuty);
        assertEquals("星途打车司机", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
    }
}
