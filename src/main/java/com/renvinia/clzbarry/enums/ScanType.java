/*
 * Lists the scan choices with the label and icon the scan type dialog shows and the item type a
 * scanned code is filed under. Several scan types can share one item type, so itemTypeForScanType
 * maps many to one.
 */
package com.renvinia.clzbarry.enums;

import com.renvinia.clzbarry.R;

/**
 * What the scan screen scans for. The scan type dialog lists these in this order.
 */
public enum ScanType {
    MOVIE("DVDs/Blu-Ray Discs", R.drawable.ic_scan_movie, ItemType.MOVIE),
    MUSIC("CDs", R.drawable.ic_scan_music, ItemType.MUSIC),
    BOOK("Books", R.drawable.ic_scan_book, ItemType.BOOK),
    COMIC("Comic Books", R.drawable.ic_scan_comic, ItemType.COMIC),
    /**
     * Shares ItemType.COMIC with COMIC, so codes scanned with or without the extension land in the
     * same list section.
     */
    COMIC_EXT("Comic Books + extension", R.drawable.ic_scan_comic_ext, ItemType.COMIC),
    GAME("Video Games", R.drawable.ic_scan_game, ItemType.GAME),
    QRCODE("QR-Codes", R.drawable.ic_scan_qrcode, ItemType.QR_CODE),
    OTHER("Custom", R.drawable.ic_scan_other, ItemType.OTHER);

    private final String prettyName;
    private final int drawableID;
    private final ItemType itemType;

    ScanType(String prettyName, int drawableID, ItemType itemType) {
        this.prettyName = prettyName;
        this.drawableID = drawableID;
        this.itemType = itemType;
    }

    public String prettyName() {
        return prettyName;
    }

    public int drawableID() {
        return drawableID;
    }

    public static ItemType itemTypeForScanType(ScanType scanType) {
        return scanType.itemType;
    }
}
