/*
 * Tests X500Name parsing from strings and DER, string output, equality and construction. Names
 * parsed from text, decoded from openssl-written DER or built with setters and addComponent are
 * compared with each other, re-encoded and re-parsed. Printing, parsing and encoding must
 * therefore stay consistent with one another. The string form lists RDNs in reverse of their
 * encoded order. Equality folds case and spaces only for PrintableString values.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class X500NameTest {

  static X500Name decode(byte[] der) throws Exception {
    return new X500Name(new UnsyncByteArrayInputStream(der));
  }

  /**
   * Casts the value to ASN1String to read its tag, so it only suits string-valued attributes.
   */
  static int tag(X500Name n, String type) {
    return ((ASN1String) n.getAttributeValue(type)).getTag();
  }

  @Test
  void parsesPrintsAndEncodesAName() throws Exception {
    X500Name n = new X500Name(
        "CN=Alice Smith, OU=Dev, O=Acme, L=Berlin, ST=Berlin, C=DE, Email=alice@example.com");
    assertEquals(7, n.size());
    assertEquals("Alice Smith", n.getCommonName());
    assertEquals("alice@example.com", n.getEmail());
    assertEquals("DE", n.getCountryName());
    // Printing keeps the parsed order and drops the spaces after commas.
    assertEquals("CN=Alice Smith,OU=Dev,O=Acme,L=Berlin,ST=Berlin,C=DE,Email=alice@example.com",
                 n.toString());
    byte[] der = Utils.toBytes(n);
    X500Name back = decode(der);
    assertEquals(n, back);
    assertArrayEquals(der, Utils.toBytes(back));
    // 19 is the PrintableString tag and 22 the IA5String tag, chosen per value.
    assertEquals(19, tag(back, "CN"));
    assertEquals(22, tag(back, "Email"));  // '@' is not printable

    // the subject openssl wrote (UTF8Strings) re-encodes to its bytes and reads back from its string
    X509 ee = TestPEM.cert("/pki/ee.pem");
    X500Name subject = ee.getSubject();
    assertEquals("alice@example.com", subject.getEmail());
    // The subject's re-encoding must appear byte for byte inside the certificate, compared as hex
    // text.
    assertTrue(Utils.toHexString(ee.getEncoded()).contains(Utils.toHexString(Utils.toBytes(subject))));
    assertEquals(subject, decode(Utils.toBytes(subject)));
    assertEquals(subject, new X500Name(subject.toString()));
    // a multi-valued RDN written by openssl: C=DE, CN=Bob+OU=Dev+O=Acme, emailAddress=bob@example.com
    X500Name mv = decode(Utils.fromHexString("3054310B30090603550406130244453125300A06035504030C03426F62"
        + "300A060355040B0C03446576300B060355040A0C0441636D65311E301C06092A864886F70D010901160F626F6240"
        + "6578616D706C652E636F6D"));
    // Three RDNs, the middle one holding three attributes.
    assertEquals(3, mv.size());
    // The string lists RDNs last to first relative to the DER. The attribute order within the
    // multi-valued RDN differs, yet the names still compare equal.
    assertEquals(new X500Name("Email=bob@example.com, O=Acme+OU=Dev+CN=Bob, C=DE"), mv);
    assertEquals(mv, new X500Name(mv.toString()));
  }

  @Test
  void quotedEscapedHexAndOIDForms() throws Exception {
    X500Name quoted = new X500Name("CN=\"Smith, Alice\"; O=Acme");
    assertEquals("Smith, Alice", quoted.getCommonName());
    // The quoted value and the backslash-escaped comma give the same name.
    assertEquals(quoted, new X500Name("CN=Smith\\, Alice,O=Acme"));
    assertEquals("CN=Smith\\, Alice,O=Acme", quoted.toString());
    // Both the OID. prefix and a bare dotted OID are accepted, with spaces allowed around '='. A
    // '#' value is taken as DER, here tagged UTF8String (12).
    X500Name oid = new X500Name("OID.2.5.4.3=#0C05416C696365, 2.5.4.10 = Acme");
    assertEquals("CN=Alice,O=Acme", oid.toString());
    assertEquals(12, tag(oid, "cn"));
    // Successive hex escapes are gathered as the UTF-8 bytes of one character.
    assertEquals("Café", new X500Name("CN=Caf\\C3\\A9").getCommonName());
    X500Name hex = new X500Name("2.5.4.5=#020105");  // not a string: printed as hex
    assertEquals("2.5.4.5=#020105", hex.toString());
    assertEquals(hex, new X500Name(hex.toString()));

    // values that need escaping print in a form the parser reads back
    X500Name odd = new X500Name();
    // Packs characters the printer must escape into one value, then adds a value with a leading
    // space and an OID with no short name.
    odd.addComponent(PKIX.id_at_commonName, "#1 a+b,\"c\";<d>\\");
    odd.addComponent(PKIX.id_at_organizationName, " lead");
    odd.addComponent(new ASN1ObjectID("1.2.3.4"), "x");
    X500Name again = new X500Name(odd.toString());
    assertEquals(odd, again);
    assertEquals(odd.toString(), again.toString());
  }

  @Test
  void malformedStringsRaiseInvalidFormatException() {
    // Each string is malformed in a different way, from a missing '=' or an unknown name to bad
    // escapes, bad hex or bad OIDs.
    for (String s : new String[] {"CN", "=x", "XX=abc", "CN=\"abc", "CN=a\\zb", "CN=x\\", "CN=a\\4",
                                  "CN=#zz", "1.2.x=abc", "OID.=x", "2=x"})
      assertThrows(InvalidFormatException.class, () -> new X500Name(s), s);
  }

  @Test
  void equalityIgnoresCaseAndSpacesOfPrintableStringsOnly() throws Exception {
    X500Name a = new X500Name("CN=Alice  Smith, O=Acme");
    X500Name b = new X500Name("cn= alice smith ,o=ACME");
    assertEquals(a, b);
    // Equal names must hash equally so that lookups in hash sets work.
    assertEquals(a.hashCode(), b.hashCode());
    Set<X500Name> set = new HashSet<>(Set.of(a));
    assertTrue(set.contains(b));
    // an IA5String compares exactly, and so does a PrintableString against a UTF8String
    assertNotEquals(new X500Name("Email=a@b"), new X500Name("Email=A@b"));
    assertNotEquals(new X500Name("CN=#0C03426F62"), new X500Name("CN=BOB"));
    // the order of RDNs counts, the order inside a multi-valued RDN does not
    assertNotEquals(new X500Name("CN=a, O=b"), new X500Name("O=b, CN=a"));
    X500Name m1 = new X500Name("2.5.4.12=T+Email=x@y");
    X500Name m2 = new X500Name("Email=x@y+2.5.4.12=t");
    assertEquals(m1, m2);
    assertEquals(m1.hashCode(), m2.hashCode());
    assertTrue(new HashSet<>(Set.of(new Entity("Acme"))).contains(new Entity("Acme")));
    assertTrue(new HashSet<>(Set.of(new GeneralName(a))).contains(new GeneralName(new X500Name("CN=Alice  Smith, O=Acme"))));
  }

  @Test
  void builtFromComponentsAndShortNames() throws Exception {
    X500Name set = new X500Name();
    set.setCommonName("Bob");
    set.setEmail("bob@example.com");
    set.setCountryName("DE");
    set.setAttr("o", "Acme");
    // The setters place each attribute so that the name equals one built by addComponent in C, O,
    // CN, Email order, whatever the call order.
    assertEquals("Email=bob@example.com,CN=Bob,O=Acme,C=DE", set.toString());
    X500Name parsed = new X500Name("CN=Bob, O=Acme");
    parsed.setAttr("CN", "Carol");
    assertEquals("CN=Carol,O=Acme", parsed.toString());
    X500Name added = new X500Name();
    added.addComponent("C", "DE");
    added.addComponent("o", "Acme");
    added.addComponent(PKIX.id_at_commonName, "Bob");
    added.addComponent(new X500RDN(PKIX.emailAddress, "bob@example.com"));
    assertEquals("Bob", added.getCommonName());
    assertEquals(set, added);
    assertArrayEquals(Utils.toBytes(set), Utils.toBytes(added));

    // Registers the short attribute names before the loop checks name-to-OID and OID-to-name
    // lookups in pairs. The type lookup uses the lower-case name.
    OIDRegistrar.mapAttributeTypeNames();
    Object[] names = {"CN", PKIX.id_at_commonName, "L", PKIX.id_at_localityName,
        "ST", PKIX.id_at_stateOrProvinceName, "O", PKIX.id_at_organizationName,
        "OU", PKIX.id_at_organizationalUnitName, "C", PKIX.id_at_countryName, "Email", PKIX.emailAddress};
    for (int i = 0; i < names.length; i += 2) {
      assertEquals(names[i + 1], OIDManager.getOIDManager().getAttributeType(((String) names[i]).toLowerCase()));
      assertEquals(names[i], OIDManager.getOIDManager().getAttributeName((ASN1ObjectID) names[i + 1]));
    }
  }
}
