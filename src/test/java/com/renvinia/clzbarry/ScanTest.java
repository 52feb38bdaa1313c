/*
 * Drives the scan screen through Robolectric, covering camera permission, storing scanned and
 * typed codes, the recent-codes list, sound and vibration, the duplicate rule, inventory
 * quantities, scan-type and custom-format choices, extensions, and focus and rotation settings.
 * openScan grants the camera, opens the list if needed and taps the scan button, keeping the
 * fragment in the scan field that scanView and read rely on. read feeds an already decoded result
 * straight into onBarcodeRead, while scanPicture decodes a generated image; both are followed by
 * idle so the work they post runs. A read within 1.5 s of the previous one is dropped, so tests
 * sleep 1600 ms between reads they want kept.
 */
package com.renvinia.clzbarry;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.RotationModifier;
import com.renvinia.clzbarry.enums.ScanType;
import com.renvinia.clzbarry.fragment.BarryScanFragment;
import com.renvinia.clzbarry.ui.EditTextDelayedFocus;
import com.renvinia.clzbarry.ui.ScanForCell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppHarness {

    private BarryScanFragment scan;

    private BarryScanFragment openScan() {
        // The permission is granted on the application shadow, so the list's camera check passes
        // before the button is tapped.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An already launched list is reused, as when a test reopens the scanner after pressing
        // back.
        if (list == null)
            launchList();
        click(R.id.barcodelist_scanButton);
        scan = (BarryScanFragment) list.getSupportFragmentManager().findFragmentByTag("derp");
        return scan;
    }

    private View scanView(int id) {
        return scan.getView().findViewById(id);
    }

    private void read(String data, BarcodeFormat format, String extension) {
        // A null extension goes with a null extension format, as for a read without an add-on.
        scan.onBarcodeRead(scan, data, format, extension, extension == null ? null : BarcodeFormat.UPC_EAN_EXTENSION);
        idle();
    }

    private void type(String code) {
        scanView(R.id.barcodeScan_enterManuallyButton).performClick();
        idle();
        // Opens the manual entry dialog and submits the code, so a typed code passes through the
        // same storing rules as a scanned one.
        typeInDialog(code);
    }

    private List<Barcode> stored() {
        return Barcode.getAllBarcodes(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scanAsksForTheCameraThenOpensAndCloses() {
        launchList();
        click(R.id.barcodelist_scanButton);
        // Without the permission, the first tap asks for it directly and shows no rationale
        // dialog.
        assertNull(dialog());
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A denied result for request code 235 leaves a message telling the user to enable the
        // camera in the device settings.
        list.onRequestPermissionsResult(235, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(message().endsWith(" needs the camera permission for barcode scanning. Enable camera permissions in "
                + "your device's settings app."));
        // Once the rationale flag is set, the tap shows a dialog first; dismissing it issues a new
        // permission request instead of opening the scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(R.id.barcodelist_scanButton);
        dialog().dismiss();
        idle();
        assertNotSame(request, shadowOf(list).getLastRequestedPermission());
        assertNull(list.getSupportFragmentManager().findFragmentByTag("derp"));

        openScan();
        // Opening the scanner pushes one back-stack entry, and going back pops it.
        assertEquals(1, list.getSupportFragmentManager().getBackStackEntryCount());
        // A code stored while the scanner is open must be listed on return; the adapter counts 2
        // for this one code because stored codes start at row 1.
        store("712345678904", ItemType.MOVIE);
        scanView(R.id.barcodeScan_backButton).performClick();
        idle();
        assertEquals(0, list.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(2, listView().getAdapter().getCount());
    }

    @Test
    public void aScannedCodeIsStoredRecentAndAnnounced() throws Exception {
        prefs.setSoundEnabled(true);
        // The shadow media player needs media info for its data source before it can prepare and
        // start; here every source reports a 100 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        openScan();
        // The 13-digit EAN with a leading zero is stored as the 12-digit UPC-A code, with the
        // MOVIE item type of the default scan type.
        assertTrue(scan.scanPicture(picture("0712345678904", BarcodeFormat.EAN_13)));
        idle();

        Barcode barcode = stored().get(0);
        assertEquals("712345678904", barcode.data);
        assertEquals(BarcodeFormat.UPC_A, barcode.barcodeType);
        assertEquals(ItemType.MOVIE, barcode.itemType);
        ListView recents = (ListView) scanView(R.id.barcodeScan_listView);
        assertEquals(1, recents.getAdapter().getCount());
        Vibrator vibrator = (Vibrator) list.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // The player field is private, so reflection reads mMediaPlayer to confirm that the sound
        // actually started.
        java.lang.reflect.Field player = BarryScanFragment.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(scan)).getState());

        prefs.setAllowDuplicates(true);
        // Even with duplicates allowed, this read comes within 1.5 s of the first and is dropped,
        // so only one code is stored.
        assertTrue(scan.scanPicture(picture("9780000000002", BarcodeFormat.EAN_13)));
        idle();
        assertEquals("a second read within 1.5 s is dropped", 1, stored().size());
        Thread.sleep(1600);
        idle();
        // Each read waits 1600 ms so none is dropped; with duplicates on, the repeated
        // 9780000000002 is stored again, giving 1 + 4 = 5 rows.
        for (String code : new String[]{"9780000000002", "5901234123457", "081234567897", "9780000000002"}) {
            read(code, BarcodeFormat.EAN_13, null);
            Thread.sleep(1600);
            idle();
        }
        assertEquals(5, stored().size());
        // Only three recent codes are kept. The expected first entry, 5901234123457, is the oldest
        // of the last three reads: 5901234123457, 081234567897, 9780000000002.
        assertEquals("the last 3 stay", 3, recents.getAdapter().getCount());
        assertTrue(((TextView) recents.getAdapter().getView(0, null, recents)).getText().toString().startsWith("5901234123457"));
        // Once stopScanning is called, scanPicture returns false.
        scan.stopScanning();
        assertFalse(scan.scanPicture(picture("0712345678904", BarcodeFormat.EAN_13)));
    }

    @Test
    public void aRepeatIsShownOrStoredByTheDuplicatesSetting() throws Exception {
        store("712345678904", ItemType.MOVIE);
        openScan();
        // With duplicates off, rereading a stored code shows the status line and stores nothing.
        read("712345678904", BarcodeFormat.UPC_A, null);
        TextView status = (TextView) scanView(R.id.barcodeScan_statusView);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Barcode has already been scanned", status.getText().toString());
        assertEquals(1, stored().size());
        // The status line hides itself after a while, so waitFor polls until it is GONE.
        waitFor(() -> status.getVisibility() == View.GONE);
        // The four new codes are stored. The final 9780000000002 is rejected even though three
        // later codes have pushed it out of the recents, leaving 1 + 4 = 5 rows.
        for (String code : new String[]{"9780000000002", "5901234123457", "081234567897", "4006381333931", "9780000000002"})
            type(code);
        assertEquals("a code that left the recents is still a repeat", 5, stored().size());

        prefs.setAllowDuplicates(true);
        // The sleep clears the re-read window; with duplicates on, the stored code is added again
        // as a sixth row.
        Thread.sleep(1600);
        idle();
        read("712345678904", BarcodeFormat.UPC_A, null);
        assertEquals(6, stored().size());
    }

    @Test
    public void inventoryModeAsksForQuantities() throws Exception {
        openScan();
        ImageButton quantityButton = (ImageButton) scanView(R.id.barcodeScan_quantityButton);
        // The quantity button's tint shows the inventory state, and tapping it turns the
        // preference on and changes the tint.
        assertEquals(0xFF9E9E9E, color(quantityButton.getDrawable()));
        quantityButton.performClick();
        assertTrue(prefs.inventoryModeEnabled());
        assertEquals(0xFFF57C00, color(quantityButton.getDrawable()));

        read("712345678904", BarcodeFormat.UPC_A, null);
        assertEquals("Enter the Quantity for 712345678904", title());
        // In inventory mode nothing is stored until a quantity is entered.
        assertTrue(stored().isEmpty());
        typeInDialog("5");
        assertEquals(5, stored().get(0).getQuantity());

        // Submitting an empty manual entry stores nothing and lets scanning go on, so the next
        // picture is accepted.
        type("");
        assertTrue("an empty entry goes back to scanning", scan.scanPicture(picture("9780000000002", BarcodeFormat.EAN_13)));
    }

    @Test
    public void inventoryModeAddsToAStoredCode() throws Exception {
        Barcode barcode = store("712345678904", ItemType.MOVIE);
        barcode.setQuantity(4);
        barcode.save();
        prefs.setInventoryModeEnabled(true);
        openScan();
        read("712345678904", BarcodeFormat.UPC_A, null);
        // For a code already stored with quantity 4, the dialog offers to add to it; entering 2
        // updates that row to 6 instead of adding a row.
        assertEquals("Update the quantity (4) for 712345678904 by adding:", title());
        typeInDialog("2");
        assertEquals(6, stored().get(0).getQuantity());
        assertEquals(1, stored().size());

        prefs.setAllowDuplicates(true);
        Thread.sleep(1600);
        idle();
        read("712345678904", BarcodeFormat.UPC_A, null);
        // With duplicates allowed, the same code is treated as new, so it asks for a fresh
        // quantity and stores a second row.
        assertEquals("Enter the Quantity for 712345678904", title());
        typeInDialog("3");
        assertEquals(2, stored().size());
    }

    @Test
    public void aTypedCodeFollowsTheSameRules() {
        openScan();
        scanView(R.id.barcodeScan_enterManuallyButton).performClick();
        idle();
        assertEquals("Enter barcode manually:", title());
        EditTextDelayedFocus field = find(dialog().getWindow().getDecorView(), EditTextDelayedFocus.class);
        // The manual field starts numeric, and the toggle button switches it to text input.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        dialog().findViewById(R.id.manual_input_button).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        // A typed 13-digit code starting with 00 loses one leading zero and is stored as a
        // 12-digit UPC-A code, just as a scanned one would be.
        typeInDialog("0081234567897");
        assertEquals("081234567897", stored().get(0).data);
        assertEquals(BarcodeFormat.UPC_A, stored().get(0).barcodeType);

        // Submitting an empty typed code adds nothing.
        type("");
        assertEquals(1, stored().size());
    }

    @Test
    public void scanTypeChoiceRebuildsTheFormats() throws Exception {
        openScan();
        scanView(R.id.barcodeScan_scanTypeButton).performClick();
        idle();
        assertEquals("Barcode type to scan for:", title());
        ListView types = dialog().getListView();
        // The dialog lists every ScanType, with the first cell checked as the current choice.
        assertEquals(ScanType.values().length, types.getAdapter().getCount());
        ScanForCell movie = (ScanForCell) types.getAdapter().getView(0, null, types);
        assertTrue(((android.widget.CheckedTextView) movie.findViewById(android.R.id.text1)).isChecked());

        // Choosing QR code saves the preference, narrows decodeFormats to QR_CODE alone and
        // changes the button tint; a QR picture is then stored with the QR_CODE item type.
        clickItem(types, ScanType.QRCODE.ordinal());
        assertEquals(ScanType.QRCODE, prefs.scanFor());
        assertEquals(Arrays.asList(BarcodeFormat.QR_CODE), scan.decodeFormats);
        assertEquals(0xFF212121, color(((ImageButton) scanView(R.id.barcodeScan_scanTypeButton)).getDrawable()));
        assertTrue(scan.scanPicture(picture("https://example.org/", BarcodeFormat.QR_CODE)));
        idle();
        assertEquals(ItemType.QR_CODE, stored().get(0).itemType);
    }

    @Test
    public void customModeDecodesTheSwitchedOnFormats() {
        prefs.setScanFor(ScanType.OTHER);
        openScan();
        // Custom mode starts with ten formats, and the extension is not among them.
        assertEquals(10, scan.decodeFormats.size());
        assertFalse(scan.decodeFormats.contains(BarcodeFormat.UPC_EAN_EXTENSION));

        // The custom switches are written straight to shared preferences, and onResume rebuilds
        // the list: 10 minus QR and ITF plus the extension gives 9.
        android.preference.PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putBoolean(Prefs.KEY_QRCODE, false).putBoolean(Prefs.KEY_ITF, false)
                .putBoolean(Prefs.KEY_EXTENSION, true).commit();
        scan.onResume();
        assertFalse(scan.decodeFormats.contains(BarcodeFormat.QR_CODE));
        assertFalse(scan.decodeFormats.contains(BarcodeFormat.ITF));
        assertTrue(scan.decodeFormats.contains(BarcodeFormat.UPC_EAN_EXTENSION));
        assertEquals(9, scan.decodeFormats.size());
    }

    @Test
    public void theExtensionIsKeptOrDroppedByMode() throws Exception {
        // In COMIC_EXT mode, a read without an extension is dropped entirely.
        prefs.setScanFor(ScanType.COMIC_EXT);
        openScan();
        read("761941301235", BarcodeFormat.UPC_A, null);
        assertTrue("without an extension, comic + extension drops the scan", stored().isEmpty());
        // The wait clears the re-read window before the same code is tried with an extension.
        Thread.sleep(1600);
        idle();
        read("761941301235", BarcodeFormat.UPC_A, "00111");
        Barcode comic = stored().get(0);
        // The full barcode joins the 12-digit code and the 5-digit extension into 17 digits.
        assertEquals("76194130123500111", comic.getFullBarcode());
        assertEquals(BarcodeFormat.UPC_EAN_EXTENSION, comic.extensionType);
        assertEquals(ItemType.COMIC, comic.itemType);

        // COMIC mode, applied by onResume, stores the code without the extension passed with it,
        // so extensionData is null.
        prefs.setScanFor(ScanType.COMIC);
        scan.onResume();
        Thread.sleep(1600);
        idle();
        read("081234567897", BarcodeFormat.UPC_A, "12");
        assertNull(stored().get(1).extensionData);
    }

    @Test
    public void manualFocusAndRotationReachTheScanner() {
        prefs.setManualFocus(true);
        prefs.setRotationModifier(RotationModifier.ROTATE_90);
        openScan();
        // ROTATE_90 reaches the fragment as 90 degrees.
        assertEquals(90, scan.mRotationModifier);
        assertTrue(scan.mManualFocusEnabled);

        // Back closes the scanner, so openScan can reopen it on the same list and pick up the
        // changed focus setting.
        list.onBackPressed();
        idle();
        prefs.setManualFocus(false);
        openScan();
        assertFalse(scan.mManualFocusEnabled);
    }
}
