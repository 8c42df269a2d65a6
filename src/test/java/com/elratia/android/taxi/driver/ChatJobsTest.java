/*
 * Tests the in-app chat with customer service against a local XMPP server started by a shell
 * script before the class. A Smack connection logs in as the service account and puts every
 * incoming message with a body into toService. Tests log the app in through the login screen with
 * logIn, which waits until the app's OpenFireManager reports a login. They then check the service
 * entry, sent and received messages, notifications while the chat is hidden, and reconnection. The
 * service connection is shared by all tests and closed after the class, while the base class
 * disconnects the app's own connection after each test.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.driver.im.ActivityFormClient;
import com.elratia.android.taxi.driver.im.OpenFireManager;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

/** 与客服聊天：prosody（stubs/xmpp/prosody.sh，代替 Openfire）上，一个普通的 XMPP 客户端扮演客服 13900000000。 */
public class ChatJobsTest extends AppTestBase {

    /**
     * Shared by every test in the class, opened in startXmpp and closed in stopClient.
     */
    static XMPPTCPConnection service;
    /**
     * Filled on Smack's listener thread and read from the test thread, which is why a concurrent
     * queue is used.
     */
    static final LinkedBlockingQueue<Message> toService = new LinkedBlockingQueue<Message>();
    ActivityMain main;

    @BeforeClass
    public static void startXmpp() throws Exception {
        // Standard error is merged into standard output, so the script's whole output becomes the
        // message of the assertion when the exit code isn't 0.
        Process p = new ProcessBuilder("bash", "stubs/xmpp/prosody.sh", "start").redirectErrorStream(true).start();
        // The "\\A" delimiter makes the whole stream a single token, so next() reads everything
        // the script printed.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(out, 0, p.waitFor());
        // A plain connection to the local port 5222 with security disabled, logged in with the
        // service account's credentials.
        service = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword("13900000000", "service-secret").setSecurityMode(SecurityMode.disabled).build());
        service.addAsyncStanzaListener(s -> toService.add((Message) s), MessageWithBodiesFilter.INSTANCE);
        service.connect().login();
    }

    @AfterClass
    public static void stopClient() {
        service.disconnect();
    }

    @Test
    public void serviceEntryOpensChatLoggedInOrAfterConnectingAndAsksLoggedOutToLogIn() throws Exception {
        main = startMain();
        // Before any login, the service entry only shows a toast.
        main.findViewById(R.id.tv_service).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        OpenFireManager im = logIn("13800000001");
        // The service account's details come from the backend after login, and the entry needs
        // them before it can open the chat.
        waitFor("客服账号", () -> app().getServicePassenger() != null);
        main.findViewById(R.id.tv_service).performClick();
        assertChat(shadowOf(app()).getNextStartedActivity());

        // After the disconnect, a tap starts nothing at once. The app connects again and only then
        // opens the chat, which the loop below waits for.
        im.disConnection();
        waitFor("断开", () -> !im.isLoginOpenfire);
        main.findViewById(R.id.tv_service).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand out the intent it removed, since
        // getNextStartedActivity returns each intent only once.
        waitFor("连上后打开聊天", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertTrue(im.isLoginOpenfire);
        assertChat(started[0]);
    }

    @Test
    public void sentMessageReachesServiceAndItsAnswerShows() throws Exception {
        main = startMain();
        logIn("13800000001");
        waitFor("客服账号", () -> app().getServicePassenger() != null);
        main.findViewById(R.id.tv_service).performClick();
        ActivityFormClient chat = Robolectric.buildActivity(ActivityFormClient.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        ((TextView) chat.findViewById(R.id.et_form_client_input)).setText("你好，我的订单");
        chat.findViewById(R.id.btn_form_client_send).performClick();
        waitFor("客服收到", () -> !toService.isEmpty());
        Message got = toService.poll();
        assertEquals("你好，我的订单", got.getBody());
        // The app's chat user is the phone number with "d" added.
        assertEquals("13800000001d", got.getFrom().getLocalpartOrNull().toString());

        // Twenty replies sent back to back. The list must end with 21 rows, the driver's message
        // plus all twenty replies in the order sent.
        for (int i = 1; i <= 20; i++) { // 接连几条回答
            service.sendStanza(service.getStanzaFactory().buildMessageStanza().to(got.getFrom())
                    .ofType(Message.Type.chat).setBody("客服已收到" + i).build());
        }
        ListView lv = (ListView) chat.findViewById(R.id.lv_form_client_msg);
        waitFor("客服的回答", () -> lv.getAdapter().getCount() == 21);
        assertTrue(shown(lv, 0).endsWith("你好，我的订单"));
        assertTrue(shown(lv, 1).startsWith("客服"));
        for (int i = 1; i <= 20; i++) {
            assertTrue(shown(lv, i), shown(lv, i).endsWith("客服已收到" + i));
        }
        // No notification is posted while the chat screen is showing.
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void messageWhileChatHiddenNotifiesAndOpeningShowsIt() throws Exception {
        main = startMain();
        logIn("13800000001");
        waitFor("客服账号", () -> app().getServicePassenger() != null);
        // Sent while no chat screen is open, so the app should post exactly one notification
        // instead of showing it.
        service.sendStanza(service.getStanzaFactory().buildMessageStanza()
                .to(JidCreate.entityBareFrom("13800000001d@localhost"))
                .ofType(Message.Type.chat).setBody("请到东门接客").build());
        waitFor("通知", () -> notifications().getAllNotifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("请到东门接客", shadowOf(n).getContentText());
        // The notification's content intent must open the same chat as the service entry, and the
        // built chat shows the message as its first row.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertChat(open);
        ActivityFormClient chat = Robolectric.buildActivity(ActivityFormClient.class, open).setup().get();
        assertTrue(shown((ListView) chat.findViewById(R.id.lv_form_client_msg), 0).endsWith("请到东门接客"));
    }

    @Test
    public void logInOnDutyAndExitReconnectAndDisconnectWrongPasswordRefused() throws Exception {
        main = startMain();
        OpenFireManager im = logIn("13800000001");
        // Exiting to the login page must also close the chat connection.
        main.findViewById(R.id.Tv_exit).performClick();
        waitFor("退出后断开", () -> !im.isLoginOpenfire);

        // 13800000002 没有客服聊天账号：登录被拒，不崩溃，也不打开聊天
        logInOnly("13800000002");
        // After 3 seconds the login for an account without chat has still not happened and no chat
        // was started.
        main.findViewById(R.id.tv_service).performClick();
        Thread.sleep(3000);
        idle();
        assertFalse(im.isLoginOpenfire);
        assertNull(shadowOf(app()).getNextStartedActivity());
        main.findViewById(R.id.Tv_exit).performClick();
        idle();
        logIn("13800000001");
        im.disConnection();
        waitFor("断开", () -> !im.isLoginOpenfire);
        // Going on duty has to bring the chat connection back after the earlier disconnect.
        main.findViewById(R.id.go_work).performClick();
        waitFor("上班后重新连上", () -> im.isLoginOpenfire);
    }

    /** 在登录页输入手机号和密码点“登录”，等到登录成功并连上客服聊天。 */
    private OpenFireManager logIn(String tel) throws Exception {
        logInOnly(tel);
        // The OpenFireManager belongs to the bound ServiceLocation, so the same object is watched
        // across logouts and new logins.
        OpenFireManager im = main.mService.openFireManager;
        waitFor("登录Openfire", () -> im.isLoginOpenfire);
        return im;
    }

    private void logInOnly(String tel) throws Exception {
        ((TextView) main.findViewById(R.id.et_phone_num)).setText(tel);
        ((TextView) main.findViewById(R.id.et_pwd)).setText(SEED_PWD);
        main.findViewById(R.id.btn_login).performClick();
        // The go_work button exists only on the off-duty page, so its presence shows that the
        // login went through.
        waitFor("登录", () -> main.findViewById(R.id.go_work) != null);
    }

    /**
     * Checks the extras the chat screen needs: the service nickname and account, the driver's chat
     * user and the service's user id 100.
     */
    private static void assertChat(Intent intent) {
        assertEquals(ActivityFormClient.class.getName(), intent.getComponent().getClassName());
        assertEquals("客服", intent.getStringExtra("THE_OTHER_USER_NICKNAME"));
        assertEquals("13900000000", intent.getStringExtra("THE_OTHER_USER_USERNAME"));
        assertEquals("13800000001d", intent.getStringExtra("USERID"));
        assertEquals(100, intent.getIntExtra("THE_OTHER_USER_USERID", 0));
    }

    private static String shown(ListView lv, int i) {
        ListAdapter a = lv.getAdapter();
        // getView with a null convertView builds a fresh row from the adapter, and each row is a
        // single TextView.
        return ((TextView) a.getView(i, null, lv)).getText().toString();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
