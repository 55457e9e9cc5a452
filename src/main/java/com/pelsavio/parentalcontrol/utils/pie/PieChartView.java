/*
 * Draws a Pie as filled wedges and turns a tap on the ring into a slice selection that is reported
 * to a listener. Callers set geometry and background through setGeometry and setSkinParams, then
 * pass the data to setData, which switches mState so onDraw starts painting. setData rotates the
 * slices so the first one is centred on zero degrees and fills in the centre and end angles that
 * the touch code reads. Touch angles are measured from the centre given by setGeometry, not from
 * the Pie's oval.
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

public class PieChartView extends View {
    private Paint mBgPaints = new Paint();
    private Paint mLinePaints = new Paint();
    private Pie _pie;

    private static final int WAIT = 0;
    private static final int IS_READY_TO_DRAW = 1;

    private int mBgColor;

    private int mWidth;
    private int mHeight;

    private int mGapLeft;
    private int mGapRight;
    private int mGapTop;
    private int mGapBottom;

    public static final int DIAMETER = 280;
    private int mState = WAIT;

    public PieChartView(Context context) {
        super(context);
    }

    /**
     * Static, so every instance shares the last selected centre angle.
     */
    private static float mNewDegree = 0;
    private int currentItem = 0;
    private int per = 0;

    public interface PieRotaterListener {
        void PieRotaterChanged(int currentItem, float oldDegree,
                float newDegree);
    }

    private PieRotaterListener prl;

    public void setPieRotateChangeListener(PieRotaterListener prl) {
        // Registering a listener at once reports per, at its initial zero, as the current item,
        // with both angles zero.
        this.prl = prl;
        if (prl != null) {
            prl.PieRotaterChanged(per, 0, 0);
        }
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Used to draw */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted until setData or setState marks the view ready.
        if (mState == IS_READY_TO_DRAW) {
            canvas.drawColor(mBgColor);
            // 设置paints
            // 画布画笔
            mBgPaints.setAntiAlias(true);
            mBgPaints.setStyle(Paint.Style.FILL);
            mBgPaints.setColor(0x88FF0000);
            mBgPaints.setStrokeWidth(0.5f);
            mBgPaints.setAlpha(255);
            // 画边框画笔
            mLinePaints.setAntiAlias(true);
            mLinePaints.setStyle(Paint.Style.STROKE);
            mLinePaints.setColor(Color.BLACK);
            mLinePaints.setStrokeWidth(0.5f);
            // 字体画笔
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The oval and label points are recomputed on every frame from the current geometry.
            _pie.setOutlineRect(mGapLeft, mGapTop, mWidth - mGapRight, mHeight
                    - mGapBottom);
            RectF oval = _pie.getOval();
            List<PieItem> items = _pie.getPieItems();

            for (int i = 0; i < items.size(); i++) {
                PieItem item = items.get(i);
                mBgPaints.setColor(item.Color);
                // Wedges with no positive sweep are skipped; the fill color is replaced for each
                // slice.
                if (item.Sweep > 0) {
                    canvas.drawArc(oval, item.StartAngle, item.Sweep, true,
                            mBgPaints);
                }
            }
        }
    }

    public void setGeometry(int width, int height, int GapLeft, int GapRight,
            int GapTop, int GapBottom) {
        this.mWidth = width;
        this.mHeight = height;
        this.mGapLeft = GapLeft;
        this.mGapRight = GapRight;
        this.mGapTop = GapTop;
        this.mGapBottom = GapBottom;
    }

    public void setSkinParams(int bgColor) {
        this.mBgColor = bgColor;
    }

    public void setData(Pie pie) {
        this._pie = pie;
        mState = IS_READY_TO_DRAW;
        List<PieItem> items = _pie.getPieItems();
        // a selection past the new pie's end starts again at the first slice
        if (currentItem >= items.size()) {
            currentItem = 0;
        }
        // Shifts every slice back by half the first slice's sweep, so that slice is centred on
        // zero, then stores the centre and end angles. The Pie's items change in place, so passing
        // the same Pie again shifts them again. E.g. sweeps 89.2 and 269.2 starting at 0 and 90
        // become -44.6 to 44.6 and 45.4 to 314.6.
        float Delta = 0;
        if (items.size() != 0) {
            Delta = -(items.get(0).Sweep / 2);
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).StartAngle += Delta;
            items.get(i).centerAngle = items.get(i).StartAngle
                    + items.get(i).Sweep / 2;
            items.get(i).endAngle = items.get(i).StartAngle
                    + items.get(i).Sweep;
        }
    }

    public void setState(int State) {
        mState = State;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP selects; returning true keeps the rest of the gesture coming to this
        // view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // nothing to select before setData
                if (_pie == null) {
                    break;
                }
                Point p_temp = new Point((int) event.getX(), (int) event.getY());
                int toItem = getInWhichItem(p_temp, _pie.getPieItems());

                if (_pie.getPieItems().size() != 0) {

                    // Taps in the central hole are ignored. Otherwise the listener gets the new
                    // index with the old and new centre angles before currentItem moves.
                    if (!isInSmallCircle(p_temp)) {

                        mNewDegree = (_pie.getPieItems().get(toItem)).centerAngle;
                        if (prl != null) {
                            prl.PieRotaterChanged(
                                    toItem,
                                    (_pie.getPieItems().get(currentItem)).centerAngle,
                                    mNewDegree);
                        }
                        currentItem = toItem;

                    }
                }
                break;
        }
        this.invalidate();
        return true;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int itemNumber) {
        currentItem = itemNumber;
    }

    /**
     * Clockwise angle from three o'clock in degrees, matching drawArc: straight below the centre
     * gives 90, straight above gives 270, and straight right gives 360 rather than 0.
     */
    public double getAngle(Point p_temp) {
        double mCenterX = mWidth / 2.0;
        double mCenterY = mHeight / 2.0;
        double x = p_temp.x;
        double y = p_temp.y;

        double dx = x - mCenterX;
        double dy = -(y - mCenterY);

        // Converting from x & y to polar coordinates.
        double inRads = Math.atan2(dy, dx);

        if (inRads < 0) {
            inRads = Math.abs(inRads);
        } else {
            inRads = 2 * Math.PI - inRads;
        }

        return Math.toDegrees(inRads);
    }

    public boolean isInSmallCircle(Point p_temp) {
        double mCenterX = mWidth / 2.0;
        double mCenterY = mHeight / 2.0;
        double p_x = p_temp.x;
        double p_y = p_temp.y;
        double distance = Math.sqrt(Math.pow((mCenterX - p_x), 2)
                + Math.pow((mCenterY - p_y), 2));
        // The context is cast to Activity, so the view must be created with an Activity context.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        // The hole radius is 50 dp rounded to pixels, e.g. 100 px at density 2.
        int Size = (int) (50 * dm.density + 0.5f); // measured in px
        if (distance <= Size) {
            return true;
        } else {
            return false;
        }
    }

    private int getInWhichItem(Point p, List<PieItem> _pieItems) {
        int position = 0;
        double currentPosition = getAngle(p);
        // Starts at index 1 and defaults to 0 because after setData the first slice straddles zero
        // (say -44.6 to 44.6), while getAngle returns 0 to 360. Any angle no other slice contains,
        // including exact boundaries, maps to the first slice.
        for (int i = 1; i < _pieItems.size(); i++) {
            PieItem item = _pieItems.get(i);
            if (currentPosition < item.endAngle
                    && currentPosition > item.StartAngle) {
                position = i;
                break;
            }
        }
        return position;

    }

}
