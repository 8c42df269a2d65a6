/*
 * Shared setup for the Robolectric tests. A single stub backend is started when the class loads
 * and is shared by every test in the JVM. Its URL is put into system properties that the app reads
 * as its server settings. startMain clears the page list, binds a ServiceLocation built by
 * Robolectric and launches ActivityMain. The bound service is kept so the @After method can close
 * its chat connection. tap, idle and waitFor move the main looper, so work posted by background
 * threads is seen only when one of them runs.
 */
package com.elratia.android.taxi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** 测试的公共部分：后台替身服务器（每个 JVM 一个），设置指向本机，宿主的一份（绑定服务），等待异步任务。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    /**
     * The seed driver account that every login test uses.
     */
    public static final String SEED_TEL = "13800000001";
    public static final String SEED_PWD = "123456";

    /**
     * Static, so orders and driver records built by one test stay visible to later tests and later
     * test classes.
     */
    protected static final BackendServer server = BackendServer.start(0);

    static {
        // The static block runs before any test in a subclass builds ActivityMain, so the app
        // reads these addresses from its first start.
        System.setProperty("server.url", server.url());
        System.setProperty("server.url.https", server.url());
        System.setProperty("openfire.url", "127.0.0.1");
        System.setProperty("openfire.domain", "localhost");
    }

    /**
     * The service from the latest bindServiceLocation call, or null if none was bound.
     * endChatSession reads it.
     */
    private ServiceLocation boundService;
    /** ActivityMain 的生命周期（暂停、恢复） */
    protected ActivityController<ActivityMain> mainController;

    /** 测试结束时断开它的客服聊天连接（如同进程结束），免得它还登录在 XMPP 服务器上收到后面测试的消息。 */
    @After
    public void endChatSession() {
        if (boundService != null) {
            boundService.openFireManager.disConnection();
        }
    }

    protected DriverApp app() {
        return (DriverApp) RuntimeEnvironment.getApplication();
    }

    /** 像 Android 一样创建 ServiceLocation 并交给 bindService。 */
    protected ServiceLocation bindServiceLocation() {
        // create() runs onCreate. The binder from onBind is registered with the shadow
        // application, so the app's own bindService call receives this same instance.
        ServiceLocation service = Robolectric.buildService(ServiceLocation.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ServiceLocation.class),
                service.onBind(new Intent(app(), ServiceLocation.class)));
        return boundService = service;
    }

    /** 在演示期检查之后直接打开 ActivityMain（Android 在启动页之后就是这样做的）。 */
    protected ActivityMain startMain() {
        ActivityMain.listFragment.clear(); // 新的进程里页面表是空的
        bindServiceLocation();
        // setup takes the activity through create, start, resume and visible before the looper is
        // idled.
        mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return mainController.get();
    }

    /** 像手指一样点在视图中间：事件从窗口分发下去，没有大小或被盖住的视图收不到。 */
    protected static void tap(Activity activity, View v) {
        // Advancing 50 ms runs a frame, so the view has been measured and laid out before its size
        // and position are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // 一帧：测量和布局
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            throw new AssertionError("没有大小，点不到：" + v);
        }
        // Taps the centre of the view. A view at window position (0, 100) that is 360 by 80 is
        // touched at (180, 140).
        tapAt(activity, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
    }

    /** 在窗口的 (x, y) 处点一下 */
    protected static void tapAt(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart reach the views as a click, through the
        // same dispatch as a real finger.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 让主线程跑着，直到条件成立（后台线程上的 AsyncTask、网络请求）。 */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because background threads take real time. The
        // condition is checked after each idle, and between tries the test sleeps 20 ms so those
        // threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("超时：" + what);
    }
}
