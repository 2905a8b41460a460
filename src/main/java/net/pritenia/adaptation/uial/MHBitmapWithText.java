package net.pritenia.adaptation.uial;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * A book's image, decoded from a stream; with a text, the text (the book's short name) is drawn
 * across the lower part of a copy of the image. A stream that does not decode throws.
 */
public class MHBitmapWithText extends BitmapDrawable {

	public MHBitmapWithText(InputStream aIn, String aText) throws IOException {
		super(MHSystem.getContext().getResources(), decode(aIn, aText));
	}

	private static Bitmap decode(InputStream aIn, String aText) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(aIn);
		if (bitmap == null)
			throw new IOException("Not an image");
		if (aText == null)
			return bitmap;
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() / 8f);
		new Canvas(bitmap).drawText(aText, bitmap.getWidth() / 2f, bitmap.getHeight() * 0.85f, paint);
		return bitmap;
	}
}
