/*
 * Exercises online item lookups: a looked-up code gets its details filled in, saved and shown in
 * the list, a tap or a scan starts the same lookup, a cover image is downloaded after the details
 * arrive, and codes whose type or settings rule out a lookup stay blank. The lookUp helper stores
 * a code, attaches a listener that bumps the shared lookups counter and then starts the lookup.
 * Because replies arrive asynchronously, each test polls that counter with waitFor before it
 * asserts anything. The last test checks the request and reply encodings directly against the
 * mangler.
 */
package com.renvinia.clzbarry;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.fragment.BarryScanFragment;
import com.renvinia.utils.CLZStringMangler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs against the stand-in lookup server of stubs/lookup (stubs/servers.sh start). */
public class LookupTest extends AppHarness {

    /**
     * Counts lookup and image-download callbacks within one test; tests poll it because the
     * results come back asynchronously.
     */
    private int lookups;

    private Barcode lookUp(String data, ItemType itemType) throws Exception {
        Barcode barcode = store(data, itemType);
        barcode.setBarcodeLookupListener(looked -> {
            // Results must be delivered on the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            lookups++;
        });
        // The listener is attached before the lookup starts, so a quick reply cannot slip past it.
        barcode.performLookup();
        return barcode;
    }

    @Test
    public void aLookupStoresAndShowsTheDetails() throws Exception {
        Barcode barcode = lookUp("712345678904", ItemType.MOVIE);
        waitFor(() -> lookups == 1);
        assertEquals("The Quiet Harbor", barcode.primaryDetails());
        Barcode stored = Barcode.getAllBarcodes(RuntimeEnvironment.getApplication()).get(0);
        assertEquals("The Quiet Harbor", stored.primaryDetails());
        assertEquals("DVD - 2011 - Drama", stored.secondaryDetails());

        // The only stored code sits at row 1 of the list, and its secondary details go in the
        // second details cell.
        launchList();
        assertEquals("DVD - 2011 - Drama", ((TextView) row(1).findViewById(R.id.barcodecell_details2)).getText().toString());
    }

    @Test
    public void aTapAndAScanLookTheCodeUp() throws Exception {
        store("081234567897", ItemType.MUSIC);
        launchList();
        // Tapping a stored row starts its lookup, and the row's first details cell changes once
        // the reply is in.
        clickRow(1);
        waitFor(() -> ((TextView) row(1).findViewById(R.id.barcodecell_details1)).getText().toString()
                .equals("Northern Lights Live"));

        shadowOf(list).grantPermissions(android.Manifest.permission.CAMERA);
        click(R.id.barcodelist_scanButton);
        BarryScanFragment scan = (BarryScanFragment) list.getSupportFragmentManager().findFragmentByTag("derp");
        // The 13-digit picture is stored as the 12-digit code 712345678904, so the recents row
        // shows that code followed by the looked-up title.
        scan.scanPicture(picture("0712345678904", BarcodeFormat.EAN_13));
        ListView recents = scan.getView().findViewById(R.id.barcodeScan_listView);
        waitFor(() -> ((TextView) recents.getAdapter().getView(0, null, recents)).getText().toString()
                .equals("712345678904 - The Quiet Harbor"));
    }

    @Test
    public void theCoverPictureIsDownloadedAndShown() throws Exception {
        Barcode barcode = lookUp("76194130123500111", ItemType.COMIC);
        waitFor(() -> lookups == 1);
        Drawable placeholder = barcode.getCoverImage(RuntimeEnvironment.getApplication());
        // Until the download finishes, getCoverImage returns the placeholder; colors are compared
        // as packed ARGB ints.
        assertEquals(0xFFB0BEC5, color(placeholder));
        // The download listener reuses the counter, so a value of 2 means one lookup plus one
        // finished download.
        barcode.setBarcodeImageDownloadListener(downloaded -> lookups++);
        waitFor(() -> lookups == 2);
        assertEquals(0xFFC62828, color(barcode.getCoverImage(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void unknownCodesAndSkippedLookupsChangeNothing() throws Exception {
        Barcode unknown = lookUp("4006381333931", ItemType.BOOK);
        waitFor(() -> lookups == 1);
        // An unknown code still completes its lookup (the counter reaches 1), but primaryDetails
        // stays empty and the placeholder cover is kept.
        assertEquals("", unknown.primaryDetails());
        assertEquals(0xFFB0BEC5, color(unknown.getCoverImage(RuntimeEnvironment.getApplication())));

        Barcode qrCode = lookUp("712345678904", ItemType.QR_CODE);
        Barcode custom = lookUp("712345678904", ItemType.OTHER);
        prefs.setLookupsEnabled(false);
        Barcode off = lookUp("712345678904", ItemType.MOVIE);
        // The QR, OTHER and lookups-off codes never call their listener, so the test waits a fixed
        // second and drains the main looper before checking that the counter is still 1.
        Thread.sleep(1000);
        idle();
        assertEquals(1, lookups);
        assertEquals("", qrCode.primaryDetails() + custom.primaryDetails() + off.primaryDetails());
        assertFalse(ItemType.QR_CODE.shouldLookup() || ItemType.OTHER.shouldLookup());
    }

    @Test
    public void requestsAndRepliesDecodeAsServerAndAppUseThem() throws Exception {
        // The test moves the request's last six characters to the front and Base64-decodes the
        // result. The first ten bytes must be letters from A to X, and the rest is a raw deflate
        // stream; true selects raw mode with no zlib header.
        String mangled = CLZStringMangler.mangledString("barcode=712345678904&type=MOVIE");
        String rotated = mangled.substring(mangled.length() - 6) + mangled.substring(0, mangled.length() - 6);
        byte[] data = Base64.getDecoder().decode(rotated);
        Inflater inflater = new Inflater(true);
        inflater.setInput(data, 10, data.length - 10);
        byte[] request = new byte[100];
        assertEquals("barcode=712345678904&type=MOVIE", new String(request, 0, inflater.inflate(request), "UTF-8"));
        for (int i = 0; i < 10; i++)
            assertTrue(data[i] >= 'A' && data[i] <= 'X');

        // A reply is only raw-deflated and Base64-encoded, with no prefix or rotation, and
        // unmangledString must turn it back into the UTF-8 text, accented character included.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput("title=Moss Racer\u00e9".getBytes("UTF-8"));
        deflater.finish();
        byte[] reply = new byte[100];
        int length = deflater.deflate(reply);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(reply, 0, length);
        assertEquals("title=Moss Racer\u00e9", CLZStringMangler.unmangledString(Base64.getEncoder().encodeToString(out.toByteArray())));
    }
}
