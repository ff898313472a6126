/*
 * Picasso transformation that crops a bitmap to its centred square, draws it as an anti-aliased
 * circle and can add a stroked ring on top. The key feeds Picasso's cache, so it has to change
 * whenever borderWidth or borderColor changes the output.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
	private int borderWidth;
	private int borderColor;

	public CircleTransform(int borderWidth, int borderColor) {
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
	}

	@Override
	public String key() {
		return String.valueOf(borderWidth) + String.valueOf(borderColor);
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();

		// The circle's diameter is the shorter side; e.g. a 400x300 source gives a 300x300 output.
		int size = Math.min(width, height);

		Bitmap thumbnail = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		if (width != height) {
			Matrix matrix = new Matrix();
			// Shifts the shader so the square window is centred: for 400x300, size 300 gives a
			// translate of (-50, 0), cutting 50 pixels from each side of the width. The values use
			// integer division, so an odd difference drops half a pixel.
			matrix.setTranslate(-(width - size) / 2, -(height - size) / 2);
			shader.setLocalMatrix(matrix);
		}

		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);

		// The stroke is drawn centred on this radius, half inside and half outside, so subtracting
		// the full borderWidth keeps the ring inside the bitmap: size 300 with border 10 gives
		// radius 145 and an outer edge at 150.
		float radius = (size - borderWidth) / 2.0F;

		Canvas canvas = new Canvas(thumbnail);
		canvas.drawCircle(size / 2.0F, size / 2.0F, radius, paint);

		if (borderWidth > 0) {
			Paint borderPaint = new Paint();
			borderPaint.setColor(borderColor);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			borderPaint.setStrokeWidth(borderWidth);

			canvas.drawCircle(size / 2.0F, size / 2.0F, radius, borderPaint);
		}

		// The source is recycled because a new bitmap is returned; no caller may draw from it
		// afterwards.
		source.recycle();

		return thumbnail;
	}
}
