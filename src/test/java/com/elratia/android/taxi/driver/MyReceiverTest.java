/*
 * Checks how MyReceiver turns a JPush "notification received" intent into app broadcasts. push
 * builds that intent with the extras JSON the server produces and calls onReceive directly. listen
 * registers a receiver that records the new-order and passenger-cancel broadcasts in received.
 * listen must run before push, and the idle inside push lets those broadcasts reach the receiver
 * before the test asserts.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.jpush.MyReceiver;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

public class MyReceiverTest extends AppTestBase {

    /**
     * A new list for each test, since JUnit makes a fresh instance per test method.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private void listen() {
        // Only these two actions are recorded; any other broadcast MyReceiver sends is ignored
        // here.
        IntentFilter filter = new IntentFilter("elratia_socket_broadcast_new_order");
        filter.addAction("elratia_socket_broadcast_passenger_cancel_order_notice");
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void push(String extras) {
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        // Passing null leaves EXTRA_EXTRA out entirely, which is the case the last test covers.
        if (extras != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        }
        new MyReceiver().onReceive(app(), intent);
        idle();
    }

    @Test
    public void newOrderNotificationBroadcastsItsOrder() throws Exception {
        listen();
        String extras = server.pushExtras(MyReceiver.ACTION_NEW_ORDER, 1001);
        push(extras);
        assertEquals(1, received.size());
        OrderInfo order = (OrderInfo) received.get(0).getSerializableExtra("newOrder");
        // The extras hold the order as a JSON string under the action key, so the text is parsed
        // twice: once for the outer object, then again for the string under ACTION_NEW_ORDER.
        JSONObject sent = new JSONObject(new JSONObject(extras).getString(MyReceiver.ACTION_NEW_ORDER))
                .getJSONObject("newOrder");
        assertEquals("1001", order.getOrderId());
        assertEquals(sent.getString("addr"), order.getFromStr());
        assertEquals(sent.getString("destination"), order.getToStr());
    }

    @Test
    public void cancelNoticeWithAnEmptyCoordinateIsStillBroadcast() throws Exception {
        listen();
        // An empty lati beside a real longti: the test expects the cancel broadcast to go out
        // anyway.
        int id = server.addOrder(new JSONObject().put("addr", "西直门").put("lati", "").put("longti", "116.35"));
        push(server.pushExtras(MyReceiver.ACTION_PASSENGER_CANCEL_ORDER, id));
        assertEquals(1, received.size());
        // The broadcast carries a DriverOrder under "cancelOrder" whose id equals the id the
        // server returned.
        assertEquals(id, (int) ((DriverOrder) received.get(0).getSerializableExtra("cancelOrder")).getId());
    }

    @Test
    public void notificationWithoutExtrasBroadcastsNothing() {
        listen();
        push(null);
        assertTrue(received.isEmpty());
    }
}
