package com.prinotix.httpmultypart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpMultyPartTest {

    @Test
    public void encodersGiveTheBitmapAsJpegAndItsBase64() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        HttpMultyPart part = new HttpMultyPart(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

        byte[] jpeg = part.bitMapToByteArray(bitmap);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        assertEquals(Base64.encodeToString(jpeg, Base64.DEFAULT), part.bitMapToString(bitmap));
    }
}
