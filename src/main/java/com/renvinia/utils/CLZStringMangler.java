/*
 * Turns strings into a rotated Base64 form, and decodes Base64 back to text, using jzlib raw
 * deflate. mangledString UTF-8 encodes the input and deflates it into a buffer sized from the
 * input. It then puts 10 random letter bytes before the result, Base64-encodes the whole, and
 * moves the first 6 characters to the end. unmangledString Base64-decodes its argument, inflates
 * it into a large buffer and UTF-8 decodes what was produced.
 */
package com.renvinia.utils;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.commons.codec.jarjar.binary.Base64;

// CLZStringMangler - used to mangle and unmangle strings
public class CLZStringMangler {

    // mangledString
    public static String mangledString(String uncompressedString) {

        // size the output buffer from the UTF-8 byte count, not the character count
        long uncompressedLength = uncompressedString.getBytes(Charset.forName("UTF-8")).length;
        // The output buffer is the input size, plus a tenth rounded up, plus 12 bytes. For
        // example, 100 UTF-8 bytes give a margin of 10 and a 122-byte buffer.
        long marginLength = ((uncompressedLength+9)/10);
        long compressedLength = uncompressedLength+marginLength+12;
        long prefixLength = 10;
        // Seeded from the clock, so the prefix differs between calls made at different times.
        Random rnd = new Random(System.currentTimeMillis());
        byte [] prefixBytes = new byte[(int)prefixLength];
        byte [] buffer = new byte[(int)compressedLength];
        byte [] compressedBytes;

        // fill with random characters
        for (int i = 0;i < prefixLength; i++) {
            // Masking with 23 keeps the offset between 0 and 23, so every prefix byte is an ASCII
            // code from 65 to 88.
            prefixBytes[i] = (byte)(65 + (rnd.nextInt() & 23));
        }

        // compress (try catch)
        try {
            compressedBytes = compress(buffer, uncompressedString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] prefixedData = new byte[prefixBytes.length + compressedBytes.length];

        System.arraycopy(prefixBytes, 0, prefixedData, 0, prefixBytes.length);
        System.arraycopy(compressedBytes, 0, prefixedData, prefixBytes.length, compressedBytes.length);
        // The data is the 10 prefix bytes followed by the compressed bytes. Base64 of at least 10
        // bytes is at least 16 characters, so the six-character rotation below stays in range.
        byte[] prefixedBase64data = Base64.encodeBase64(prefixedData);

        String returnString;

        // turn the encoded bytes into a string
        try {
            returnString = new String(prefixedBase64data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        if (returnString.length() > 0) {
            // Rotates the text left by six characters, so "ABCDEFGHIJ" becomes "GHIJABCDEF".
            returnString = returnString.substring(6) + returnString.subSequence(0, 6);
        }

        return returnString;

    } // mangledString

    // unmangledString
    public static String unmangledString(String ecodedString) {

        byte[] decodedData = Base64.decodeBase64(ecodedString);
        byte[] uncompressedData = uncompress(decodedData);

        String returnString;

        // UTF-8 decode
        try {
            returnString = new String(uncompressedData, "UTF-8");
        } catch (UnsupportedEncodingException useE) {
            useE.printStackTrace();
            return null;
        }

        return returnString;

    } // unmangledString

    private static byte[] compress(byte[] compressedBytes, byte[] uncompressedBytes) {

        Deflater deflater = new Deflater();

        deflater.next_in = uncompressedBytes;
        deflater.avail_in = uncompressedBytes.length;


        if (deflater.avail_in != uncompressedBytes.length) {
            return null;
        }

        deflater.next_out = compressedBytes;
        deflater.avail_out = compressedBytes.length;


        if (deflater.avail_out != compressedBytes.length) {
            return null;
        }


        // Negative window bits select raw deflate, with no zlib header or checksum, at the highest
        // compression level.
        if ( deflater.deflateInit( JZlib.Z_BEST_COMPRESSION, -JZlib.MAX_WBITS, false) != JZlib.Z_OK  ) {
            return null;
        }


        // A single Z_FINISH call must consume all the input. Any result other than Z_STREAM_END,
        // such as a full output buffer, makes this method return null.
        if ( deflater.deflate( JZlib.Z_FINISH ) != JZlib.Z_STREAM_END ) { //Have to use finish because else it doesn't do anything
            deflater.deflateEnd();
            return null;
        }


        // total_out counts the bytes actually produced, so only that part of the oversized buffer
        // is copied out.
        long bytesWritten = deflater.total_out;
        byte[] writtenData = new byte[(int)bytesWritten];


        System.arraycopy(compressedBytes, 0, writtenData, 0, writtenData.length);

        deflater.deflateEnd();
        return writtenData;

    } // compress

    private static byte[] uncompress(byte[] compressedBytes) {

        Inflater inflater = new Inflater();

        // The output is assumed to fit in 100 times the input plus 1000 bytes. For example, 50
        // input bytes allow 6000 output bytes.
        byte[] tempData = new byte[compressedBytes.length*100+1000]; // plenty of space

        inflater.next_in = compressedBytes;
        inflater.avail_in = compressedBytes.length;

        if (inflater.avail_in != compressedBytes.length) {
            return null;
        }

        inflater.next_out = tempData;
        inflater.avail_out = tempData.length;


        if (inflater.avail_out != tempData.length) {
            return null;
        }

        // Uses the same raw-deflate window setting as compress, so the data is read without a zlib
        // header.
        if ( inflater.inflateInit(-JZlib.MAX_WBITS) != JZlib.Z_OK ) {
            return null;
        }

        // Failure is reported only when the stream did not end and input remains. Otherwise
        // whatever was written so far is returned.
        if ( inflater.inflate( JZlib.Z_FINISH ) != JZlib.Z_STREAM_END  && inflater.avail_in > 0) {
            inflater.inflateEnd();
            return null;
        }


        long bytesWritten = inflater.total_out;
        byte[] writtenData = new byte[(int)bytesWritten];

        System.arraycopy(tempData, 0, writtenData, 0, writtenData.length);

        inflater.inflateEnd();
        return writtenData;

    } // uncompress

} // CLZStringMangler
