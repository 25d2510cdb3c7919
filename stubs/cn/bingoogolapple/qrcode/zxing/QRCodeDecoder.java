// Stand-in for BGAQRCode-Android's QRCodeDecoder: reads the QR code of an image file with zxing core.
package cn.bingoogolapple.qrcode.zxing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;
import java.io.InputStream;

public class QRCodeDecoder {

    /** The text of the QR code in the picture, or null when there is none. */
    public static String syncDecodeQRCode(String picturePath) {
        try (InputStream in = new FileInputStream(picturePath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
