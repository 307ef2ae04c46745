package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * An X.509 extension:
 * <pre>
 * Extension ::= SEQUENCE {
 *   extnID      OBJECT IDENTIFIER,
 *   critical    BOOLEAN DEFAULT FALSE,
 *   extnValue   OCTET STRING }
 * </pre>
 * The value is kept as the DER bytes inside extnValue. Subclasses decode it lazily and set
 * {@link #isDecoded} once their fields match the value. A plain <code>X509Extension</code> is an
 * extension that no handler class recognizes.
 */
public class X509Extension implements ASN1Object, PKIX {

  /**
   * True once a subclass's fields hold the decoded value. Never changed by this class after
   * construction.
   */
  protected boolean isDecoded = false;

  private ASN1ObjectID type;
  private boolean critical;
  private byte[] value;

  /** Set once OIDRegistrar.mapExtensions has run. */
  private static boolean extensionsMapped = false;

  /**
   * A non-critical extension of the given type with no value yet.
   */
  public X509Extension(ASN1ObjectID type) {
    this(type, false);
  }

  /**
   * An extension of the given type and criticality with no value yet.
   */
  public X509Extension(ASN1ObjectID type, boolean critical) {
    this.type = type;
    this.critical = critical;
  }

  /**
   * Reads one DER Extension from the stream. The value is not decoded here.
   */
  public X509Extension(InputStream in) throws IOException {
    ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(in);
    type = new ASN1ObjectID(sis);
    // universal tag 1 (BOOLEAN): present only when critical is not the default
    if (sis.getCurrentTag() == 1) {
      critical = ASN1Boolean.inputValue(sis);
    } else {
      critical = false;
    }
    value = ASN1OctetString.inputValue(sis);
    sis.terminate();
  }

  /**
   * Reads one extension and returns it as an instance of the class registered for its type in
   * the {@link OIDManager} under the kind "extension", or as a plain, unrecognized
   * <code>X509Extension</code> when no class is registered.
   */
  public static X509Extension inputInstance(InputStream in) throws IOException {
    X509Extension ext = new X509Extension(in);
    mapExtensions();
    Class cls = OIDManager.getOIDManager().getMapping(ext.getType(), "extension");
    if (cls == null) {
      return ext;
    }
    try {
      // Every handler has a public (InputStream) constructor reading the whole Extension.
      return (X509Extension) cls.getConstructor(new Class[] {InputStream.class})
        .newInstance(new Object[] {Utils.toStream(ext)});
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof IOException) throw (IOException) t;
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new IllegalStateException(t.toString());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot instantiate extension handler "
                                      + cls.getName() + ": " + e);
    } catch (ClassCastException e) {
      throw new IllegalStateException("Extension handler " + cls.getName()
                                      + " is not an X509Extension");
    }
  }

  /** Registers the extension handler classes once, before the first lookup. */
  private static synchronized void mapExtensions() {
    if (!extensionsMapped) {
      OIDRegistrar.mapExtensions();
      extensionsMapped = true;
    }
  }

  /**
   * Returns the extension type (extnID).
   */
  public ASN1ObjectID getType() {
    return type;
  }

  /**
   * Returns the critical flag.
   */
  public boolean getCritical() {
    return critical;
  }

  /**
   * Returns true if a handler class understands this extension type, false for a plain
   * <code>X509Extension</code>.
   */
  public boolean isRecognized() {
    return getClass() != X509Extension.class;
  }

  /**
   * Returns the DER encoding held in extnValue, or null if no value is set.
   */
  public byte[] getValue() {
    return value;
  }

  /**
   * Sets the DER encoding held in extnValue.
   */
  public void setValue(byte[] value) {
    this.value = value;
  }

  private ASN1Sequence toASN1Sequence() {
    if (value == null) {
      throw new StreamableOutputException("Extension " + type.toStringCompact()
                                          + " has no value");
    }
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(type);
    // DER leaves out a value equal to the DEFAULT, so only TRUE is written.
    if (critical) {
      seq.addElement(new ASN1Boolean(true));
    }
    seq.addElement(new ASN1OctetString(value));
    return seq;
  }

  /**
   * Returns the length of the DER encoding.
   */
  public int length() {
    return toASN1Sequence().length();
  }

  /**
   * Writes the DER encoding.
   */
  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }

  /**
   * Returns the type, criticality and value (in hex).
   */
  public String toString() {
    return "X509Extension {oid = " + type.toStringCompact()
      + ", critical = " + critical
      + ", value = " + (value == null ? "null" : Utils.toHexString(value)) + "}";
  }
}
