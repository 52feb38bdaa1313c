/*
 * Tests the barcode list screen through the harness: barcodes are stored first, then the list is
 * launched and driven by clicks and dialogs, and assertions read the rows, the stored barcodes and
 * the started intents. Covered are section order and row styling, the sent filter in the dialog
 * and in the query, edit-mode selection and its toolbar buttons, removal with and without
 * confirmation, the long-press quantity dialog, links opened from scanned text and the help menu.
 */
package com.renvinia.clzbarry;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.SentFilter;
import com.renvinia.clzbarry.ui.BarcodeCell;
import com.renvinia.clzbarry.ui.FilterCell;
import com.renvinia.clzbarry.ui.HeaderCell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.renvinia.clzbarry.activity.BarcodeListActivity.mInEditMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BarcodeListTest extends AppHarness {

    /**
     * Header rows yield their section label and barcode rows their full barcode, so one string
     * array can describe a whole list.
     */
    private String title(int position) {
        View row = row(position);
        if (row instanceof HeaderCell)
            return ((TextView) row.findViewById(R.id.barcodelist_headerview_text)).getText().toString();
        return ((BarcodeCell) row).getBarcode().getFullBarcode();
    }

    /**
     * Selection flags in the order getAllBarcodes returns, which in these tests follows the order
     * of the store calls.
     */
    private boolean[] selection() {
        java.util.List<Barcode> all = Barcode.getAllBarcodes(list);
        boolean[] selected = new boolean[all.size()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = all.get(i).selected;
        return selected;
    }

    private boolean enabled(int id) {
        return list.findViewById(id).isEnabled();
    }

    @Test
    public void showsStoredBarcodesUnderTheirSections() {
        store("111", ItemType.GAME);
        Barcode sent = store("222", ItemType.MOVIE);
        sent.sent = true;
        sent.setQuantity(3);
        sent.save();
        store("333", ItemType.MOVIE);
        launchList();

        // Two headers plus three barcodes; the movie section comes first because ItemType declares
        // MOVIE before GAME.
        assertEquals(5, listView().getAdapter().getCount());
        String[] titles = {"DVDs/Blu-Ray Discs", "222", "333", "Video Games", "111"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], title(i));
        BarcodeCell sentCell = (BarcodeCell) row(1);
        // The sent row has its own background colour and the unsent one is white; a barcode whose
        // quantity was never set hides its count.
        assertEquals(0xFFD7F0D0, color(sentCell.getBackground()));
        assertEquals(0xFFFFFFFF, color(row(2).getBackground()));
        TextView quantity = sentCell.findViewById(R.id.barcodecell_quantity);
        assertEquals("3", quantity.getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.barcodecell_quantity).getVisibility());
    }

    @Test
    public void filterShowsOnlyTheBarcodesItLetsThrough() {
        Barcode sent = store("222", ItemType.MOVIE);
        sent.sent = true;
        sent.save();
        store("333", ItemType.MOVIE);
        launchList();

        click(R.id.barcodelist_filterButton);
        assertEquals("Show Barcodes in List:", title());
        ListView filters = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(SentFilter.values().length, filters.getAdapter().getCount());
        FilterCell all = (FilterCell) filters.getAdapter().getView(0, null, filters);
        TextView allText = all.findViewById(R.id.barcodelist_filtercell_textview);
        assertEquals("All barcodes", allText.getText().toString());
        assertTrue(((android.widget.CheckedTextView) allText).isChecked());

        // SENT's ordinal is 2, the same as its code, so clicking that row picks it; the list then
        // holds the movie header and 222 only.
        clickItem(filters, SentFilter.SENT.ordinal());
        assertEquals(SentFilter.SENT, prefs.filter());
        assertEquals(2, listView().getAdapter().getCount());
        assertEquals("222", title(1));
    }

    @Test
    public void sentFilterSplitsStoredBarcodes() {
        Barcode sent = store("222", ItemType.BOOK);
        sent.sent = true;
        sent.save();
        store("333", ItemType.BOOK);
        store("444", ItemType.MUSIC);
        // Two books in total, 333 unsent and 222 sent; the music barcode is unsent, so SENT finds
        // none for MUSIC.
        assertEquals(2, Barcode.getBarcodesForType(RuntimeEnvironment.getApplication(), ItemType.BOOK, SentFilter.ALL).length);
        assertEquals("333", Barcode.getBarcodesForType(RuntimeEnvironment.getApplication(), ItemType.BOOK, SentFilter.UNSENT)[0].data);
        assertEquals(1, Barcode.getBarcodesForType(RuntimeEnvironment.getApplication(), ItemType.BOOK, SentFilter.SENT).length);
        assertEquals(0, Barcode.getBarcodesForType(RuntimeEnvironment.getApplication(), ItemType.MUSIC, SentFilter.SENT).length);
    }

    @Test
    public void editModeSelectsBarcodesAndSections() {
        store("222", ItemType.MOVIE);
        store("333", ItemType.MOVIE);
        store("444", ItemType.BOOK);
        launchList();

        // The action button enters edit mode; removal stays disabled while nothing is selected.
        click(R.id.barcodelist_actionButton);
        assertTrue(mInEditMode);
        assertEquals(View.VISIBLE, list.findViewById(R.id.barcodeList_topEditToolbar).getVisibility());
        assertFalse(enabled(R.id.barcodelist_deleteButton));

        clickRow(1);
        assertTrue(java.util.Arrays.equals(new boolean[]{true, false, false}, selection()));
        assertTrue(enabled(R.id.barcodelist_deleteButton) && enabled(R.id.barcodelist_exportButton)
                && enabled(R.id.barcodelist_sendButton));
        // A header click selects its whole section when only part of it is selected and clears it
        // when all of it is; the book stays out either way.
        clickRow(0);
        assertTrue(java.util.Arrays.equals(new boolean[]{true, true, false}, selection()));
        clickRow(0);
        assertTrue(java.util.Arrays.equals(new boolean[]{false, false, false}, selection()));
        // Select all toggles the same way across every section, and with nothing selected sending
        // is disabled again.
        click(R.id.barcodelist_selectAllButton);
        assertTrue(java.util.Arrays.equals(new boolean[]{true, true, true}, selection()));
        click(R.id.barcodelist_selectAllButton);
        assertTrue(java.util.Arrays.equals(new boolean[]{false, false, false}, selection()));
        assertFalse(enabled(R.id.barcodelist_sendButton));

        click(R.id.barcodeList_cancelButton);
        assertFalse(mInEditMode);
        click(R.id.barcodelist_actionButton);
        // Back leaves edit mode just as cancel does and brings back the normal toolbar.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(mInEditMode);
        assertEquals(View.VISIBLE, list.findViewById(R.id.barcodeList_topToolbar).getVisibility());
    }

    @Test
    public void removeAsksFirstWhenConfirmationIsOn() {
        store("222", ItemType.MOVIE);
        store("333", ItemType.MOVIE);
        launchList();
        click(R.id.barcodelist_actionButton);
        clickRow(1);

        click(R.id.barcodelist_deleteButton);
        assertEquals("Remove selected barcodes?", message());
        // Declining keeps both barcodes; confirming removes only the selected 222.
        dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, Barcode.getAllBarcodes(list).size());
        click(R.id.barcodelist_deleteButton);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("333", Barcode.getAllBarcodes(list).get(0).data);
        assertEquals(1, Barcode.getAllBarcodes(list).size());

        // With confirmation off, delete removes at once; 333 now sits in row 1, and removing the
        // last barcode ends edit mode.
        prefs.setConfirmBarcodeRemoval(false);
        clickRow(1);
        click(R.id.barcodelist_deleteButton);
        assertTrue(Barcode.getAllBarcodes(list).isEmpty());
        assertFalse("an empty list leaves edit mode", mInEditMode);
    }

    @Test
    public void longPressSetsTheQuantity() {
        store("222", ItemType.MOVIE);
        launchList();
        // Each pair is what is typed and the quantity expected: the grouping comma in 1,200 is
        // accepted, giving 1200, and an empty field gives 0.
        String[][] typed = {{"1,200", "1200"}, {"", "0"}};
        for (String[] entry : typed) {
            listView().getOnItemLongClickListener().onItemLongClick(listView(), row(1), 1, 0);
            idle();
            assertEquals("Set Quantity for 222", title());
            typeInDialog(entry[0]);
            assertEquals(Integer.parseInt(entry[1]), Barcode.getAllBarcodes(list).get(0).getQuantity());
            assertEquals(entry[1], ((TextView) row(1).findViewById(R.id.barcodecell_quantity)).getText().toString());
        }
    }

    @Test
    public void tapOpensALinkFoundInALaterWord() {
        store("see https://example.org/item?id=7 now", ItemType.QR_CODE);
        store("no link here", ItemType.OTHER);
        launchList();
        // Row 1 is the QR code's barcode, whose link is taken out of its second word without the
        // words around it; row 3 is the custom barcode, whose text has no link, so nothing starts.
        clickRow(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/item?id=7", opened.getDataString());
        clickRow(3);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void helpOpensTheManualOrASupportMail() {
        launchList();
        click(R.id.barcodeList_helpButton);
        // The first help item starts an intent for the manual's address.
        clickItem(dialog().getListView(), 0);
        assertEquals("http://www.docs.example/manual-android/", shadowOf(list).getNextStartedActivity().getDataString());

        click(R.id.barcodeList_helpButton);
        clickItem(dialog().getListView(), 1);
        // The mail intent comes wrapped in EXTRA_INTENT; its subject carries the app version,
        // device model and OS release, the release followed by a space.
        Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains("] v1.0 - " + android.os.Build.MODEL + " "));
        assertTrue(subject, subject.endsWith(android.os.Build.VERSION.RELEASE + " "));
    }
}
