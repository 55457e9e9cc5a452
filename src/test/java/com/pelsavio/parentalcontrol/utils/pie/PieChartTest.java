package com.pelsavio.parentalcontrol.utils.pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PieChartTest {

    private static RawPieItem raw(String name, int count, double percentage) {
        RawPieItem r = new RawPieItem();
        r.name = name;
        r.Count = count;
        r.Percentage = percentage;
        // Opaque grey that grows with the count: 1 gives 0xFF404040 and 2 gives 0xFF808080.
        r.Color = 0xFF000000 | count * 0x404040;
        return r;
    }

    private static List<RawPieItem> counts() {
        // The shares add up to 100.4, and the 0.4 share is the one dropped.
        return new ArrayList<RawPieItem>(Arrays.asList(raw("a", 1, 25), raw("b", 1, 25), raw("c", 2, 50),
                raw("tiny", 1, 0.4)));
    }

    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private final List<float[]> reports = new ArrayList<float[]>();
    private final PieChartView.PieRotaterListener pieReports = new PieChartView.PieRotaterListener() {
        @Override
        public void PieRotaterChanged(int currentItem, float oldDegree, float newDegree) {
            reports.add(new float[] {currentItem, oldDegree, newDegree});
        }
    };
    private final ClockPieChart.PieRotaterListener clockReports = new ClockPieChart.PieRotaterListener() {
        @Override
        public void PieRotaterChanged(int percentage, float beginDegree, float endDegree) {
            reports.add(new float[] {percentage, beginDegree, endDegree});
        }
    };

    @Test
    public void slicesFromCountsAndATapSelectsASliceAndReportsTheRotation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<RawPieItem> raw = counts();
        Pie pie = new Pie(raw);
        // shares of 0.5 % or less are dropped, from the caller's list as well
        assertEquals(3, raw.size());
        List<PieItem> items = pie.getPieItems();
        assertEquals(3, items.size());
        // Half of 360 is 180, and the asserted sweep is 0.8 degrees shorter. Slice c starts at
        // 180, after the 90 degrees each of a and b.
        assertEquals(179.2f, items.get(2).Sweep, 0.001f);
        assertEquals(180f, items.get(2).StartAngle, 0.001f);
        assertEquals("50.00%", items.get(2).Text);

        PieChartView chart = new PieChartView(activity);
        // This is a 280-pixel square with no margins, so the pie's centre is (140, 140).
        chart.setGeometry(280, 280, 0, 0, 0, 0);
        chart.setData(pie);
        // the first slice is centred on 0 degrees
        assertEquals(0f, items.get(0).centerAngle, 0.001f);
        chart.setPieRotateChangeListener(pieReports);
        // Setting the listener reports once straight away, so the tap's report is the second.
        assertEquals(1, reports.size());
        // left of the centre is 180 degrees, inside slice c
        touch(chart, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(2, chart.getCurrentItem());
        // A report holds the selected item, the old angle and the new one; here the pie turns from
        // 0 to c's centre.
        float[] r = reports.get(1);
        assertEquals(2f, r[0], 0);
        assertEquals(0f, r[1], 0.001f);
        assertEquals(items.get(2).centerAngle, r[2], 0.001f);
        // a tap in the centre circle changes nothing
        touch(chart, MotionEvent.ACTION_UP, 150, 140);
        assertEquals(2, reports.size());

        // the screen shows the selected share and turns the pie the short way round
        List<PieCountName> names = new ArrayList<PieCountName>();
        for (RawPieItem item : raw) {
            PieCountName n = new PieCountName();
            n.name = item.name;
            n.percentage = item.Percentage;
            names.add(n);
        }
        TextView volume = new TextView(activity);
        TextView name = new TextView(activity);
        Utils.updatePiePercentage((int) r[0], names, volume, name);
        // The share is shown without decimals.
        assertEquals("50", volume.getText().toString());
        assertEquals("c", name.getText().toString());
        // The indexes -1 and 3 fall outside the three names, and the labels keep "c".
        Utils.updatePiePercentage(-1, names, volume, name);
        Utils.updatePiePercentage(3, names, volume, name);
        assertEquals("c", name.getText().toString());

        // From 10 to 350 the short way is 20 degrees back, not 340 degrees forward.
        Utils.playPieRotate(chart, 10, 350, activity);
        assertEquals(127, chart.getAnimation().getDuration());
        // The animation is cleared so the next assertion sees only the second call's animation.
        chart.clearAnimation();
        // Equal start and end angles start no animation.
        Utils.playPieRotate(chart, 90, 90, activity);
        assertNull(chart.getAnimation());
    }

    // the clock pie reports each drag step from the last angle to the new one
    @Test
    public void clockPieChartReportsDrags() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PieItem morning = new PieItem();
        morning.StartAngle = 240;
        morning.Sweep = 105;
        ClockPie pie = new ClockPie(new ArrayList<PieItem>(Arrays.asList(morning)));
        ClockPieChart chart = new ClockPieChart(activity);
        chart.setGeometry(280, 280, 0, 0, 0, 0);
        // setData moves each start by -90 degrees, so 240 becomes 150.
        chart.setData(pie);
        // 0 degrees points to 12 o'clock
        assertEquals(150f, morning.StartAngle, 0.001f);
        chart.draw(new Canvas(Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888)));

        chart.setPieRotateChangeListener(clockReports);
        // Measured from the centre (140, 140), the point (240, 140) is at 90 degrees, (140, 240)
        // at 180 and (40, 140) at 270.
        touch(chart, MotionEvent.ACTION_DOWN, 240, 140);
        touch(chart, MotionEvent.ACTION_MOVE, 240, 140);
        touch(chart, MotionEvent.ACTION_MOVE, 140, 240);
        touch(chart, MotionEvent.ACTION_UP, 40, 140);
        assertEquals(4, reports.size());
        assertEquals(90f, reports.get(1)[2], 0.001f);
        assertEquals(90f, reports.get(2)[1], 0.001f);
        assertEquals(180f, reports.get(2)[2], 0.001f);
        assertEquals(270f, reports.get(3)[2], 0.001f);
        // the next drag starts where its finger goes down, not where the last one ended
        touch(chart, MotionEvent.ACTION_DOWN, 140, 240);
        touch(chart, MotionEvent.ACTION_MOVE, 40, 140);
        assertEquals(180f, reports.get(4)[1], 0.001f);
        assertEquals(270f, reports.get(4)[2], 0.001f);
    }

    // a dial narrower than the view: the ticks and the drag angles keep to the pie's oval
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockPieChartDialFollowsTheOval() {
        ClockPieChart chart = new ClockPieChart(Robolectric.setupActivity(Activity.class));
        // Width 300 and height 400 with these margins leave the oval at x 20 to 280 and y 20 to
        // 280. Its centre is (150, 150), not the view's (150, 200).
        chart.setGeometry(300, 400, 20, 20, 20, 120);
        chart.setData(new ClockPie(new ArrayList<PieItem>()));
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // the 3 o'clock tick ends at the oval's right edge (x 280), around the oval's centre row
        int alpha = 0;
        // x 270 lies inside the tick, short of the edge at 280. Reading four rows around 150
        // allows for antialiasing.
        for (int y = 148; y <= 151; y++) {
            alpha = Math.max(alpha, Color.alpha(bitmap.getPixel(270, y)));
        }
        assertTrue(alpha > 0);

        chart.setPieRotateChangeListener(clockReports);
        // From the oval's centre (150, 150), the point (150, 250) is at 180 degrees and (250, 150)
        // at 90. From the view's centre the second point would be at about 63.
        touch(chart, MotionEvent.ACTION_DOWN, 150, 250);
        touch(chart, MotionEvent.ACTION_MOVE, 250, 150);
        assertEquals(180f, reports.get(1)[1], 0.001f);
        assertEquals(90f, reports.get(1)[2], 0.001f);
    }

    // taps before any data, and after new data with fewer slices than the selected one
    @Test
    public void pieChartTapsWithoutDataOrAfterFewerSlices() {
        PieChartView chart = new PieChartView(Robolectric.setupActivity(Activity.class));
        chart.setGeometry(280, 280, 0, 0, 0, 0);
        // With no data, a tap neither fails nor changes the selection.
        touch(chart, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(0, chart.getCurrentItem());

        chart.setData(new Pie(counts()));
        touch(chart, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(2, chart.getCurrentItem());
        // With two slices, the earlier selection 2 no longer exists, and 180 degrees falls in
        // slice 1.
        Pie two = new Pie(new ArrayList<RawPieItem>(Arrays.asList(raw("a", 1, 50), raw("b", 1, 50))));
        chart.setData(two);
        chart.setPieRotateChangeListener(pieReports);
        touch(chart, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(1, chart.getCurrentItem());
        // The turn starts from slice 0's centre, not from the old index 2.
        assertEquals(two.getPieItems().get(0).centerAngle, reports.get(1)[1], 0.001f);
    }

    // the tapped angle is found by quadrant, clockwise from 3 o'clock, and a tap in the gap
    // between two slices goes to the next one
    @Test
    public void pieAndClockPieFindTheTappedSliceByQuadrant() {
        Pie pie = new Pie(counts());
        // The centre is (140, 140). Slice a covers 0 to 89.2 degrees, b covers 90 to 179.2 and c
        // covers 180 to 359.2.
        pie.setOutlineRect(0, 0, 280, 280);
        List<PieItem> items = pie.getPieItems();
        // This point is at about 0.6 degrees, inside a.
        assertSame(items.get(0), pie.onClick(new Point(240, 141)));
        // This point is at about 90.6 degrees, inside b.
        assertSame(items.get(1), pie.onClick(new Point(139, 240)));
        // This point is at about 89.4 degrees, past a's end at 89.2, so the gap gives it to b.
        assertSame(items.get(1), pie.onClick(new Point(141, 240)));
        // This point is at about 180.6 degrees, and the next at about 270.6; both lie in c.
        assertSame(items.get(2), pie.onClick(new Point(40, 139)));
        assertSame(items.get(2), pie.onClick(new Point(141, 40)));

        PieItem a = new PieItem();
        a.Sweep = 90;
        PieItem b = new PieItem();
        b.StartAngle = 90;
        b.Sweep = 90;
        ClockPie clock = new ClockPie(new ArrayList<PieItem>(Arrays.asList(a, b)));
        clock.setOutlineRect(0, 0, 280, 280);
        // The point (240, 180) is at about 22 degrees, in a. The point (100, 240) is at about 112
        // degrees, in b.
        assertSame(a, clock.onClick(new Point(240, 180)));
        assertSame(b, clock.onClick(new Point(100, 240)));
        // This point is at about 248 degrees, outside both slices.
        assertNull(clock.onClick(new Point(100, 40)));
        // an angle before a slice's start is not in it; a start below 0 reaches round past 360
        PieItem top = new PieItem();
        top.StartAngle = -30;
        top.Sweep = 60;
        clock = new ClockPie(new ArrayList<PieItem>(Arrays.asList(b, top)));
        clock.setOutlineRect(0, 0, 280, 280);
        // This point is at about 60 degrees: before b's start at 90 and past top's end at 30.
        assertNull(clock.onClick(new Point(190, 227)));
        // This point is at about 349 degrees, which top's -30 to 30 covers as 330 to 390.
        assertSame(top, clock.onClick(new Point(240, 120)));
    }
}
