/*
 * Drives ActivityMain's navigation: the popup menu toggled by tv_menu_popup, the left sliding menu
 * opened by an edge swipe, the back key, and the screens reached from them. The first two tests
 * log in through loggedIn with the seed account and wait for MyOffDuty. The last test stays logged
 * out and checks that account entries toast and lead to Login instead of opening their screens.
 * find, menu, text, top and logIn are shared statics from AccountJobsTest; tap, tapAt, idle and
 * waitFor are inherited from AppTestBase.
 */
package com.elratia.android.taxi.driver;

import static com.elratia.android.taxi.driver.AccountJobsTest.find;
import static com.elratia.android.taxi.driver.AccountJobsTest.logIn;
import static com.elratia.android.taxi.driver.AccountJobsTest.menu;
import static com.elratia.android.taxi.driver.AccountJobsTest.text;
import static com.elratia.android.taxi.driver.AccountJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elratia.android.taxi.driver.settings.About;
import com.elratia.android.taxi.driver.settings.WebPage;
import com.elratia.android.taxi.driver.user.Login;
import com.elratia.android.taxi.driver.user.MyOffDuty;
import com.elratia.android.taxi.driver.user_center.CarInfo;
import com.elratia.android.taxi.driver.user_center.UserCenter;
import com.elratia.android.taxi.driver.user_center.UserInfo;
import com.elratia.android.taxi.driver.wallet.Wallet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 左边的滑出菜单、右上的弹出菜单、返回键，以及从菜单进入的我的信息和关于。 */
public class MenusTest extends AppTestBase {

    /**
     * Shared setup for logged-in tests; it returns only after the top fragment is MyOffDuty.
     */
    private ActivityMain loggedIn() throws Exception {
        ActivityMain main = startMain();
        logIn(main, SEED_TEL, SEED_PWD);
        waitFor("下班页", () -> top(main) instanceof MyOffDuty);
        return main;
    }

    /** 从左边缘向右滑 */
    private static void swipeMenuOpen(ActivityMain main) {
        // All three events share downTime t, so the view treats them as one gesture. The drag
        // starts 10 px from the left edge and travels 190 px to x=200 over 50 ms. idle then runs
        // whatever the gesture posted before the caller asserts that the menu is showing.
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 300, 0));
        idle();
    }

    @Test
    public void popupMenuOpensClosesAndOpensEachScreen() throws Exception {
        ActivityMain main = loggedIn();
        // 活动自己的弹出菜单（下班页里另有一个同名的）
        ViewGroup root = (ViewGroup) main.findViewById(R.id.iv_menu_popup_arrow).getParent();
        View popup = root.getChildAt(root.indexOfChild(main.findViewById(R.id.iv_menu_popup_arrow)) + 1);
        assertEquals(R.id.layout_menu_popup, popup.getId());
        // The first open goes through touch dispatch with tap; later toggles use performClick on
        // the same view.
        tap(main, find(main, R.id.tv_menu_popup));
        assertTrue(popup.isShown());
        find(main, R.id.tv_menu_popup).performClick();
        assertFalse(popup.isShown());
        find(main, R.id.tv_menu_popup).performClick();
        // The popup is open again at this point. Back closes it instead of leaving the screen,
        // which the MyOffDuty check below confirms.
        main.onBackPressed();
        assertFalse(popup.isShown());
        assertTrue(top(main) instanceof MyOffDuty);

        // Each row holds a popup entry id, the fragment class it should show, and the expected
        // title.
        Object[][] entries = { { R.id.tv_about, About.class, "关于" }, { R.id.tv_profiles, UserCenter.class, "我的信息" },
                { R.id.tv_wallet, Wallet.class, "钱包账户" } };
        for (Object[] e : entries) {
            find(main, R.id.tv_menu_popup).performClick();
            find(main, (Integer) e[0]).performClick();
            idle();
            assertEquals(e[1], top(main).getClass());
            assertEquals(e[2], text(main, R.id.tv_title));
            assertFalse(popup.isShown());
            // The list size stays 2 after every entry, so choosing from the popup replaces the
            // shown screen rather than stacking a new one each time.
            assertEquals(2, ActivityMain.listFragment.size());
        }
    }

    @Test
    public void leftMenuEntriesAndBackWalkThroughUserCentre() throws Exception {
        ActivityMain main = loggedIn();
        swipeMenuOpen(main);
        assertTrue(menu(main).isMenuShowing());
        // Choosing a left-menu entry also closes the menu.
        menu(main).findViewById(R.id.aboutLayout).performClick();
        idle();
        assertFalse(menu(main).isMenuShowing());
        assertEquals("关于", text(main, R.id.tv_title));
        assertEquals(main.getString(R.string.app_name), text(main, R.id.tv_about_app_name));
        assertEquals("版本号：1.0", text(main, R.id.tv_about_version));

        // The menu is not swiped open again; performClick fires the entry's listener directly, and
        // each entry still replaces the screen below.
        menu(main).findViewById(R.id.carInfoLayout).performClick();
        assertEquals("车辆信息", text(main, R.id.tv_title));
        // These values come from the seed driver's car record on the server.
        assertEquals("京B12345", text(main, R.id.tv_car_info_code));
        assertEquals("大众桑塔纳", text(main, R.id.tv_car_info_brand));
        menu(main).findViewById(R.id.noticeLayout).performClick();
        assertTrue(top(main) instanceof WebPage);

        menu(main).findViewById(R.id.profileLayout).performClick();
        assertEquals("我的信息", text(main, R.id.tv_title));
        assertEquals("张师傅", text(main, R.id.tv_user_center_name));
        find(main, R.id.layout_user_center_info).performClick();
        assertTrue(top(main) instanceof UserInfo);
        assertEquals("个人信息", text(main, R.id.tv_title));
        // The phone shown matches the login phone, SEED_TEL.
        assertEquals(SEED_TEL, text(main, R.id.tv_user_info_tel));
        assertEquals("110105198001011234", text(main, R.id.tv_user_info_id_number));
        assertEquals("北京顺风出租汽车公司", text(main, R.id.tv_user_info_company));
        find(main, R.id.back_layout).performClick();
        assertTrue(top(main) instanceof UserCenter);
        assertEquals("我的信息", text(main, R.id.tv_title));
        find(main, R.id.layout_user_center_car).performClick();
        assertTrue(top(main) instanceof CarInfo);
        // Two backs are needed: the first goes from CarInfo to UserCenter, the second from
        // UserCenter to MyOffDuty.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertTrue(top(main) instanceof MyOffDuty);
        assertEquals("星途打车司机", text(main, R.id.tv_title));
        // On MyOffDuty the title bar's back_layout opens the left menu instead of leaving the
        // screen.
        find(main, R.id.back_layout).performClick();
        assertTrue(menu(main).isMenuShowing());
    }

    @Test
    public void menusAskToLogInFirstButShowAbout() throws Exception {
        // Not logged in, so every account entry below should toast instead of navigating.
        ActivityMain main = startMain();
        for (int id : new int[] { R.id.profileLayout, R.id.carInfoLayout, R.id.walletLayout }) {
            swipeMenuOpen(main);
            // The toast is reset before each click, so the assertion reads this click's toast and
            // not one left by the previous entry.
            ShadowToast.reset();
            menu(main).findViewById(id).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
        // The tap lands 10 px from the right edge at the same height the swipe used.
        tapAt(main, main.getWindow().getDecorView().getWidth() - 10, 300); // 点菜单右边露出的内容，收起菜单
        assertFalse(menu(main).isMenuShowing());
        tap(main, find(main, R.id.tv_menu_popup));
        // While logged out, the profile entry both toasts and opens Login.
        tap(main, find(main, R.id.tv_profiles));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof Login);
        // On Login, right_layout opens the registration screen; back returns to Login.
        tap(main, find(main, R.id.right_layout));
        assertEquals("用户注册", text(main, R.id.tv_title));
        main.onBackPressed();
        tap(main, find(main, R.id.tv_menu_popup));
        // About stays reachable without logging in.
        tap(main, find(main, R.id.tv_about));
        assertTrue(find(main, R.id.tv_about_version) != null);
        assertEquals("关于", text(main, R.id.tv_title));
    }
}
