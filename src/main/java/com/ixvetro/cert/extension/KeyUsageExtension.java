/*
 * Stores a key usage extension whose value is a bare BIT STRING, mirrored in a boolean array
 * indexed by the public flag constants 0 to 8. decodeValue sizes the array to the decoded bit
 * length, and doSetUsageFlag widens it to all nine flags. toByteArray writes one bit per array
 * slot and marks the array current. The setters and clear methods decode first when a value
 * exists, change the array and re-encode, so the value and the array stay in step. toString names
 * the set flags from the description table.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of KeyUsage extension for X.509 version 3 certificate.
 */
public class KeyUsageExtension extends X509Extension {

    /**
     * Bit positions in the BIT STRING. Each also indexes description and keyUsage.
     */
    public static final int DIGITAL_SIGNATURE = 0;
    public static final int NON_REPUDIATION = 1;
    public static final int KEY_ENCIPHERMENT = 2;
    public static final int DATA_ENCIPHERMENT = 3;
    public static final int KEY_AGREEMENT = 4;
    public static final int KEY_CERT_SIGN = 5;
    public static final int CRL_SIGN = 6;
    public static final int ENCIPHER_ONLY = 7;
    public static final int DECIPHER_ONLY = 8;
    /**
     * Display names in the same order as the constants, so description[KEY_CERT_SIGN] is "KEY
     * CERT_SIGN".
     */
    private static final String[] description = {"DIGITAL SIGNATURE",
        "NON REPUDIATION",
        "KEY ENCIPHERMENT",
        "DATA ENCIPHERMENT",
        "KEY AGREEMENT",
        "KEY CERT_SIGN",
        "CRL SIGN",
        "ENCIPHER ONLY",
        "DECIPHER ONLY"};
    /**
     * Holds all nine codes. Its length is the full size used for keyUsage and the range walked by
     * toString.
     */
    private static final int[] LIST = {DIGITAL_SIGNATURE,
        NON_REPUDIATION,
        KEY_ENCIPHERMENT,
        DATA_ENCIPHERMENT,
        KEY_AGREEMENT,
        KEY_CERT_SIGN,
        CRL_SIGN,
        ENCIPHER_ONLY,
        DECIPHER_ONLY};
    private static final ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;
    /**
     * Starts with nine false flags. decodeValue may replace it with an array as long as the
     * decoded bit string, whether shorter or longer.
     */
    private boolean[] keyUsage = new boolean[LIST.length];

    public KeyUsageExtension() {
        super(TYPE);
    }

    public KeyUsageExtension(InputStream in) throws IOException {
        super(in);
    }

    public KeyUsageExtension(boolean critical) {
        super(TYPE, critical);
        setValue(toByteArray());
    }

    public KeyUsageExtension(int[] usage, boolean critical) {
        super(TYPE, critical);
        // setUsageFlags sets each listed code and then stores the encoding, so no separate
        // setValue is needed here.
        setUsageFlags(usage);
    }

    /**
     * Clears all key usage flags.
     */
    public void clearAllUsageFlags() {
        // An instance without a value skips decoding and works on the default nine-slot array.
        if (!isDecoded && getValue() != null) decodeValue();
        if (keyUsage != null) {
            for (int i = 0, size = keyUsage.length; i < size; i++) {
                keyUsage[i] = false;
            }
            setValue(toByteArray());
        }
    }

    /**
     * Clears specified usage flag.
     */
    public void clearUsageFlag(int code) {
        if (!isDecoded && getValue() != null) decodeValue();
        // Only the upper bound is checked. A code past the array end is ignored, while the value
        // is still re-encoded.
        if ((keyUsage != null) && (code < keyUsage.length)) {
            keyUsage[code] = false;
        }
        setValue(toByteArray());
    }

    private void decodeValue() {
        try {
            UnsyncByteArrayInputStream bytein =
                    new UnsyncByteArrayInputStream(getValue());
            // Unlike the list extensions, the value here is the BIT STRING itself, not a SEQUENCE.
            ASN1BitString bs = new ASN1BitString(bytein);
            keyUsage = new boolean[bs.bitLength()];
            int j = 0;
            try {
                // A bit that testBit cannot read surfaces as an ASN1FormatException carrying the
                // index j.
                for (; j < keyUsage.length; j++) {
                    keyUsage[j] = bs.testBit(j);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new ASN1FormatException("Unknown key usage flag: " + j);
            }
        } catch (IOException e) {
            // An IOException becomes IllegalStateException, and isDecoded stays false so a later
            // call parses again.
            throw new IllegalStateException(e.toString());
        }
        isDecoded = true;
    }

    private void doSetUsageFlag(int code) {
        // Widens a missing or shorter decoded array to nine slots, keeping its bits. For example,
        // a 6-bit array gains slots 6 to 8 as false before code is set. Codes above 8 throw
        // ArrayIndexOutOfBoundsException.
        if ((keyUsage == null) || (keyUsage.length < LIST.length)) {
            boolean[] newUsage = new boolean[LIST.length];
            if (keyUsage != null) {
                System.arraycopy(keyUsage, 0, newUsage, 0, keyUsage.length);
            }
            keyUsage = newUsage;
        }
        keyUsage[code] = true;

    }

    public boolean hasUsageFlag(int code) {
        if (!isDecoded)
            decodeValue();
        // A code past the array end reads as false. For example, DECIPHER_ONLY on a decoded 7-bit
        // string returns false.
        if ((keyUsage != null) && (code < keyUsage.length)) {
            return keyUsage[code];
        } else {
            return false;
        }
    }

    public void setUsageFlag(int code) {
        if (!isDecoded && getValue() != null) decodeValue();
        doSetUsageFlag(code);
        setValue(toByteArray());
    }

    public void setUsageFlags(int[] codes) {
        if (!isDecoded && getValue() != null) decodeValue();
        // Each code is applied before a single re-encoding at the end.
        for (int i : codes) {
            doSetUsageFlag(i);
        }
        setValue(toByteArray());
    }

    private byte[] toByteArray() {
        // The bit string length equals the array length, so a default instance encodes nine bits
        // even when none is set.
        ASN1BitString bs = new ASN1BitString(keyUsage.length);
        for (int i = 0; i < keyUsage.length; i++) {
            if (keyUsage[i]) {
                bs.setBit(i);
            }
        }
        byte[] arr = Utils.toBytes(bs);
        isDecoded = true;
        return arr;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buf =
                new StringBuffer("keyUsageExtension {oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical() + ", value = [");
        // contents
        boolean needSep = false;
        // Walks the nine codes through hasUsageFlag. With DIGITAL_SIGNATURE and KEY_CERT_SIGN set,
        // the contents read DIGITAL SIGNATURE, KEY CERT_SIGN.
        for (int i = 0; i < LIST.length; i++) {
            if (hasUsageFlag(i)) {
                if (needSep) {
                    buf.append(", ");
                }
                buf.append(description[i]);
                needSep = true;
            }
        }
        buf.append("]}");
        return buf.toString();
    }
}
