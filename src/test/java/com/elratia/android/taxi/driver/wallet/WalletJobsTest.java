/*
 * Drives the wallet screens inside ActivityMain against the test server. Every test first logs in
 * the seed driver through the login form and waits until MyOffDuty is the fragment in
 * R.id.framelayout. It then opens Wallet from a menu item and waits until the balance shown equals
 * the server's balance in the same money format. The later steps move between fragments by
 * clicking views. Because server calls finish asynchronously, each check on a fragment or toast
 * goes through waitFor rather than one idle pass. The income tests read MonthlyStatics and
 * YearlyStatics listData directly and compare each entry with the server's income for that period.
 */
package com.elratia.android.taxi.driver.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.AppTestBase;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.StatisticsMessage;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewGraphical;
import com.elratia.android.taxi.driver.user_center.AlipayManagement;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 钱包：余额、提现到支付宝（先绑定账号）、提现明细、收入统计（按月、按年）。与包内的统计页同包，读图表的数据。 */
public class WalletJobsTest extends AppTestBase {

    /**
     * Set by login or startMain; every helper below finds views and fragments through it.
     */
    private ActivityMain main;

    /** 在登录页登录种子司机，等到下班页面。 */
    private void login() throws Exception {
        main = startMain();
        ((TextView) main.findViewById(R.id.et_phone_num)).setText(SEED_TEL);
        ((TextView) main.findViewById(R.id.et_pwd)).setText(SEED_PWD);
        main.findViewById(R.id.btn_login).performClick();
        // Login succeeds only when the server accepts the credentials and the off-duty fragment
        // replaces the login form.
        waitFor("登录", () -> top() != null && top().getClass().getSimpleName().equals("MyOffDuty"));
    }

    /**
     * Whichever fragment currently fills the main container; null until one has been added.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Formats the server's stored balance the same way the screen does, so the two strings can be
     * compared directly.
     */
    private String balance() {
        return Utils.formatMoney(server.driver(SEED_TEL).optDouble("balance"));
    }

    /** 点击菜单项打开钱包，等余额显示出来。 */
    private void openWallet(int menuItem) throws Exception {
        main.findViewById(menuItem).performClick();
        idle();
        assertTrue(top() instanceof Wallet);
        // The balance arrives from the server after the fragment appears, so an immediate check
        // would see the placeholder text.
        waitFor("余额", () -> text(R.id.tv_balance).equals(balance()));
    }

    private void withdraw(String amount) {
        ((TextView) main.findViewById(R.id.et_withdraw_amount)).setText(amount);
        main.findViewById(R.id.btn_withdraw_submit).performClick();
    }

    @Test
    public void walletShowsTheServersBalanceAndIncomeFromBothMenusOnceLoggedIn() throws Exception {
        // Before login, the wallet menu must only show a toast and must not open Wallet.
        main = startMain();
        main.findViewById(R.id.walletLayout).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(top() instanceof Wallet);

        login();
        openWallet(R.id.tv_wallet);
        // An empty period asks the server for total income, which both menu entries must display.
        assertEquals(Utils.formatMoney(server.income(SEED_TEL, "")), text(R.id.tv_total_income));
        openWallet(R.id.walletLayout);
        assertEquals(Utils.formatMoney(server.income(SEED_TEL, "")), text(R.id.tv_total_income));
    }

    @Test
    public void withdrawToAlipayBindsTheAccountFirstAndTheServerRefusesMoreThanTheBalance() throws Exception {
        login();
        openWallet(R.id.tv_wallet);
        main.findViewById(R.id.tv_withdraw).performClick();
        // The withdraw item reveals the hidden second panel that holds the withdrawal targets.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_wallet2).getVisibility());
        main.findViewById(R.id.tv_withdraw_to_alipay).performClick();
        idle();
        // With no account bound, choosing this target redirects to AlipayManagement with a hint
        // instead of opening the withdraw form.
        assertEquals("请绑定支付宝账号", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AlipayManagement);
        main.findViewById(R.id.btn_bind_account).performClick();
        // An empty account is rejected on the device, before any request is sent.
        assertEquals("请输入账号！", ShadowToast.getTextOfLatestToast());
        ((TextView) main.findViewById(R.id.et_account)).setText("zhang@example.com");
        main.findViewById(R.id.btn_bind_account).performClick();
        // A successful bind returns to Wallet, and the server now stores the account under
        // accounts.alipay.account.
        waitFor("绑定", () -> top() instanceof Wallet);
        assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("zhang@example.com",
                server.driver(SEED_TEL).getJSONObject("accounts").getJSONObject("alipay").getString("account"));

        String before = balance();
        main.findViewById(R.id.tv_withdraw_to_alipay).performClick();
        idle();
        assertTrue(top() instanceof WithdrawToAlipay);
        assertEquals(before, text(R.id.tv_withdraw_balance));
        assertEquals("支付宝  zhang@example.com", text(R.id.tv_withdraw_account));
        withdraw("");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        // Asking for one more than the balance must be refused by the server, and the balance must
        // stay unchanged.
        withdraw(String.valueOf(Double.parseDouble(before) + 1));
        waitFor("拒绝", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, balance());
        withdraw("20");
        waitFor("提现", () -> top() instanceof Wallet && "提现成功".equals(ShadowToast.getTextOfLatestToast()));
        // A valid withdrawal of 20 lowers the server balance by exactly 20, and the wallet then
        // refreshes to the new value.
        assertEquals(Utils.formatMoney(Double.parseDouble(before) - 20), balance());
        waitFor("新余额", () -> text(R.id.tv_balance).equals(balance()));
    }

    @Test
    public void withdrawalDetailsListTheServersWithdrawalsNewestFirst() throws Exception {
        login();
        // Writing the account straight into the preferences counts as already bound, so the
        // withdraw form opens without going through AlipayManagement.
        main.prefs.edit().putString("wallet_alipay", "li@example.com").commit();
        openWallet(R.id.tv_wallet);
        main.findViewById(R.id.tv_withdraw).performClick();
        main.findViewById(R.id.tv_withdraw_to_alipay).performClick();
        idle();
        withdraw("0.37");
        waitFor("提现", () -> top() instanceof Wallet);

        main.findViewById(R.id.tv_withdrawal_details).performClick();
        idle();
        // The hint view is hidden once the server's list has loaded with at least one entry, so
        // the first row is the withdrawal just made.
        waitFor("明细", () -> main.findViewById(R.id.tv_withdrawals_hint).getVisibility() == View.GONE);
        assertEquals("0.37元", text(R.id.tv_withdrawal_amount));
        assertEquals("支付宝  li@example.com", text(R.id.tv_withdrawal_account));
    }

    @Test
    public void incomeStaticsChartsTheMonthsOfAYearAndTheYearsInTabs() throws Exception {
        // 宿主的时钟从1970年开始；手机上是今天
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Read from the host clock after it has been synced above, so it matches the year the
        // statistics screen starts on.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        login();
        openWallet(R.id.tv_wallet);
        main.findViewById(R.id.tv_income_details).performClick();
        idle();
        IncomeStatics statics = (IncomeStatics) top();
        // The pager's first child fragment is the monthly chart, and the second, read later, is
        // the yearly one.
        MonthlyStatics monthly = (MonthlyStatics) statics.getChildFragmentManager().getFragments().get(0);
        waitFor("本年", () -> main.findViewById(R.id.tv).getVisibility() == View.GONE);
        assertEquals(year, text(R.id.tv_year));
        assertMonths(monthly, year);

        ViewGroup chart = (ViewGroup) main.findViewById(R.id.layout);
        View thisYearsChart = chart.getChildAt(1);
        main.findViewById(R.id.iv_year_pre).performClick();
        assertEquals(String.valueOf(Integer.parseInt(year) - 1), text(R.id.tv_year));
        // Going back a year reloads the data and replaces the chart view at child 1, so the test
        // waits for a different instance there.
        waitFor("上一年", () -> chart.getChildAt(1) != thisYearsChart);
        assertMonths(monthly, text(R.id.tv_year));
        // The chart is rebuilt rather than added, so the layout still holds exactly two children.
        assertEquals(2, chart.getChildCount());
        assertTrue(chart.getChildAt(1) instanceof ViewGraphical);

        // Tab child 2 selects pager page 1, so tab views are not indexed by page number.
        statics.tabs.getChildAt(2).performClick();
        idle();
        assertEquals(1, statics.mPager.getCurrentItem());
        // The selected tab turns green and the others grey; both are plain ColorDrawable
        // backgrounds.
        assertEquals(main.getResources().getColor(R.color.tab_bg_green),
                ((ColorDrawable) statics.tabs.getChildAt(2).getBackground()).getColor());
        assertEquals(main.getResources().getColor(R.color.tab_bg_grey),
                ((ColorDrawable) statics.tabs.getChildAt(0).getBackground()).getColor());
        YearlyStatics yearly = (YearlyStatics) statics.getChildFragmentManager().getFragments().get(1);
        waitFor("按年", () -> !yearly.listData.isEmpty());
        for (StatisticsMessage m : yearly.listData) {
            // Each yearly value is the server's income for that year truncated to int, and m.time
            // is the key the server takes.
            assertEquals((int) server.income(SEED_TEL, m.time), m.value);
        }
        statics.tabs.getChildAt(0).performClick();
        assertEquals(0, statics.mPager.getCurrentItem());
    }

    @Test
    public void incomeStaticsBuiltAgainKeepTwoPagesAndAYearWithoutAMonthListChartsNothing() throws Exception {
        login();
        openWallet(R.id.tv_wallet);
        main.findViewById(R.id.tv_income_details).performClick();
        idle();
        IncomeStatics statics = (IncomeStatics) top();
        // Detaching and reattaching rebuilds the fragment's views; the pager must still have
        // exactly two pages, not a duplicated set.
        main.getSupportFragmentManager().beginTransaction().detach(statics).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(statics).commitNow();
        assertEquals(2, statics.mPager.getAdapter().getCount());

        MonthlyStatics monthly = (MonthlyStatics) statics.getChildFragmentManager().getFragments().get(0);
        waitFor("本年", () -> main.findViewById(R.id.tv).getVisibility() == View.GONE);
        // 服务器答 OK，但没有月份表
        Constructor<?> task = Class.forName(MonthlyStatics.class.getName() + "$TaskGetData")
                .getDeclaredConstructor(MonthlyStatics.class);
        // The private task's constructor and onPostExecute are opened by reflection, so a reply
        // can be fed in without a server round trip.
        task.setAccessible(true);
        Method done = task.getDeclaringClass().getDeclaredMethod("onPostExecute", JSONObject.class);
        done.setAccessible(true);
        // Result OK with an empty Msg has no month list, so listData must end up empty.
        done.invoke(task.newInstance(monthly), new JSONObject("{\"Result\":\"OK\",\"Msg\":{}}"));
        assertTrue(monthly.listData.isEmpty());
        // Even with no data, a ViewGraphical chart is still in place at child 1.
        assertTrue(((ViewGroup) main.findViewById(R.id.layout)).getChildAt(1) instanceof ViewGraphical);
    }

    /** 图表从1月到12月，每月是服务器上该月已支付订单的合计（取整）。 */
    private static void assertMonths(MonthlyStatics monthly, String year) {
        // One entry for each month of the year, always 12.
        assertEquals(12, monthly.listData.size());
        for (int m = 1; m <= 12; m++) {
            // Entry labels are plain month numbers, so 3 is "3" and not "03".
            assertEquals(m + "", monthly.listData.get(m - 1).time);
            // The server's key is zero-padded: for March the period is the year followed by "-03",
            // and the value is its income truncated to int.
            assertEquals((int) server.income(SEED_TEL, String.format(Locale.US, "%s-%02d", year, m)),
                    monthly.listData.get(m - 1).value);
        }
    }
}
