package com.telrolix.photowrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the photo through a mesh that spans the view. Dragging a finger pulls the mesh points
 * near it along with the finger, so the photo bends under it; the warps add up until the view is
 * replaced by a new one.
 */
public class SampleView extends View {
	private static final int MESH_WIDTH = 20, MESH_HEIGHT = 20;
	/**
	 * A row of 20 cells has 21 edges, so there are 21 * 21 = 441 points.
	 */
	private static final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

	private final Bitmap bitmap;
	/**
	 * x, y pairs in row order: 882 floats.
	 */
	private final float[] verts = new float[COUNT * 2];
	/* mesh points further than this from the finger stay where they are */
	private float radius;
	private float lastX, lastY;

	public SampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The editor's current bitmap wins over the one DisplayConfig hands in.
		Bitmap photo = BitmapMesh.currentBitmap != null ? BitmapMesh.currentBitmap : DisplayConfig.photo;
		if (photo != null && "yes".equals(DisplayConfig.rotateEnabled)) {
			Matrix turn = new Matrix();
			turn.postRotate(90);
			// A new bitmap with width and height swapped, filtered while it is turned.
			photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), turn, true);
		}
		bitmap = photo;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int index = 0;
		// Resets the mesh to an even grid, so a size change discards all warps. For w 400, the x
		// values are 0, 20, ..., 400.
		for (int y = 0; y <= MESH_HEIGHT; y++) {
			for (int x = 0; x <= MESH_WIDTH; x++) {
				verts[index++] = (float) w * x / MESH_WIDTH;
				verts[index++] = (float) h * y / MESH_HEIGHT;
			}
		}
		// A quarter of the shorter side: 100 for a 400 by 600 view.
		radius = Math.min(w, h) / 4f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, verts, 0, null, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Only moves warp, centred on the previous point. A press just records where the
			// finger is.
			warp(lastX, lastY, x - lastX, y - lastY);
		}
		lastX = x;
		lastY = y;
		return true;
	}

	/** Moves each mesh point near (centerX, centerY) by (dx, dy), less the further it lies. */
	private void warp(float centerX, float centerY, float dx, float dy) {
		for (int i = 0; i < COUNT * 2; i += 2) {
			float distance = (float) Math.hypot(verts[i] - centerX, verts[i + 1] - centerY);
			if (distance < radius) {
				// The pull is 1 at the finger and falls to 0 at the radius. A point 50 px away
				// with a radius of 100 moves half of dx.
				float pull = 1 - distance / radius;
				verts[i] += dx * pull;
				verts[i + 1] += dy * pull;
			}
		}
		invalidate();
	}
}
