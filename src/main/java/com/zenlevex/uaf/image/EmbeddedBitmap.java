package com.zenlevex.uaf.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The fingerprint icon of the fingerprint dialog: a plain placeholder, one blue disc.
 */
public class EmbeddedBitmap {

    public static Bitmap decodeBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff0099cc);
        new Canvas(bitmap).drawCircle(48, 48, 44, paint);
        return bitmap;
    }
}
