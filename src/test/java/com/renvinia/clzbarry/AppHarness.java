/*
 * Base for the Robolectric tests: before each test it resets the static edit-mode flag, drains the
 * main looper and turns sound off, and it offers helpers that store barcodes, launch the list
 * screen and drive its rows, buttons and dialogs. Each helper that acts on the UI idles the main
 * looper afterwards, so work the action posted has run before a test asserts.
 */
package com.renvinia.clzbarry;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renvinia.clzbarry.activity.BarcodeListActivity;
import com.renvinia.clzbarry.enums.ItemType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app as the host starts it, and ways to drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Prefs prefs;
    protected ActivityController<BarcodeListActivity> listController;
    protected BarcodeListActivity list;

    @Before
    public void startApp() {
        // The flag is static and would otherwise carry a previous test's edit mode into this one.
        BarcodeListActivity.mInEditMode = false;
        idle();
        prefs = BarryApplication.getPrefs();
        prefs.setSoundEnabled(false);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once; otherwise it is polled every 50 ms for up to 15 seconds, idling in between so
        // callbacks posted from background threads are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Always records EAN_13 whatever the data, and starts no lookup; the barcode is returned so a
     * test can change it and save again.
     */
    protected Barcode store(String data, ItemType itemType) {
        Barcode barcode = new Barcode(RuntimeEnvironment.getApplication());
        barcode.data = data;
        barcode.barcodeType = BarcodeFormat.EAN_13;
        barcode.itemType = itemType;
        Barcode.insertBarcodeWithBarcodeResults(barcode);
        return barcode;
    }

    protected BarcodeListActivity launchList() {
        // setup takes the activity through its lifecycle to resumed and visible.
        listController = Robolectric.buildActivity(BarcodeListActivity.class).setup();
        list = listController.get();
        idle();
        return list;
    }

    protected ListView listView() {
        return list.findViewById(android.R.id.list);
    }

    protected View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so the view reflects
        // state but is not the one on screen; positions count section headers, so position 0 is a
        // header.
        return listView().getAdapter().getView(position, null, listView());
    }

    protected void clickRow(int position) {
        clickItem(listView(), position);
    }

    protected void click(int id) {
        list.findViewById(id).performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String title() {
        return ((android.widget.TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    protected static String message() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void typeInDialog(String text) {
        com.renvinia.clzbarry.ui.EditTextDelayedFocus field = find(dialog().getWindow().getDecorView(),
                com.renvinia.clzbarry.ui.EditTextDelayedFocus.class);
        field.setText(text);
        // The Done editor action, fired after the text is set, is what submits the dialog's field
        // here.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    protected static void clickItem(ListView items, int position) {
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first; returns the first match or null.
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The colour of a placeholder picture, read inside its shape near the left edge. */
    protected static int color(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // For a 40-pixel-high bitmap this reads pixel (3, 20); the drawable must be a
        // BitmapDrawable or the cast throws.
        return bitmap.getPixel(3, bitmap.getHeight() / 2);
    }

    /** A picture of the code as a camera would see it, made by zxing's writers. */
    protected static Bitmap picture(String contents, BarcodeFormat format) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 400, 200);
        // The bitmap takes the matrix's own size rather than the 400 by 200 requested; set bits
        // become opaque black and the rest opaque white.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return bitmap;
    }
}
