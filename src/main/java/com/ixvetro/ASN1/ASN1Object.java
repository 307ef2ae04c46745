package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
 * A value that encodes itself in DER: <code>length()</code> is the exact number of bytes that
 * <code>output()</code> writes.
 */
public interface ASN1Object extends Streamable {
}
