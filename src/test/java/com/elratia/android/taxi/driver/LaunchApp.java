/*
 * Runs the driver app under Robolectric as a hand-started launch harness. A static block starts a
 * BackendServer and points the app's server properties at it. launch() then does three things in
 * order: it registers the host-side services, opens the launcher activity (or the one named by
 * app.activity), and optionally fills the login form from app.login. It then loops for app.runMs
 * milliseconds, draining the main looper and opening each activity the app starts. At the end it
 * prints the visible text tree of the last activity and writes a PNG of its window under
 * target/screenshots.
 */
package com.elratia.android.taxi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * 启动应用：先起后台替身服务器，再像 Android 一样启动 DriverApp 和启动页（或 -Dapp.activity 指定的页面），
 * -Dapp.login=手机号:密码 在登录页登录；做宿主该做的事（创建并绑定 ServiceLocation，回应 TextToSpeech 初始化），运行几秒，打印屏幕上的文字并截图。
 * mvn test 不会跑它：mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Started once, when the class initialises; launch() stops it only after the screenshot is
     * written, so an exception earlier in launch leaves it running.
     */
    static BackendServer server;

    static {
        // Port 0 lets the server choose a free port. The properties are set in the static block so
        // they are already in place before launch() builds any activity.
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        System.setProperty("server.url.https", server.url());
        System.setProperty("openfire.url", "127.0.0.1");
        System.setProperty("openfire.domain", "localhost");
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("app.activity");
        // A missing or empty app.activity falls back to the package's launcher intent. Otherwise
        // the name is resolved inside this test's package, e.g. -Dapp.activity=ActivityMain loads
        // com.elratia.android.taxi.driver.ActivityMain.
        Intent intent = name == null || name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, Class.forName(getClass().getPackage().getName() + "." + name));
        System.out.println("启动: " + intent);
        // Registered before the first activity is built, so a bindService call made during that
        // activity's setup resolves to the ServiceLocation binder.
        hostServices(app);
        Activity current = open(intent);
        String login = System.getProperty("app.login");
        // The form is filled only when the first screen is ActivityMain. app.login is split at ':'
        // into phone and password, in that order.
        if (login != null && current instanceof ActivityMain) {
            // 像司机一样在登录页输入手机号和密码，点“登录”
            String[] telPwd = login.split(":");
            ((TextView) current.findViewById(R.id.et_phone_num)).setText(telPwd[0]);
            ((TextView) current.findViewById(R.id.et_pwd)).setText(telPwd[1]);
            current.findViewById(R.id.btn_login).performClick();
        }
        // Defaults to 4000 ms of wall time. Each 50 ms pass idles the looper and follows one
        // started activity, and current is replaced each time, so the last activity opened is the
        // one dumped and captured.
        long end = System.currentTimeMillis() + Long.getLong("app.runMs", 4000);
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Implicit intents with no component, such as a dial intent, are skipped because open
            // needs a class name to build.
            if (next != null && next.getComponent() != null) {
                current = open(next);
            }
            Thread.sleep(50);
        }
        // One last drain, so work posted during the final sleep shows up in the dump and the
        // screenshot.
        idle();
        dump(current);
        View root = current.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes
        // root.draw produce real pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The file is named after the activity's simple name, so a later run that ends on the same
        // screen overwrites it.
        File f = new File("target/screenshots/" + current.getClass().getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: " + f.getAbsolutePath());
        server.stop();
    }

    /** 宿主的一份：Robolectric 不会自己创建被绑定的服务，也不会回调 TextToSpeech 的初始化。 */
    static void hostServices(Application app) {
        // Builds and creates the service directly, then registers its onBind result for
        // ServiceLocation's component, so app code binding to that component receives this
        // instance's binder.
        ServiceLocation service = Robolectric.buildService(ServiceLocation.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceLocation.class),
                service.onBind(new Intent(app, ServiceLocation.class)));
        // Only the most recent TextToSpeech is answered, and only if one exists when this runs.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /**
     * Loads the explicit component's class and runs setup (create, start, resume). asSubclass
     * throws ClassCastException if the class is not an Activity.
     */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        System.out.println("打开: " + cls.getSimpleName());
        return a;
    }

    /**
     * Runs every main-looper task due at the current simulated time; delayed tasks stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints a header line, then the text tree starting at depth 1 under the decor view.
     */
    static void dump(Activity a) {
        System.out.println("=== 屏幕: " + a.getClass().getSimpleName());
        walk(a.getWindow().getDecorView(), 1);
    }

    /**
     * Depth-first walk over visible views only, so a parent that is not VISIBLE hides its whole
     * subtree.
     */
    static void walk(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // A char array of length depth holds NUL characters, which are replaced by spaces;
            // e.g. depth 3 indents by three spaces.
            System.out.println(new String(new char[depth]).replace('\0', ' ') + v.getClass().getSimpleName() + ": "
                    + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), depth + 1);
            }
        }
    }
}
