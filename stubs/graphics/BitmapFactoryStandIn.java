/*
 * STAND-IN for a part Robolectric's legacy graphics lacks (legacy graphics runs on every machine; the
 * native graphics runtime has no Linux Arm build). Its BitmapFactory tells the picture type
 * (Options.outMimeType) only when it decodes a stream; a device tells it for files and byte arrays too,
 * and the app's cover code reads it. This shadow decodes files and byte arrays through the stream path.
 * Tests use it with @Config(shadows = {MediaScannerStandIn.class, BitmapFactoryStandIn.class}).
 */
package graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BitmapFactory.class)
public class BitmapFactoryStandIn extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(pathName)) {
            return decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        // An out-of-range offset or length is not checked here, unlike Android's decodeByteArray,
        // which throws ArrayIndexOutOfBoundsException.
        return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
    }
}
