/*
 * Unit checks for the helpers behind order work. Formula evaluates arithmetic strings, and Utils
 * counts the night-window minutes of a trip and rounds numbers. DatabaseHelper stores order
 * history rows, message rows and distance rows. Each test builds a fresh helper on the Robolectric
 * application context, so rows written by one test are only read back within that same test.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.elratia.android.entity.DistanceInfo;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Formula;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import org.junit.Test;

/** 计费、时间、格式化和本地数据库这些订单任务所依赖的规则。 */
public class RulesTest extends AppTestBase {

    @Test
    public void formulaEvaluatesTheServerFormulasAfterSubstitution() {
        // Every term multiplied by zero must give exactly 0, which is what a formula looks like
        // once zeros are put in for the distance and time variables.
        assertEquals(0.0, new Formula("0*3.2+0*10.5+0*0.0+0*0.0").eval(), 0);
        // 2.5*a+0.5*b+1.15*c+0.46*d，a=3.2公里，b=10.5分钟，c=1.0，d=0.5
        assertEquals(8 + 5.25 + 1.15 + 0.23, new Formula("2.5*3.2+0.5*10.5+1.15*1.0+0.46*0.5").eval(), 1e-9);
        // Multiplication binds first: 2*3.456 is 6.912, plus 1 is 7.912. The check expects 7.91
        // within 1e-9, so eval's result is held to two decimals.
        assertEquals(7.91, new Formula("1+2*3.456").eval(), 1e-9);
        // Subtraction runs left to right: (10-3)-2 is 5, whereas grouping from the right would
        // give 9.
        assertEquals(5.0, new Formula("10-3-2").eval(), 0);
    }

    @Test
    public void formulaSetAgainWithATrailingSpaceIsEvaluated() {
        Formula f = new Formula("1");
        // Replacing the formula on an existing instance must take effect, and the trailing space
        // must not stop the parse.
        f.setFormula("1+2*3.456 ");
        assertEquals(7.91, f.eval(), 1e-9);
    }

    @Test
    public void nightMinutesOfATripCountAcrossMidnight() throws Exception {
        // Window 23:00 to 05:00 against a trip of 22:30 to 23:30: only 23:00 to 23:30 overlaps,
        // which is 30 minutes.
        assertEquals(30.0, Utils.ReturnTimelong("23:00:00", "05:00:00", "22:30:00", "23:30:00"), 1e-9);
        // A trip of 04:00 to 06:00 overlaps from 04:00 to the window's end at 05:00, which is 60
        // minutes.
        assertEquals(60.0, Utils.ReturnTimelong("23:00:00", "05:00:00", "04:00:00", "06:00:00"), 1e-9);
        // A trip of 23:30 to 01:30 crosses midnight and lies wholly inside the window, so all 120
        // minutes count.
        assertEquals(120.0, Utils.ReturnTimelong("23:00:00", "05:00:00", "23:30:00", "01:30:00"), 1e-9);
        // A daytime trip has no overlap and yields exactly 0.
        assertEquals(0.0, Utils.ReturnTimelong("23:00:00", "05:00:00", "12:00:00", "13:00:00"), 0);
    }

    @Test
    public void numbersAreRoundedHalfUp() {
        // 2.345 must go up to 2.35, which is half-up rounding of the written decimal rather than
        // banker's rounding.
        assertEquals(2.35, Utils.formatNum2(2.345), 0);
        assertEquals(1.235f, Utils.formatPoint(1.2345f, 3), 0);
        assertEquals(12.5, Utils.formatPoint(12.4999, 1), 0);
    }

    @Test
    public void historyRowsAreFoundByServerOrderIdAndUpdated() {
        DatabaseHelper db = new DatabaseHelper(app());
        // The second-to-last argument, "1001", is the server order id that query looks rows up by.
        // The status starts at 9 so the later update to 3 can be seen.
        Order order = new Order(0, SEED_TEL, 1, 1700000000000L, "起点", "终点", 22.5, 114.0, 22.6, 114.1, 0, 9,
                "13700000000", "1001", null);
        long id = db.insert(order);
        Order read = db.query("1001");
        assertEquals(id, read.id);
        assertEquals("终点", read.addrEnd);
        assertEquals(9, read.status);
        read.status = 3;
        read.km = "3.2";
        // update returns the number of rows changed, which must be exactly one for the row's own
        // id.
        assertEquals(1, db.update(read, read.id));
        assertEquals(3, db.query("1001").status);
        assertEquals("3.2", db.query("1001").km);
        // An unknown server order id gives null rather than an empty Order.
        assertNull(db.query("9999"));
    }

    @Test
    public void aDatabaseAnOlderVersionLeftIsRebuiltOnUpgrade() {
        // Creating the file at VERSION-1 and then opening it at the current version runs the
        // upgrade path. An empty queryMsg result, rather than an exception, shows the message
        // table exists afterwards.
        new DatabaseHelper(app(), DatabaseHelper.DB_NAME, DatabaseHelper.VERSION - 1).getWritableDatabase().close();
        assertTrue(new DatabaseHelper(app()).queryMsg(1).isEmpty());
    }

    @Test
    public void milestoneRowKeepsItsStartAndTakesNewDistances() {
        DatabaseHelper db = new DatabaseHelper(app());
        DistanceInfo info = new DistanceInfo();
        info.setDistance(0f);
        info.setLongitude(114.0);
        info.setLatitude(22.5);
        info.setStartlongitude(114.0);
        info.setStartlatitude(22.5);
        info.setOrderStartTime("2026-12-15 08:00:00");
        info.setOrderEndTime("2026-12-15 08:00:00");
        info.setOrderID("1001");
        int id = db.insertAndGet(info);
        SQLiteDatabase open = db.getReadableDatabase();
        assertEquals(id, db.getMaxId());
        // The handle taken before getMaxId is closed afterwards, so getMaxId closes the helper's
        // shared database when it is done.
        assertFalse(open.isOpen());
        info.setDistance(1.5f);
        info.setLongitude(114.01);
        info.setOrderEndTime("2026-12-15 08:10:00");
        // updateDistance must change the distance, the current longitude and the end time, while
        // the start coordinates and start time set at insert stay as they were.
        db.updateDistance(info);
        DistanceInfo read = db.getById("1001");
        assertEquals(1.5f, read.getDistance(), 0);
        assertEquals(114.01, read.getLongitude(), 0);
        assertEquals(114.0, read.getStartlongitude(), 0);
        assertEquals("2026-12-15 08:00:00", read.getOrderStartTime());
        assertEquals("2026-12-15 08:10:00", read.getOrderEndTime());
    }
}
