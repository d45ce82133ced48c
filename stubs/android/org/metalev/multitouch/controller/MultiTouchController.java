/*
 * Stand-in for the outside MultiTouchController library (org.metalev.multitouch.controller), which no
 * registry serves in the form this app calls (4-value PositionAndScale.set, public 8-value PointInfo.set).
 * Written from DrawNoteActivity's and PhotoNoteActivity's calls: one or two fingers drag, pinch-scale and
 * rotate the object that the canvas hands out at the first touch.
 */
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	public static class PositionAndScale {
		private float xOff, yOff, scale = 1f, angle;

		public void set(float xOff, float yOff, float scale, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
			this.angle = angle;
		}

		public float getXOff() { return xOff; }
		public float getYOff() { return yOff; }
		public float getScale() { return scale; }
		public float getAngle() { return angle; }
	}

	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[0], ys = new float[0];
		private boolean isDown;

		/**
		 * The pressure, pointer ids, action and event time passed here are dropped, so this
		 * PointInfo has no getters for them, unlike the library's PointInfo, which keeps them for
		 * getPressure, getAction and getEventTime.
		 */
		public void set(int numPoints, float[] x, float[] y, float[] pressure, int[] pointerIds, int action, boolean isDown, long eventTime) {
			this.numPoints = numPoints;
			this.xs = x.clone();
			this.ys = y.clone();
			this.isDown = isDown;
		}

		public void set(PointInfo other) {
			set(other.numPoints, other.xs, other.ys, null, null, 0, other.isDown, 0L);
		}

		public int getNumTouchPoints() { return numPoints; }
		public float[] getXs() { return xs; }
		public float[] getYs() { return ys; }
		public boolean isDown() { return isDown; }

		/** The mid point of the fingers. */
		public float getX() {
			return numPoints > 1 ? (xs[0] + xs[1]) / 2 : numPoints == 1 ? xs[0] : 0;
		}

		public float getY() {
			return numPoints > 1 ? (ys[0] + ys[1]) / 2 : numPoints == 1 ? ys[0] : 0;
		}

		float spread() {
			return numPoints > 1 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
		}

		float angle() {
			return numPoints > 1 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
		}
	}

	private final MultiTouchObjectCanvas<T> canvas;
	private final PointInfo current = new PointInfo();
	private final PositionAndScale start = new PositionAndScale();
	private final PositionAndScale moved = new PositionAndScale();
	private T selected;
	private float startX, startY, startSpread, startAngle;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
		this.canvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int n = Math.min(event.getPointerCount(), 2);
		float[] x = new float[n], y = new float[n];
		for (int i = 0; i < n; i++) {
			x[i] = event.getX(i);
			y[i] = event.getY(i);
		}
		boolean down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		if (action == MotionEvent.ACTION_POINTER_UP && n == 2) {
			// the finger that goes up no longer counts
			int up = event.getActionIndex();
			x = new float[]{x[1 - up]};
			y = new float[]{y[1 - up]};
			n = 1;
		}
		current.set(n, x, y, null, null, action, down, event.getEventTime());

		if (action == MotionEvent.ACTION_DOWN) {
			selected = canvas.getDraggableObjectAtPoint(current);
			canvas.selectObject(selected, current);
			anchor();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			anchor();
		} else if (action == MotionEvent.ACTION_MOVE && selected != null) {
			float scale = start.scale, angle = start.angle;
			if (n > 1 && startSpread > 0) {
				scale = start.scale * current.spread() / startSpread;
				angle = start.angle + current.angle() - startAngle;
			}
			moved.set(start.xOff + current.getX() - startX, start.yOff + current.getY() - startY, scale, angle);
			canvas.setPositionAndScale(selected, moved, current);
		} else if (!down) {
			selected = null;
			canvas.selectObject(null, current);
		}
		return true;
	}

	/** Takes the selected object's position and the fingers' as the start of the next move. */
	private void anchor() {
		if (selected == null) return;
		canvas.getPositionAndScale(selected, start);
		startX = current.getX();
		startY = current.getY();
		startSpread = current.spread();
		startAngle = current.angle();
	}
}
