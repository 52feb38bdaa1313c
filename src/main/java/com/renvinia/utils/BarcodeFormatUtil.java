/*
 * Decides whether a collection of ZXing barcode formats holds only linear, one-dimensional
 * symbologies.
 */
package com.renvinia.utils;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;

public class BarcodeFormatUtil {

    /**
     * Null gives false. An empty collection gives true, since no element fails. The first
     * non-linear format found ends the loop with false.
     */
    public static boolean onlyHasOneDimensionalCodes(Collection<BarcodeFormat> barcodeFormats) {
        if (barcodeFormats == null) {
            return false;
        }

        for (BarcodeFormat barcodeFormat : barcodeFormats) {
            if (!isOneDimensional(barcodeFormat)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matrix and stacked codes such as QR, Aztec, Data Matrix, MaxiCode and PDF 417 give false.
     * Both RSS formats also count as false here, as does any format not listed.
     */
    private static boolean isOneDimensional(BarcodeFormat barcodeFormat) {
        switch (barcodeFormat) {
            case AZTEC:
                return false;
            case CODABAR:
                return true;
            case CODE_39:
                return true;
            case CODE_93:
                return true;
            case CODE_128:
                return true;
            case DATA_MATRIX:
                return false;
            case EAN_8:
                return true;
            case EAN_13:
                return true;
            case ITF:
                return true;
            case MAXICODE:
                return false;
            case PDF_417:
                return false;
            case QR_CODE:
                return false;
            case RSS_14:
                return false;
            case RSS_EXPANDED:
                return false;
            case UPC_A:
                return true;
            case UPC_E:
                return true;
            case UPC_EAN_EXTENSION:
                return true;
            default:
                return false;
        }
    }
}
