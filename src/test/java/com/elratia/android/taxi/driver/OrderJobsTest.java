/*
 * Drives the order lifecycle on ActivityMain against the BackendServer. The second seed driver
 * logs in and gets a GPS fix, new-order pushes arrive through MyReceiver, and the driver grabs,
 * boards, meters, arrives and is paid; further tests cover cancelling, history and the
 * find-passengers list. Pushed orders show as NewOrder pages inside OrderContainer, which the
 * helpers reach by tag, by index or by order id. Countdowns, metering and reloads run on the main
 * looper, so tests step it with idle or idleFor and wrap server round trips in waitFor. Results
 * are checked both in the server's order JSON and in the local DatabaseHelper row.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.OperateType;
import com.elratia.android.taxi.driver.driver_utils.PullDownListView;
import com.elratia.android.taxi.driver.jpush.MyReceiver;
import com.elratia.android.taxi.driver.order.NewOrder;
import com.elratia.android.taxi.driver.order.OrderDetail;
import com.elratia.android.taxi.driver.order.OrderFee;
import com.elratia.android.taxi.driver.order.OrderContainer;
import com.elratia.android.taxi.driver.user.MyOffDuty;
import com.elratia.android.taxi.driver.user.MyOnDuty;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

public class OrderJobsTest extends AppTestBase {

    /** 第二个种子司机：这里的订单和收入不和别的测试混在一起。 */
    private static final String TEL = "13800000002";

    /**
     * Assigned by login() or directly by a test. closePages dereferences it after every test, so
     * each test must set it.
     */
    private ActivityMain main;

    /** 关掉还开着的订单页，停下它们的计费定时器（不然会跑进下一个测试）。 */
    @After
    public void closePages() {
        if (container() != null) {
            // Every child of the container is cast to NewOrder. NewOrder pages opened straight
            // into the activity, such as one opened from history, are finished by the second loop.
            for (Fragment f : container().getChildFragmentManager().getFragments()) {
                ((NewOrder) f).finish();
            }
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewOrder) {
                ((NewOrder) f).finish();
            }
        }
    }

    /** 像司机一样登录（到下班页），并给出第一个定位。 */
    private ActivityMain login() throws Exception {
        main = startMain();
        ((TextView) main.findViewById(R.id.et_phone_num)).setText(TEL);
        ((TextView) main.findViewById(R.id.et_pwd)).setText(SEED_PWD);
        main.findViewById(R.id.btn_login).performClick();
        waitFor("下班页", () -> top() instanceof MyOffDuty);
        // The starting point: later fixes and the distance shown on a new page are measured from
        // here.
        fix(39.9050, 116.3300);
        return main;
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The time comes from the wall clock and the elapsed nanos from the simulated clock, so
        // fixes spaced by idleFor are spaced in the platform's time as well.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** 乘客下一个等待中的订单，推送像 JPush 那样送到 MyReceiver。 */
    private int pushNewOrder(String type) throws Exception {
        // The pickup at 39.94, 116.35 lies about 4.25 km from the login fix. Roughly 3.9 km north
        // and 1.7 km east gives sqrt(15.1 + 2.9) ≈ 4.25 km, which the distance regex below
        // expects. The tip of 5 later appears on the fee page.
        int id = server.addOrder(new JSONObject().put("type", type).put("addr", "西直门").put("destination", "东直门")
                .put("lati", "39.9400").put("longti", "116.3500").put("endLati", "39.9410").put("endLongi", "116.4340")
                .put("passengerPhoneNum", "13700000009").put("tips", 5));
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, server.pushExtras(MyReceiver.ACTION_NEW_ORDER, id));
        new MyReceiver().onReceive(app(), intent);
        idle();
        return id;
    }

    private OrderContainer container() {
        // Found by the tag equal to its class name. Returns null once no order pages are open,
        // which tests check with assertNull.
        return (OrderContainer) main.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
    }

    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }

    private NewOrder page(int i) {
        return (NewOrder) container().getChildFragmentManager().getFragments().get(i);
    }

    private NewOrder pageOf(int id) {
        for (Fragment f : container().getChildFragmentManager().getFragments()) {
            // Order ids are compared as strings, e.g. 1001 matches "1001". Returns null when no
            // page holds that order.
            if (((OrderInfo) f.getArguments().getSerializable("order")).getOrderId().equals(id + "")) {
                return (NewOrder) f;
            }
        }
        return null;
    }

    private int pages() {
        return container() == null ? 0 : container().getChildFragmentManager().getFragments().size();
    }

    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** 点对话框里的“确定”。 */
    private void confirm() {
        // Clicks the newest dialog, so it must run right after the click that opens the dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        idle();
    }

    /** 推送一个订单并抢到它，返回订单号。 */
    private int grab(String type) throws Exception {
        int id = pushNewOrder(type);
        // The newest push is the last page. The wait needs both the spoken confirmation and the
        // local database row.
        page(pages() - 1).getView().findViewById(R.id.qiang_dan_layout).performClick();
        waitFor("抢单", () -> "抢单成功".equals(spoken()) && new DatabaseHelper(app()).query(id + "") != null);
        return id;
    }

    @Test
    public void newOrderShowsPageSpeaksCountsDownAndCloses() throws Exception {
        login();
        pushNewOrder("p");
        NewOrder first = page(0);
        assertEquals("西直门", text(first, R.id.tv_addr_start));
        assertEquals("东直门", text(first, R.id.tv_addr_end));
        // From the login fix to the pickup is about 4250 m, so the text must show a four-digit
        // number starting with 4.
        assertTrue(text(first, R.id.tv_distance), text(first, R.id.tv_distance).matches("乘客距离您4\\d{3}(\\.\\d+)?米"));
        assertEquals("有新的订单，从西直门到东直门", spoken());
        pushNewOrder("p");
        pushNewOrder("p");
        // Three orders have been pushed, but the page count must be 2 at this point.
        assertEquals(2, pages());
        page(1).getView().findViewById(R.id.tv_ignore).performClick();
        idle();
        assertEquals(1, pages());
        // Moves the simulated clock 31 s, past the page countdown, so the remaining page closes
        // and the container goes with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(container());
    }

    @Test
    public void grabAssignsOrderSavesItAndCallsPassenger() throws Exception {
        login();
        int count = main.prefs.getInt("on_duty_order_coumt", 0);
        int id = pushNewOrder("p");
        // Because the pages are rebuilt here, the test finds the grabbed page by order id, not by
        // index.
        pushNewOrder("p"); // 第二单来了，两页重建
        pageOf(id).getView().findViewById(R.id.qiang_dan_layout).performClick();
        waitFor("抢单", () -> "抢单成功".equals(spoken()) && new DatabaseHelper(app()).query(id + "") != null);
        JSONObject o = server.order(id);
        assertEquals(1, o.getInt("status"));
        assertEquals(2, o.getInt("driverId"));
        // The local row's status after a normal grab; a reserved grab stores 10 instead.
        assertEquals(9, new DatabaseHelper(app()).query(id + "").status);
        assertEquals(count + 1, main.prefs.getInt("on_duty_order_coumt", 0));
        TextView q = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_question);
        assertEquals("呼叫乘客：13700000009", q.getText().toString());
        // After 91 simulated seconds the ungrabbed page has timed out. The grabbed page stays open
        // and keeps its post-grab buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91)); // 第二单超时关掉，抢到的单一分钟后还是抢到的样子
        assertEquals(1, pages());
        assertEquals(View.VISIBLE, pageOf(id).getView().findViewById(R.id.received_passenger).getVisibility());
        assertEquals(View.GONE, pageOf(id).getView().findViewById(R.id.qiang_dan_layout).getVisibility());
    }

    @Test
    public void grabReservedOrderSavesItAndClosesPage() throws Exception {
        login();
        int id = grab("r");
        idle();
        assertEquals(10, new DatabaseHelper(app()).query(id + "").status);
        assertNull(container());
    }

    @Test
    public void grabCancelledOrderToastsAndCloses() throws Exception {
        login();
        int id = pushNewOrder("p");
        // The passenger cancels on the server before the driver grabs, so the grab reply is a
        // refusal and nothing is saved locally.
        server.passengerCancel(id, "不坐了");
        page(0).getView().findViewById(R.id.qiang_dan_layout).performClick();
        waitFor("答复", () -> "乘客已取消订单".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(container());
        assertNull(new DatabaseHelper(app()).query(id + ""));
        main.findViewById(R.id.tv_history).performClick();
        // After the closed page's countdown time has passed, History must still be on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // 关掉的订单页不再碰后来的页面
        assertTrue(top() instanceof History);
    }

    /** 抢单后点“接到乘客”并确认；宿主启动 NewOrder 要的计价定位服务。 */
    private NewOrder onBoard(int id) throws Exception {
        // Set before boarding because the metering flow reads this preference.
        main.prefs.edit().putInt("count_money_money", 100).commit();
        NewOrder p = pageOf(id);
        p.getView().findViewById(R.id.received_passenger).performClick();
        confirm();
        waitFor("上车", () -> server.order(id).getInt("status") == 4 && main.prefs.contains("lists"));
        Intent started;
        // Earlier started services are skipped; the loop stops at the first LocationService
        // intent. It is built by hand with that intent, because Robolectric does not run started
        // services itself.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocationService.class.getName()));
        Robolectric.buildService(LocationService.class, started).create();
        return p;
    }

    /** 车从起点开出约213米：两次定位隔10秒（LocationService 按真实时间拒绝超过100公里/小时的一步，平台按模拟时钟限定定位间隔）。 */
    private void drive() throws Exception {
        // 0.0025° of longitude at latitude 39.905 is about 0.0025 × 111.32 km × cos 39.905° ≈ 213
        // m. Over the 10 s of real and simulated time that is about 77 km/h, under the 100 km/h
        // cutoff.
        fix(39.9050, 116.3300);
        Thread.sleep(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        fix(39.9050, 116.3325);
    }

    @Test
    public void meterAddsUpFixesIntoDistanceAndFare() throws Exception {
        login();
        int id = grab("p");
        NewOrder p = onBoard(id);
        assertEquals(View.VISIBLE, p.getView().findViewById(R.id.destination_layout).getVisibility());
        assertEquals("13", main.prefs.getString("start_Price", null));
        drive();
        // The meter shows two decimals, 0.213 km → 0.21.
        waitFor("里程", () -> text(p, R.id.tv_addr_mileage_1).equals("里程费(0.21公里)"));
        assertTrue(Double.parseDouble(text(p, R.id.tv_order_total_money_1) + text(p, R.id.tv_order_total_money_fen_1)) >= 0.49);
        // The same distance must reach the server's meter record for this order.
        waitFor("上报车费", () -> server.order(id).getJSONObject("meter").getString("distance").equals("0.21"));
    }

    @Test
    public void meterMeasuresFirstFixFromStoredBoardingPoint() throws Exception {
        login();
        int id = grab("p");
        onBoard(id); // 上车点存进里程表，计价服务刚起，手里还没有上一个点
        Thread.sleep(3000);
        // 0.0004° of longitude here is about 34 m. After the 3 s sleep that is about 41 km/h, so
        // the step is accepted and the distance passes 0.03 km.
        fix(39.9050, 116.3304); // 离上车点约34米
        waitFor("里程", () -> new DatabaseHelper(app()).getById(id + "").getDistance() > 0.03);
    }

    @Test
    public void arriveOpensFeeAndCashPays() throws Exception {
        login();
        int first = grab("p");
        int id = grab("p"); // 第二单推来时两页重建
        NewOrder p = onBoard(id);
        drive();
        // Both the grabbed pages survive the countdown; only ungrabbed pages time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // 过了两页的倒计时，两页都还在
        assertEquals(2, pages());
        assertEquals(View.VISIBLE, p.getView().findViewById(R.id.destination_layout).getVisibility());
        waitFor("里程", () -> text(p, R.id.tv_addr_mileage_1).equals("里程费(0.21公里)"));
        p.getView().findViewById(R.id.destination_layout).performClick();
        confirm();
        waitFor("车费页", () -> top() instanceof OrderFee);
        Fragment fee = top();
        // The fee page shows the same 0.213 km with one decimal.
        assertEquals("里程  0.2公里", text(fee, R.id.distanceTxt));
        assertEquals("含小费 5 元", text(fee, R.id.tipview));
        assertEquals("18.0", text(fee, R.id.payPriceEdit)); // 起步价13 + 推送来的小费5
        assertEquals(3, new DatabaseHelper(app()).query(id + "").status);
        fee.getView().findViewById(R.id.bt_cash).performClick();
        waitFor("支付", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, server.order(id).getInt("status"));
        assertEquals(18, server.order(id).getDouble("payPrice"), 0);
        // Paying for the second order leaves the first grabbed order open and still cancellable.
        View a = pageOf(first).getView(); // 第一单还是抢到的样子，可以取消
        assertEquals(View.VISIBLE, a.findViewById(R.id.received_passenger).getVisibility());
        a.findViewById(R.id.cancel_orders).performClick();
        a.findViewById(R.id.confirm_layout).performClick();
        waitFor("取消", () -> server.order(first).getInt("status") == 2 && container() == null);
        assertEquals("打车费用18.0元,已支付成功！", text(openFromHistory(id), R.id.tx_payend));
    }

    private ListView list() {
        // The inner ListView, reached through the pull-down wrapper's mListView field.
        return ((PullDownListView) top().getView().findViewById(R.id.pullDownlistView)).mListView;
    }

    /** 菜单“历史订单”，点这个订单的那一行。 */
    private Fragment openFromHistory(int id) throws Exception {
        main.findViewById(R.id.tv_history).performClick();
        // The history adapter has one non-order row at each end (historyRow skips index 0 and the
        // last), so a count above 2 means at least one order has loaded.
        waitFor("历史订单", () -> top() instanceof History && list().getAdapter().getCount() > 2);
        int i = historyRow(id);
        // Passes a null view, with the position also used as the row id.
        list().performItemClick(null, i, i);
        idle();
        return top();
    }

    /** 这个订单在历史订单列表里的位置。 */
    private int historyRow(int id) {
        ListView lv = list();
        for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
            if (((DriverOrder) lv.getAdapter().getItem(i)).getId() == id) {
                return i;
            }
        }
        // Fails the test when the order is not among the loaded rows.
        throw new AssertionError("历史订单里没有 " + id);
    }

    @Test
    public void reservedOrderFromHistoryCallsAndGoesToPassenger() throws Exception {
        login();
        int id = grab("r");
        Fragment p = openFromHistory(id);
        assertTrue(p instanceof NewOrder);
        assertEquals(View.VISIBLE, p.getView().findViewById(R.id.goToPassengerLayout).getVisibility());
        p.getView().findViewById(R.id.call_passengers).performClick();
        // Calling goes out as an activity started with a tel: URI for the passenger's phone.
        assertEquals("tel:13700000009", shadowOf(main).getNextStartedActivity().getDataString());
        p.getView().findViewById(R.id.cancel_orders).performClick(); // 点了取消又返回，还是去接乘客的样子
        p.getView().findViewById(R.id.tv_back).performClick();
        assertEquals(View.GONE, p.getView().findViewById(R.id.confirm_layout).getVisibility());
        p.getView().findViewById(R.id.goToPassengerLayout).performClick();
        // The wait needs both the server status and the local page switching to the
        // received-passenger button.
        waitFor("去接乘客", () -> server.order(id).getInt("status") == 3
                && p.getView().findViewById(R.id.received_passenger).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, p.getView().findViewById(R.id.goToPassengerLayout).getVisibility());
        assertEquals(9, new DatabaseHelper(app()).query(id + "").status);
    }

    @Test
    public void cancelFromOrderPageCancelsOnServer() throws Exception {
        login();
        int id = grab("p");
        page(0).getView().findViewById(R.id.cancel_orders).performClick();
        // Asking to cancel speaks the warning before the driver confirms.
        assertEquals("取消订单将降低您的信誉度，是否取消？", spoken());
        page(0).getView().findViewById(R.id.confirm_layout).performClick();
        waitFor("取消", () -> server.order(id).getInt("status") == 2 && container() == null);
    }

    @Test
    public void onlinePayNeedsAmountAndShowsUnpaidInHistory() throws Exception {
        login();
        int id = grab("p");
        NewOrder p = onBoard(id);
        p.getView().findViewById(R.id.destination_layout).performClick();
        confirm();
        waitFor("车费页", () -> top() instanceof OrderFee);
        // After recreation the restored fee page has no order, so the app returns to MyOffDuty.
        // Fetching it again from history checks that the order can still be reached.
        mainController.recreate(); // 转屏：系统重建的车费页没有订单，随后回到下班页
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top() instanceof MyOffDuty);
        Fragment fee = openFromHistory(id); // 已到达的单从历史订单回到车费页
        // delete clears the preset amount, so the first submit finds nothing to send.
        fee.getView().findViewById(R.id.delete).performClick();
        fee.getView().findViewById(R.id.bt_submit).performClick();
        assertEquals("请输入打车费用", ShadowToast.getTextOfLatestToast());
        // A lone decimal point is not accepted: the screen stays on OrderFee.
        keys(fee, KeyEvent.KEYCODE_PERIOD); // 只按了小数点
        fee.getView().findViewById(R.id.bt_submit).performClick();
        assertTrue(top() instanceof OrderFee);
        ((TextView) fee.getView().findViewById(R.id.payPriceEdit)).setText("");
        // Typing 2, 0 and * leaves "20"; the * is ignored by the field.
        keys(fee, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_STAR); // 拨号键盘的 * 不收
        assertEquals("20", text(fee, R.id.payPriceEdit));
        fee.getView().findViewById(R.id.bt_submit).performClick();
        waitFor("提交", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("online", server.order(id).getString("payType"));
        assertEquals(5, server.order(id).getInt("status"));
        Fragment done = openFromHistory(id);
        assertEquals("打车费用20.0元,尚未支付！", text(done, R.id.tx_payend));
        // The server records the payment first, then the push tells the app, so history reloads as
        // paid.
        server.passengerPay(id); // 乘客在线支付，推送送到 MyReceiver
        Intent paid = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        paid.putExtra(JPushInterface.EXTRA_EXTRA, server.pushExtras(MyReceiver.ACTION_PASSENGER_PAY_FINISH_ORDER, id));
        new MyReceiver().onReceive(app(), paid);
        idle();
        assertEquals("打车费用20.0元,已支付成功！", text(openFromHistory(id), R.id.tx_payend));
    }

    /** 在订单金额框上按键（像键盘那样，经过它的输入方式）。 */
    private void keys(Fragment f, int... codes) {
        for (int code : codes) {
            // Each code is sent as a down then an up, so the field's key handling sees a full key
            // press.
            f.getView().findViewById(R.id.payPriceEdit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            f.getView().findViewById(R.id.payPriceEdit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void findPassengersPagesAndAcceptsOnlyOnDuty() throws Exception {
        login();
        int id = 0;
        // Eleven waiting orders; id keeps the last one added ("站台10"), which later appears at
        // position 1.
        for (int i = 0; i < 11; i++) {
            id = server.addOrder(new JSONObject().put("addr", "站台" + i).put("destination", "机场")
                    .put("lati", "39.94").put("longti", "116.35").put("endLati", "39.95").put("endLongi", "116.36"));
        }
        main.findViewById(R.id.tv_search_order).performClick();
        // The first page of the list has 12 rows.
        waitFor("找乘客", () -> top() instanceof NewOrderList && list().getAdapter().getCount() == 12);
        ListView lv = list();
        // The last row is the load-more row; clicking it loads another page.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
        waitFor("加载更多", () -> list().getAdapter().getCount() > 12);
        ((NewOrderList) top()).onRefresh();
        waitFor("刷新", () -> list().getAdapter().getCount() == 12);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("站台10", ((TextView) row.findViewById(R.id.tv_addr_start)).getText().toString());
        // Accepting while off duty only toasts; it works after switching to MyOnDuty.
        row.findViewById(R.id.btn_accept_order).performClick();
        assertEquals("您还没上班，请先上班。", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        main.findViewById(R.id.go_work).performClick();
        waitFor("上班页", () -> top() instanceof MyOnDuty);
        main.findViewById(R.id.tv_search_order).performClick();
        waitFor("找乘客", () -> top() instanceof NewOrderList && list().getAdapter().getCount() == 12);
        list().getAdapter().getView(1, null, list()).findViewById(R.id.btn_accept_order).performClick();
        // A final copy for later use. The order accepted from row 1 is the last one added, so the
        // server must assign it to driver 2.
        final int accepted = id;
        waitFor("接单", () -> top() instanceof OrderDetail);
        assertEquals(2, server.order(accepted).getInt("driverId"));
    }

    @Test
    public void backgroundPaymentShowsBeforeLocationServiceConnects() throws Exception {
        // The app state is seeded before ActivityMain is created, and ServiceLocation is made
        // unbindable. The payment dialog must therefore come from the app state alone, and it
        // formats 18.0 as "18.00".
        DriverOrder paid = new DriverOrder();
        paid.setId(1000);
        paid.setPayPrice(18.0);
        app().setBackgroudOrder(new OrderInfo());
        app().setOperateType(OperateType.passegner_pay_price.getEName());
        app().setDriverOrder(paid);
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), ServiceLocation.class)); // 还没连上
        // listFragment is static, so entries left by earlier tests are cleared before a fresh
        // activity is built.
        ActivityMain.listFragment.clear();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        TextView q = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_question);
        assertEquals("乘客已向您账户支付18.00元", q.getText().toString());
    }

    /** 订单数据变了的广播和下拉刷新都在答复之前到，两次都取第一页：之后每单只出现一次。 */
    private void reloadTwiceBeforeAnswer() throws Exception {
        // While this thread holds the server's monitor, both reloads are issued before any reply
        // can arrive.
        synchronized (server) { // 后台替身这时不答复
            app().sendBroadcast(new Intent("action_order_data_changed"));
            idle();
            // The adapter and the ListView must agree on the row count right after the
            // broadcast-triggered reload clears the data.
            assertEquals(list().getAdapter().getCount(), list().getCount()); // 列表不再拿出已清掉的行
            ((PullDownListView.OnRefreshListioner) top()).onRefresh();
        }
        waitFor("重新加载", () -> list().getAdapter().getCount() > 2);
        Thread.sleep(1000);
        idle();
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 1; i < list().getAdapter().getCount() - 1; i++) {
            // Set.add returns false for a repeated id, so a duplicated order row fails here.
            assertTrue(ids.add(((DriverOrder) list().getAdapter().getItem(i)).getId()));
        }
    }

    @Test
    public void historyAndFindPassengersReloadOnceWhenOrdersChangeDuringALoad() throws Exception {
        login();
        // One order is grabbed then cancelled, and a reserved one is grabbed. Each gives the
        // history list a different row type.
        int pin = grab("p");
        page(0).getView().findViewById(R.id.cancel_orders).performClick();
        page(0).getView().findViewById(R.id.confirm_layout).performClick();
        waitFor("取消", () -> container() == null);
        int reserved = grab("r");
        // An open order with no driver is added, so find-passengers has at least one row later.
        server.addOrder(new JSONObject().put("addr", "站台").put("lati", "39.94").put("longti", "116.35"));
        main.findViewById(R.id.tv_history).performClick();
        waitFor("历史订单", () -> top() instanceof History && list().getAdapter().getCount() > 3);
        View row = list().getAdapter().getView(historyRow(reserved), null, list());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.jiage_layout).getVisibility());
        // Passing the previous row as convertView checks that reusing the reserved row's view
        // still shows jiage_layout for the other order.
        row = list().getAdapter().getView(historyRow(pin), row, list()); // 列表把预约车那行拿给拼车单再用
        assertEquals(View.VISIBLE, row.findViewById(R.id.jiage_layout).getVisibility());
        reloadTwiceBeforeAnswer();
        // Recreating the activity returns to MyOffDuty instead of History, so the list is opened
        // again from the menu.
        main = mainController.recreate().get(); // 转屏：历史订单页由系统重建
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top() instanceof MyOffDuty);
        main.findViewById(R.id.tv_search_order).performClick();
        waitFor("找乘客", () -> top() instanceof NewOrderList && list().getAdapter().getCount() > 2);
        reloadTwiceBeforeAnswer();
    }
}
