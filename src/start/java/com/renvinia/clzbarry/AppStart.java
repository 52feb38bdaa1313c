package com.renvinia.clzbarry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.renvinia.clzbarry.activity.BarcodeListActivity;
import com.renvinia.clzbarry.enums.ItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone would: the Application from the manifest
 * binds XMPPService (robolectric.bindRealServices creates it), and the launcher activity opens on
 * barcodes stored by earlier scans and looked up on the stand-in lookup server. It writes a picture
 * of the screen to target/screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    private static final Object[][] SCANNED = {
            {"712345678904", BarcodeFormat.UPC_A, null, ItemType.MOVIE},
            {"081234567897", BarcodeFormat.UPC_A, null, ItemType.MUSIC},
            {"761941301235", BarcodeFormat.UPC_A, "00111", ItemType.COMIC},
            {"https://example.org/", BarcodeFormat.QR_CODE, null, ItemType.QR_CODE},
    };

    @Test
    public void start() throws Exception {
        for (Object[] scanned : SCANNED) {
            Barcode barcode = new Barcode(RuntimeEnvironment.getApplication());
            barcode.data = (String) scanned[0];
            barcode.barcodeType = (BarcodeFormat) scanned[1];
            barcode.extensionData = (String) scanned[2];
            barcode.itemType = (ItemType) scanned[3];
            Barcode.insertBarcodeWithBarcodeResults(barcode);
            barcode.performLookup();
        }
        runMainLooper();
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        runMainLooper();

        View screen = list.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture written to target/screen.png");
    }

    /** Lookups and cover downloads run on other threads and report on the main thread. */
    private static void runMainLooper() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
