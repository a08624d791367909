/*
 * Draws the child views through a matrix that holds a pan offset and a zoom factor, and maps
 * touches back through its inverse so children get points in their own unscaled layout. The
 * layout's own touch handling maps the point forward again and feeds two gesture detectors.
 * One-finger scrolls translate the matrix within limits set by the content size, and two-finger
 * pinches scale it about the pinch focus. After every event the inverse and saved copies are
 * refreshed so all three matrices stay in step.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout {

	private static final int INVALID_POINTER_ID = 0;
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;
	private float mScale = 1f;
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private float mOldDist = 1f;

	private float mDistanceX = 0;
	private float mDistanceY = 0;

	private Matrix mMatrix = new Matrix();
	private Matrix mMatrixInverse = new Matrix();
	private Matrix mSavedMatrix = new Matrix();

	private float[] mDispatchTouchEventArray = new float[2];
	private float[] mOnTouchEventArray = new float[2];

	private RectF mContentSize;

	private GestureDetectorCompat mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	public ZoomableRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	

	public ZoomableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScaleGestureDetector = new ScaleGestureDetector(context,
				mScaleGestureListener);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		float[] values = new float[9];
		mMatrix.getValues(values);
		canvas.save();
		// Only translation and scale are ever posted to the matrix, so translating and then
		// scaling the canvas puts a child point p at t + s·p, the same place the matrix maps it.
		canvas.translate(values[2], values[5]);
		canvas.scale(values[0], values[4]);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mDispatchTouchEventArray[0] = ev.getX();
		mDispatchTouchEventArray[1] = ev.getY();
		// With zoom 2 and no pan, a touch at (100, 50) reaches the children as (50, 25).
		mDispatchTouchEventArray = screenPointsToScaledPoints(mDispatchTouchEventArray);
		ev.setLocation(mDispatchTouchEventArray[0], mDispatchTouchEventArray[1]);
		return super.dispatchTouchEvent(ev);
	}

	private float[] scaledPointsToScreenPoints(float[] points) {
		mMatrix.mapPoints(points);
		return points;
	}

	private float[] screenPointsToScaledPoints(float[] points) {
		mMatrixInverse.mapPoints(points);
		return points;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mOnTouchEventArray[0] = ev.getX();
		mOnTouchEventArray[1] = ev.getY();
		// The event may arrive here already mapped into content space by dispatchTouchEvent, so it
		// is mapped forward to screen space before the detectors see it.
		mOnTouchEventArray = scaledPointsToScreenPoints(mOnTouchEventArray);
		ev.setLocation(mOnTouchEventArray[0], mOnTouchEventArray[1]);
		// Gesture steps are posted onto the last committed matrix.
		mMatrix.set(mSavedMatrix);
		boolean retVal = mGestureDetector.onTouchEvent(ev);
		// The scale detector is fed only while two or more fingers are down.
		if (ev.getPointerCount() > 1) {
			retVal |= mScaleGestureDetector.onTouchEvent(ev);
			// A step is skipped if it would take the zoom outside the open range (1, 4). For
			// example, 3.9 × 1.1 = 4.29, so that step is dropped.
			if (checkScaleBounds()) {
				mMatrix.postScale(mScale, mScale, mMid.x, mMid.y);
			}
			// Each step the detector reports is applied once.
			mScale = 1f;
		}
		// The inverse must be refreshed here, or the next dispatchTouchEvent would map through the
		// old matrix.
		mMatrix.invert(mMatrixInverse);
		mSavedMatrix.set(mMatrix);
		invalidate();
		return retVal;
	}

	private boolean checkScaleBounds() {
		float[] values = new float[9];
		mMatrix.getValues(values);

		// The current scale is multiplied by the pending factor, so the test checks the zoom that
		// would result.
		float scaleX = values[0] * mScale;
		float scaleY = values[4] * mScale;
		if (scaleX > MIN_ZOOM && scaleX < MAX_ZOOM && scaleY > MIN_ZOOM && scaleY < MAX_ZOOM) {
			return true;
		}

		return false;
	}

	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = 
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOldDist = detector.getCurrentSpan();

			// The focus and saved matrix are captured only when the fingers are more than 10 px
			// apart. Otherwise the previous focus is kept.
			if (mOldDist > 10.0f) {
				mSavedMatrix.set(mMatrix);
				mMid.set(detector.getFocusX(), detector.getFocusY());
			}

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScale = detector.getScaleFactor();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};

	private void setupTranslation(float distX, float distY) {
		// The detector reports distance as the previous position minus the current one, so the
		// value is negated to get the move to apply.
		mDistanceX = -1 * distX;
		mDistanceY = -1 * distY;

		if (mContentSize != null) {
			float[] values = new float[9];
			mMatrix.getValues(values);

			// translation
			float translateX = values[2] + mDistanceX;
			float translateY = values[5] + mDistanceY;

			// scale
			float scaleX = values[0];

			Rect parentCoords = new Rect();
			this.getDrawingRect(parentCoords);

			float minVisibleX = mContentSize.width()
					- (parentCoords.right - parentCoords.left);
			float minVisibleY = mContentSize.height()
					- (parentCoords.bottom - parentCoords.top);

			// With content width 1000, view width 800 and scale 2: minVisibleX is 200 and
			// possibleClipX is (1000 − 500) × 2 = 1000, so a leftward pan stops once translateX
			// falls below −1200.
			float possibleClipX = (mContentSize.width() - mContentSize.width()
					/ scaleX)
					* scaleX;
			float possibleClipY = (mContentSize.height() - mContentSize.height()
					/ scaleX)
					* scaleX;

			// A component is cleared when it would push the content further past the top or left
			// edge.
			if (translateX > 0 && mDistanceX > 0) {
				mDistanceX = 0;
			}

			if (translateY > 0 && mDistanceY > 0) {
				mDistanceY = 0;
			}

			if (-1 * translateX > minVisibleX + possibleClipX && mDistanceX < 0) {
				mDistanceX = 0;
			}

			if (-1 * translateY > minVisibleY + possibleClipY && mDistanceY < 0) {
				mDistanceY = 0;
			}
		}
	}

	public void setContentSize(float width, float height) {
		mContentSize = new RectF(0, 0, width, height);
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mSavedMatrix.set(mMatrix);
			mStart.set(e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mContentSize == null) {
				// If no content size was ever set, the view's own size is used.
				setContentSize(getWidth(), getHeight());
			}

			setupTranslation(distanceX, distanceY);
			mMatrix.postTranslate(mDistanceX, mDistanceY);
			return true;
		}
	};
}
