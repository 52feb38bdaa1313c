// Stand-in for the repackaged (jarjar) commons-codec Base64 that CLZStringMangler imports; no
// registry serves that package, so it hands on to commons-codec's own Base64.
package org.apache.commons.codec.jarjar.binary;

public class Base64 {

    public static byte[] encodeBase64(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(data);
    }

    public static byte[] decodeBase64(String data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }
}
