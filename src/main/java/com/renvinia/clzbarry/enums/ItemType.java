package com.renvinia.clzbarry.enums;

/**
 * The kind of item a barcode belongs to. The list screen shows one section per type, in this
 * order.
 */
public enum ItemType {
    MOVIE, MUSIC, BOOK, COMIC, GAME, QR_CODE, OTHER;

    /**
     * QR codes and custom codes carry their own content, so only product codes are looked up
     * online.
     */
    public boolean shouldLookup() {
        return this != QR_CODE && this != OTHER;
    }
}
