/*
 * Tests exporting selected barcodes: each export test stores three barcodes, selects two in edit
 * mode and picks mail, text message or text file in the send dialog, then checks the intent,
 * dialog or file produced. The last test calls BarcodeExporter.barcodeText directly to check how
 * the delimiter settings join codes and quantities.
 */
package com.renvinia.clzbarry;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.renvinia.clzbarry.enums.Delimiter;
import com.renvinia.clzbarry.enums.ItemType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportTest extends AppHarness {

    private void export(int which) {
        Barcode counted = store("712345678904", ItemType.MOVIE);
        counted.setQuantity(3);
        counted.save();
        store("5901234123457", ItemType.GAME);
        store("9780000000002", ItemType.BOOK);
        launchList();
        click(R.id.barcodelist_actionButton);
        // Rows run MOVIE header, 712345678904, BOOK header, 9780000000002, GAME header,
        // 5901234123457, following ItemType's order, so rows 1 and 5 select the movie and the game
        // but not the book.
        clickRow(1);
        clickRow(5);
        click(R.id.barcodelist_exportButton);
        assertEquals("Send barcodes to:", title());
        clickItem(dialog().getListView(), which);
    }

    @Test
    public void eMailCarriesTheSelectedCodes() {
        export(0);
        Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // By default codes are joined with newlines and quantities are left out, so the movie's
        // quantity of 3 does not appear.
        assertEquals("712345678904\n5901234123457", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Barcodes from Barry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aTextMessageCarriesTheSelectedCodes() {
        prefs.setInventorySendModeEnabled(true);
        export(1);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        // Inventory mode appends each quantity after a comma; the game was never given one and
        // shows 1.
        assertEquals("712345678904,3\n5901234123457,1", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aTextFileIsWrittenOnceStorageIsAllowed() throws Exception {
        export(2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // Empty grant results for request 236 count as a refusal: an explanation dialog appears
        // and no toast is shown.
        list.onRequestPermissionsResult(236, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[0]);
        assertTrue(message().endsWith(" needs the storage permission to export barcodes to your phone's storage. Enable "
                + "storage permissions in your device's settings app."));
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(list).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, a repeat export writes one file with one code per line.
        click(R.id.barcodelist_exportButton);
        clickItem(dialog().getListView(), 2);
        File[] files = new File(Environment.getExternalStorageDirectory(), "CLZBarry").listFiles();
        assertEquals(1, files.length);
        assertEquals(Arrays.asList("712345678904", "5901234123457"), Files.readAllLines(files[0].toPath()));
        assertEquals("Text file created in the CLZBarry folder on your main storage drive", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTextFollowsTheChosenDelimiters() {
        Barcode first = store("712345678904", ItemType.MOVIE);
        Barcode second = store("9780000000002", ItemType.BOOK);
        // The quantity is set without save, so barcodeText works from the objects it is given.
        second.setQuantity(12);
        prefs.setDelimiter(Delimiter.SEMICOLON);
        assertEquals("712345678904;9780000000002", BarcodeExporter.barcodeText(Arrays.asList(first, second)));
        prefs.setInventorySendModeEnabled(true);
        prefs.setQuantityDelimiter(Delimiter.TAB);
        assertEquals("712345678904\t1;9780000000002\t12", BarcodeExporter.barcodeText(Arrays.asList(first, second)));
    }
}
