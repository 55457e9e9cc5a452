/*
 * An on/off switch view that draws a sliding window of a wide switch bitmap and lays a fixed mask
 * bitmap over it. mRectOffset is how far the window is shifted: 0 is on and mMaxOffset is off. A
 * press on the knob that is released without moving toggles the switch. A drag moves the window,
 * and on release it snaps to the nearer end. Changes made by touch reach the SwitchListener, while
 * setSwitch changes state without calling it; setTouchable(false) makes touches be ignored.
 */
package com.pelsavio.parentalcontrol.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelsavio.parentalcontrol.R;

public class  Switcher extends View implements View.OnTouchListener {

	interface SwitchListener {
		public void switchChanged(boolean isOn);
	}
	
	private Bitmap mSwitchImage;
	private Bitmap mSwitchImagePressed;
	
	private Bitmap mSwitchImageMask;
	private SwitchListener mListener;

	private float mRectWidth;
	private float mRectRadius;

	private float mMaxOffset;
	/**
	 * Runs from 0 (on) to mMaxOffset (off), and is also the left edge of the source rectangle
	 * taken from the switch bitmap.
	 */
	private float mRectOffset;
	/**
	 * Offset at the moment of ACTION_DOWN; a drag is measured from it.
	 */
	private float mPreOffset;

	/**
	 * X of the last ACTION_DOWN, or -1 while no press is active.
	 */
	private float mBtnDowX = -1;
	private boolean mPressed = false;
	private boolean mSwitch = true;
	private boolean mPart = false;
	/**
	 * True from a press on the knob until the finger moves; on release it decides between a toggle
	 * and a snap.
	 */
	private boolean clickEvent = false;

	
	private boolean touchable = true;

	private static final float BTN_OFFSET = 10.0f;
	// Offset correction by image height: { minimum height, correction }
	private static float[][] mHeight2Offset = { { 56, 6 }, { 48, 5 }, { 28, 3 }, { 21, 1 } };
	private float mRectHeight;
	
    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRectOffset = 0;
        mSwitchImageMask = BitmapFactory.decodeResource(getResources(), R.drawable.optimizer_switcher_mask_w);
        // The view's size comes from the mask bitmap, and onMeasure reports exactly that size.
        intDrawParams(mSwitchImageMask.getWidth(), mSwitchImageMask.getHeight());
        setOnTouchListener(this);
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;

		if(!touchable)
			return handled;
		
		Log.d("TTTT", "event: " + event.getAction());
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
            // A move event at exactly the down X still counts as a click; any other X turns the
            // press into a drag.
            if (!clickEvent || (event.getX() != mBtnDowX)) {
                if (mBtnDowX > 0) {
                    // Dragging right lowers the offset, toward on. For example, a start offset of
                    // 30 and a finger moved 10 to the right give 20, which is then clamped to the
                    // range 0 to mMaxOffset.
                    mRectOffset = mPreOffset - (event.getX() - mBtnDowX);
				}
				mRectOffset = Math.max(0, mRectOffset);
				mRectOffset = Math.min(mMaxOffset, mRectOffset);
                clickEvent = false;
                invalidate();
            }
			handled = true;
			break;
		case MotionEvent.ACTION_DOWN:
			// The knob spans from mMaxOffset - mRectOffset across its diameter plus BTN_OFFSET; a
			// down outside that span returns false and records no press.
			float btnLeft = mMaxOffset - mRectOffset;
			float btnRight = btnLeft + mRectRadius * 2 + BTN_OFFSET;

			if (event.getX() > btnRight || event.getX() < btnLeft) {
				Log.d("TTTT", "return false");
				return handled;
			}
			mBtnDowX = event.getX();
			mPreOffset = mRectOffset;
            clickEvent = true;
			mPressed = true;
			handled = true;
			invalidate();
			break;
		// Up, cancel and any other action end the press: a press still marked as a click toggles,
		// and a drag snaps.
		default:
			mBtnDowX = -1;
			mPressed = false;
            handled = true;
			if (clickEvent) {
                clickEvent = false;
                changeSwitch();
            } else {
			tryAndSetSwitch();
			invalidate();
            }
			break;
		}
		return handled;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint mPaint = new Paint();

		Bitmap bitmap = mPressed ? getImagePressed() : getImage();

		Rect src = new Rect();
		// The source window starts mRectOffset pixels into the switch bitmap and has the mask's
		// size; the mask is then drawn over it at the origin.
		src.left = (int) mRectOffset;
		src.top = 0;
		src.right = (int) (src.left + mRectWidth);
		src.bottom = (int) (src.top + mRectHeight);

		RectF dest = new RectF(0, 0, mRectWidth, mRectHeight);
		canvas.drawBitmap(bitmap, src, dest, mPaint);
		canvas.drawBitmap(mSwitchImageMask, 0, 0, mPaint);
	}

	private void intDrawParams(float width, float height) {
		mRectWidth = width;
		mRectHeight = height;
		mRectRadius = height / 2;
		// For example, a 100 x 50 mask gives a radius of 25 and a maximum offset of 50 + 5 = 55.
		mMaxOffset = width / 2 + getOffsetCorrection(height);
	}

	private float getOffsetCorrection(float height) {
		for (float[] size : mHeight2Offset) {
			if (height >= size[0]) {
				return size[1];
			}
		}
		return 0;
	}

	public void setSwitchOn(boolean part) {
		setSwitch(true, part);
	}

	public void setSwitchOff() {
		setSwitch(false, false);
	}

	/**
	 * Acts only when the state or the part flag changes: it moves the window to the matching end
	 * and redraws, without calling the listener.
	 */
	public void setSwitch(boolean isOn, boolean part) {
        if (mSwitch != isOn || mPart != part) {
		mSwitch = isOn;
			mRectOffset = mSwitch ? 0 : mMaxOffset;
		mPart = part;
        invalidate();
    }
	}

	private void tryAndSetSwitch() {
		boolean isOn;
		// Past halfway the switch snaps off and mPart is cleared. With a maximum of 55, an offset
		// of 30 turns it off and 27 keeps it on.
		if (mRectOffset > mMaxOffset / 2) {
			isOn = false;
			mPart = false;
		} else {
			isOn = true;
		}

		if (mSwitch != isOn) {
			mSwitch = isOn;
			if (mListener != null) {
				mListener.switchChanged(mSwitch);
			}
		}

		// The window snaps to the chosen end even when the state did not change.
		mRectOffset = mSwitch ? 0 : mMaxOffset;
	}

	private Bitmap getSwitchImage() {
		// Decoded on first use and kept for later draws.
		if (mSwitchImage == null) {
			mSwitchImage = BitmapFactory.decodeResource(getResources(),
		                                                R.drawable.optimizer_switcher);
		}
		return mSwitchImage;
	}

	private Bitmap getSwitchImagePressed() {
		if (mSwitchImagePressed == null) {
			mSwitchImagePressed = BitmapFactory.decodeResource(getResources(),
		                                                R.drawable.optimizer_switcher_pressed);
		}
		return mSwitchImagePressed;
	}

	private Bitmap getImage() {
		return getSwitchImage();
	}

	private Bitmap getImagePressed() {
		return getSwitchImagePressed();
	}

	/**
	 * Toggles the switch, clears the part flag and calls the listener whenever one is set,
	 * including when the call comes from code.
	 */
	public void changeSwitch() {
        boolean newSwitchState = !mSwitch;
        setSwitch(newSwitchState, false);
		if (mListener != null) {
            mListener.switchChanged(mSwitch);
		}
	}
	
	public void setSwitchListener(SwitchListener listener){
	    mListener = listener;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed to the mask's dimensions whatever the measure specs ask for.
        setMeasuredDimension((int)mRectWidth,(int)mRectHeight);
    }

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
}
