/*
 * Custom View that draws a ClockPie as a clock face (filled sectors, twelve tick marks and an
 * outline circle) and turns finger drags into pairs of angles for a PieRotaterListener. Callers
 * set the geometry and colour, then pass the pie to setData, which switches the view to its ready
 * state; until then onDraw draws nothing. On each touch, getAngle measures the angle clockwise
 * from 12 o'clock around the dial's centre, and the move and up events report the previous and new
 * angle.
 */
package com.pelsavio.parentalcontrol.utils.pie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class ClockPieChart extends View {

    public static final int DIAMETER = 280;

    /**
     * The View is waiting for data.
     */
    private static final int WAIT = 0;

    /**
     * The View has data and is ready to draw.
     */
    private static final int IS_READY_TO_DRAW = 1;

    /**
     * onDraw checks this; setData or setState moves it off WAIT.
     */
    private int mState = WAIT;

    private Paint mBgPaints = new Paint();

    private int mBgColor;
    /**
     * The last touch angles of this chart.
     */
    private float mNewDegree = 0.0f;
    /**
     * Angle of the previous touch event, the begin angle passed with the next report.
     */
    private float mOriginalDegree = 0.0f;

    private int mWidth;
    private int mHeight;

    private int mGapLeft;
    private int mGapRight;
    private int mGapTop;
    private int mGapBottom;
    /**
     * Dial radius in pixels, recomputed in every onDraw and used by getAngle for the centre.
     */
    private int mR;

    private ClockPie _pie;

    private PieRotaterListener prl;

    private int currentItem = 0;

    private int per = 0;

    public interface PieRotaterListener {
        public void PieRotaterChanged(int percentage, float beginDegree, float endDegree);
    }

    public ClockPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClockPieChart(Context context) {
        super(context);
    }

    /**
     * Notifies the new listener at once with the current per value and zero angles, so it can set
     * its initial state without waiting for a touch.
     */
    public void setPieRotateChangeListener(PieRotaterListener prl) {
        this.prl = prl;
        if (prl != null) {
            prl.PieRotaterChanged(per, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mState == IS_READY_TO_DRAW) {
            canvas.drawColor(mBgColor);
            mBgPaints.setAntiAlias(true);
            mBgPaints.setStyle(Paint.Style.FILL);
            mBgPaints.setColor(0x88FF0000);
            mBgPaints.setStrokeWidth(0.5f);
            // The sector loop below sets each item's own colour, which replaces this colour and
            // alpha.
            mBgPaints.setAlpha(0);

            // The oval is rebuilt on each draw from the current geometry, which keeps
            // ClockPie.onClick in step with what is on screen.
            _pie.setOutlineRect(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);
            final RectF oval = _pie.getOval();

            final List<PieItem> items = _pie.getPieItems();

            for (int i = 0; i < items.size(); i++) {
                PieItem pieItem = items.get(i);
                mBgPaints.setColor(pieItem.Color);
                // Items with a zero or negative sweep are skipped and draw nothing.
                if (pieItem.Sweep > 0) {
                    canvas.drawArc(oval, pieItem.StartAngle, pieItem.Sweep, true, mBgPaints);
                }
            }

            // draw 12instruments
            mBgPaints.setColor(Color.BLACK);
            // The radius uses the width of the pie oval alone, so the dial is drawn as a circle even
            // if the height differs.
            mR = (mWidth - mGapLeft - mGapRight) / 2;
            float m12clock_x = mGapLeft + mR;
            float m12clock_y = mGapTop;
            // The four main ticks at 12, 9, 3 and 6 o'clock each run mR/8 inward from the rim;
            // e.g. with width 300 and gaps of 10, mR is 140 and the 12 o'clock tick runs from
            // (150, 10) to (150, 27).
            canvas.drawLine(mGapLeft + mR, mGapTop, m12clock_x, m12clock_y + mR / 8, mBgPaints);
            canvas.drawLine(mGapLeft, mGapTop + mR, mGapLeft + mR / 8, mGapTop + mR, mBgPaints);
            canvas.drawLine(mGapLeft + mR * 2, mGapTop + mR, mGapLeft + mR * 15 / 8, mGapTop + mR, mBgPaints);
            canvas.drawLine(mGapLeft + mR, mGapTop + mR * 2, mGapLeft + mR, mGapTop + mR * 15 / 8, mBgPaints);
            // the angle between little line and center of the clock is 30
            // Math.sin/cos use radian as input
            // / 30
            canvas.drawLine((float) (m12clock_x + mR * Math.sin(Math.PI / 6)), (float) (m12clock_y + mR * (1 - Math.cos(Math.PI / 6))),
                    (float) (m12clock_x + mR * 7 / 8 * Math.sin(Math.PI / 6)), (float) (mGapTop + (mR - mR * 7 / 8 * Math.cos(Math.PI / 6))),
                    mBgPaints);
            // The remaining eight ticks sit 30° and 60° either side of 12 and 6 o'clock and run
            // from the rim in to 7/8 of the radius.
            canvas.drawLine((float) (m12clock_x - mR * Math.sin(Math.PI / 6)), (float) (m12clock_y + mR * (1 - Math.cos(Math.PI / 6))),
                    (float) (m12clock_x - mR * 7 / 8 * Math.sin(Math.PI / 6)), (float) (mGapTop + (mR - mR * 7 / 8 * Math.cos(Math.PI / 6))),
                    mBgPaints);

            canvas.drawLine((float) (m12clock_x + mR * Math.sin(Math.PI / 6)), (float) (m12clock_y + mR * (1 + Math.cos(Math.PI / 6))),
                    (float) (m12clock_x + mR * 7 / 8 * Math.sin(Math.PI / 6)), (float) (mGapTop + (mR + mR * 7 / 8 * Math.cos(Math.PI / 6))),
                    mBgPaints);
            canvas.drawLine((float) (m12clock_x - mR * Math.sin(Math.PI / 6)), (float) (m12clock_y + mR * (1 + Math.cos(Math.PI / 6))),
                    (float) (m12clock_x - mR * 7 / 8 * Math.sin(Math.PI / 6)), (float) (mGapTop + (mR + mR * 7 / 8 * Math.cos(Math.PI / 6))),
                    mBgPaints);

            // / 60
            canvas.drawLine((float) (m12clock_x + mR * Math.sin(Math.PI / 3)), (float) (m12clock_y + mR * (1 - Math.cos(Math.PI / 3))),
                    (float) (m12clock_x + mR * 7 / 8 * Math.sin(Math.PI / 3)), (float) (mGapTop + (mR - mR * 7 / 8 * Math.cos(Math.PI / 3))),
                    mBgPaints);
            canvas.drawLine((float) (m12clock_x - mR * Math.sin(Math.PI / 3)), (float) (m12clock_y + mR * (1 - Math.cos(Math.PI / 3))),
                    (float) (m12clock_x - mR * 7 / 8 * Math.sin(Math.PI / 3)), (float) (mGapTop + (mR - mR * 7 / 8 * Math.cos(Math.PI / 3))),
                    mBgPaints);

            canvas.drawLine((float) (m12clock_x + mR * Math.sin(Math.PI / 3)), (float) (m12clock_y + mR * (2 - Math.cos(Math.PI / 3))),
                    (float) (m12clock_x + mR * 7 / 8 * Math.sin(Math.PI / 3)), (float) (mGapTop + (mR + mR * 7 / 8 * Math.cos(Math.PI / 3))),
                    mBgPaints);
            canvas.drawLine((float) (m12clock_x - mR * Math.sin(Math.PI / 3)), (float) (m12clock_y + mR * (2 - Math.cos(Math.PI / 3))),
                    (float) (m12clock_x - mR * 7 / 8 * Math.sin(Math.PI / 3)), (float) (mGapTop + (mR + mR * 7 / 8 * Math.cos(Math.PI / 3))),
                    mBgPaints);

            // onDraw sets the style back to FILL at its start, because it ends each pass in STROKE
            // for this outline.
            mBgPaints.setStyle(Paint.Style.STROKE);
            // the external circle
            canvas.drawCircle(m12clock_x, mR + m12clock_y, mR, mBgPaints);
        }
    }

    /**
     * Sizes in pixels; the pie oval is the view size minus the four gaps.
     */
    public void setGeometry(int width, int height, int GapLeft, int GapRight, int GapTop, int GapBottom) {
        mWidth = width;
        mHeight = height;
        mGapLeft = GapLeft;
        mGapRight = GapRight;
        mGapTop = GapTop;
        mGapBottom = GapBottom;
    }

    public void setSkinParams(int bgColor) {
        mBgColor = bgColor;
    }

    /**
     * Moves every item's start angle by −90 in place and derives its centre and end angles. For
     * example, start 0 with sweep 90 becomes −90, −45 and 0, drawn from 12 to 3 o'clock. Because
     * the pie's items are changed, passing the same ClockPie twice would shift them again.
     */
    public void setData(ClockPie pie) {
        _pie = pie;
        mState = IS_READY_TO_DRAW;

        final List<PieItem> items = _pie.getPieItems();
        // Canvas angle 0 is 3 o'clock, so −90 puts an item's original angle 0 at 12 o'clock.
        float Delta = -90;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).StartAngle = items.get(i).StartAngle + Delta;
            items.get(i).centerAngle = items.get(i).StartAngle + (items.get(i).Sweep / 2);
            items.get(i).endAngle = items.get(i).StartAngle + items.get(i).Sweep;
        }
    }

    public void setState(int State) {
        mState = State;
    }

    /**
     * Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture coming
     * to this view; each event also triggers a redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // a new drag starts from where the finger is now
                mOriginalDegree = (float) getAngle(new Point((int) event.getX(), (int) event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Move and up events are handled alike: each reports the arc from the last
                // recorded angle to the current one.
                Point screenPoint = new Point((int) event.getX(), (int) event.getY());
                mNewDegree = (float) getAngle(screenPoint);
                if (prl != null) {
                    prl.PieRotaterChanged(0, mOriginalDegree, mNewDegree);
                }
                // Advancing the origin means each report covers only the movement since the
                // previous event, not since the finger went down.
                mOriginalDegree = mNewDegree;

                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int itemNumber) {
        this.currentItem = itemNumber;
    }

    /**
     * Angle of the point clockwise from 12 o'clock around the dial's centre, in degrees.
     */
    public double getAngle(Point screenPoint) {
        // The centre of the drawn dial; mR, its radius, is set in onDraw, so it is 0 until the
        // first draw.
        double mCenterY = mGapTop + mR;
        double inRads;
        double x = screenPoint.x - (mGapLeft + mR);
        double y = -(screenPoint.y - mCenterY);

        // The arguments are swapped from the usual (y, x) and y is flipped so it points up;
        // together these make 0 straight up and 90 to the right.
        inRads = Math.atan2(x, y);

        // For Degrees
        double return_angle;
        if (inRads > 0.0) {
            return_angle = Math.toDegrees(inRads);
        } else {
            // Negative results wrap into range, so a point to the left gives 270; a point straight
            // up gives 0 radians, which lands here and becomes 360, so the range is (0, 360].
            return_angle = 360 + Math.toDegrees(inRads);
        }

        return return_angle;
    }

    /**
     * True when the point lies within 50 dp of the view's centre; this centre is half the width
     * and height, not the dial's centre. The view's context must be an Activity, because it is
     * cast to one to read the display metrics.
     */
    public boolean isInSmallCircle(Point screenPoint) {
        double mCenterX = mWidth / 2.0;
        double mCenterY = mHeight / 2.0;
        final double p_x = screenPoint.x;
        final double p_y = screenPoint.y;
        double distance = Math.sqrt((Math.pow((mCenterX - p_x), 2))
                + (Math.pow((mCenterY - p_y), 2)));
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 50 dp to pixels with rounding, e.g. a density of 2.0 gives 100.
        int Size = (int) (50 * dm.density + 0.5f);
        if (distance <= Size) {
            return true;
        } else {
            return false;
        }
    }
}
