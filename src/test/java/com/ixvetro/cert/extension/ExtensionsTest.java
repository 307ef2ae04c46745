/*
 * Tests that the X.509 extension classes encode and decode their values. Extensions built in code
 * are put in a certificate signed with the test root key, re-encoded and read back, then compared
 * by class, criticality and printed form. A certificate made by openssl is parsed into typed
 * values, and raw values under each registered OID decode into their mapped classes. Malformed
 * input must be rejected, and mutators on decoded extensions must keep what was decoded. The read
 * helper sends one extension through its DER bytes, so the other tests can check decoded objects
 * and not only freshly built ones.
 */
package com.ixvetro.cert.extension;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.*;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.io.IOException;
import java.math.BigInteger;
import java.util.*;
import org.junit.jupiter.api.Test;

class ExtensionsTest {

  static GeneralName uri(String s) { return new GeneralName(GeneralName.Type.URI, s); }

  /**
   * Vectors are what the constructors take and what getters such as getPermittedSubtrees return,
   * and assertEquals compares two Vectors element by element.
   */
  static Vector<Object> vec(Object... o) { return new Vector<>(Arrays.asList(o)); }

  /**
   * Encodes the extension to DER and decodes it through the inputInstance factory. The tests rely
   * on that factory to return the subclass registered for the extension OID, not a plain
   * X509Extension.
   */
  static X509Extension read(X509Extension e) throws IOException {
    return X509Extension.inputInstance(new UnsyncByteArrayInputStream(Utils.toBytes(e)));
  }

  /** One GeneralName of every choice. */
  static Vector<Object> everyGeneralName() throws Exception {
    // An otherName is a type OID followed by its value under an explicit [0] tag, so the string is
    // wrapped in a constructed context tag rather than added bare.
    ASN1Sequence other = new ASN1Sequence();
    other.addElement(new ASN1ObjectID("1.3.6.1.4.1.311.20.2.3"));
    other.addElement(new ASN1GenericConstructed(new ASN1String("upn@example.com", 12), 0));
    // An x400Address holding only an empty SEQUENCE is just enough structure for the encoder and
    // decoder to carry through unchanged.
    ASN1Sequence x400 = new ASN1Sequence();
    x400.addElement(new ASN1Sequence());
    // The EDI party name sets only partyName under tag [1]; the optional nameAssigner [0] is left
    // out.
    ASN1Sequence edi = new ASN1Sequence();
    edi.addElement(new ASN1GenericConstructed(new ASN1String("party", 12), 1));
    // The names follow the choice tags from otherName [0] to registeredID [8]. The certificate
    // test compares the decoded list with this one in order, so each choice must survive a round
    // trip and compare equal.
    return vec(new GeneralName(GeneralName.Type.OTHER_NAME, other),
        new GeneralName(GeneralName.Type.RFC822_NAME, "alice@example.com"),
        new GeneralName(GeneralName.Type.DNS_NAME, "www.example.com"),
        new GeneralName(GeneralName.Type.X400_ADDRESS, x400),
        new GeneralName(new X500Name("CN=Dir, O=Acme")),
        new GeneralName(GeneralName.Type.EDI_PARTY_NAME, edi), uri("http://example.com/x"),
        new GeneralName(GeneralName.Type.IP_ADDRESS, new ASN1OctetString(new byte[] {10, 0, 0, 1})),
        new GeneralName(GeneralName.Type.REGISTERED_ID, new ASN1ObjectID("1.2.3.4")));
  }

  /** One extension of most types and the AIA value, each built with values. */
  static List<X509Extension> builtExtensions() throws Exception {
    // The CPS pointer is added before the user notice, because the certificate test reads
    // qualifier index 1 as the user notice.
    X509PolicyInformation policy = new X509PolicyInformation(new ASN1ObjectID("1.3.6.1.4.1.9.1"));
    policy.addCPSPointer("http://example.com/cps");
    policy.addUserNotice("Acme", new int[] {1, 2}, "Notice text");
    // Setting a name, two reasons and a CRL issuer sends every optional DistributionPoint field
    // through the encoder.
    CRLDistPoint dp = new CRLDistPoint(new CRLDistPointName(uri("http://example.com/ca.crl")));
    dp.setReasonFlags(new CRLReason[] {CRLReason.KEY_COMPROMISE, CRLReason.CA_COMPROMISE});
    dp.addCRLIssuerName(new GeneralName(new X500Name("CN=CRL Issuer")));
    // Sets a distribution point name given as an RDN, onlyContainsCACerts, a reason and
    // indirectCRL, so each of these optional fields must encode and decode.
    IssuingDistPointExtension idp = new IssuingDistPointExtension(false);
    idp.setDistPointName(new CRLDistPointName(new X500RDN(PKIX.id_at_commonName, "CRL1")));
    idp.setOnlyContainsCACerts(true);
    idp.setReasonFlag(CRLReason.SUPERSEDED);
    idp.setIsIndirectCRL(true);
    // The OCSP method appears twice, so a decoded access list must keep both entries, in order,
    // for its printed form to match.
    AuthorityInfoAccess aia = new AuthorityInfoAccess();
    aia.addAccessDescription(PKIX.id_ad_ocsp, uri("http://ocsp.example.com"));
    aia.addAccessDescription(PKIX.id_ad_caIssuers, uri("http://example.com/ca.cer"));
    aia.addAccessDescription(PKIX.id_ad_ocsp, uri("http://ocsp2.example.com"));
    // No two entries share an extension OID, since the test looks each one up by type in the
    // certificate. PolicyConstraints sets only inhibitPolicyMapping, so the null
    // requireExplicitPolicy must be left out of the encoding.
    return List.of(
        new KeyUsageExtension(new int[] {KeyUsageExtension.KEY_AGREEMENT,
                                         KeyUsageExtension.DECIPHER_ONLY}, true),
        new SubjectAltNameExtension(everyGeneralName()),
        new IssuerAltNameExtension(uri("http://ca.example.com")),
        new ExtKeyUsageExtension(vec(PKIX.id_kp_clientAuth, PKIX.id_kp_emailProtection), false),
        new CertificatePoliciesExtension(policy),
        new CRLDistPointExtension(dp),
        new AuthorityKeyIDExtension(vec(new GeneralName(new X500Name("CN=Acme Root CA, O=Acme, C=DE"))),
                                    BigInteger.ONE),
        new NameConstraintsExtension(vec(new GeneralName(GeneralName.Type.DNS_NAME, "example.com")),
                                     vec(new GeneralName(new X500Name("O=Evil")))),
        new PolicyConstraintsExtension(null, BigInteger.valueOf(3)),
        new NetscapeCertTypeExtension(new int[] {NetscapeCertTypeExtension.SSL_CLIENT,
                                                 NetscapeCertTypeExtension.OBJECT_SIGNING_CA}, false),
        idp,
        new CRLCertificateIssuerExtension(new GeneralName(new X500Name("CN=Cert Issuer"))),
        new CRLInvalidityDateExtension(new Date(1700000000000L)),
        new AuthorityInfoAccessExtension(aia));
  }

  /**
   * Certifies the public key of ee.pem under the root's subject as issuer, signs with the root's
   * private key and uses serial 10. The extensions are added after construction, and callers then
   * encode the result.
   */
  static X509 certificateWith(List<X509Extension> exts) throws Exception {
    X509 root = TestPEM.cert("/pki/root.pem");
    X509 c = new X509(new X500Name("CN=Ext, O=Acme, C=DE"), TestPEM.cert("/pki/ee.pem").getPublicKey(),
                      root.getSubject(), TestPEM.privateKey("/pki/root.pem"), BigInteger.TEN, 30);
    for (X509Extension e : exts) c.addExtension(e);
    return c;
  }

  /**
   * Encoding the certificate, decoding it and verifying it against the root shows that the
   * signature covers the extensions that were added.
   */
  @Test
  void builtExtensionsReadBackFromACertificate() throws Exception {
    List<X509Extension> built = builtExtensions();
    X509 back = new X509(certificateWith(built).getEncoded());
    // verifyCertSignature checks against the issuer certificate, so that certificate is set first.
    back.setIssuerCertificate(TestPEM.cert("/pki/root.pem"));
    assertTrue(back.verifyCertSignature());
    for (X509Extension e : built) {
      X509Extension r = back.getExtension(e.getType());
      assertEquals(e.getClass(), r.getClass());
      assertEquals(e.getCritical(), r.getCritical());
      // decoded from the certificate, the values print the same, and nothing prints as Object@hash
      assertEquals(e.toString(), r.toString());
      // Fails if any class under com.ixvetro prints as name@hash, which is what a nested value
      // without its own toString would produce; (?s) lets the match span multi-line output.
      assertFalse(r.toString().matches("(?s).*com\\.ixvetro\\.[\\w.]+@.*"), r.toString());
    }
    SubjectAltNameExtension san = (SubjectAltNameExtension) back.getExtension(PKIX.id_ce_subjectAltName);
    // All nine GeneralName choices must come back equal and in the order they were built.
    assertEquals(everyGeneralName(), Collections.list(san.subjectAltName()));
    X509PolicyInformation p = (X509PolicyInformation) ((CertificatePoliciesExtension)
        back.getExtension(PKIX.id_ce_certificatePolicies)).getCertificatePolicies().get(0);
    // Qualifier 1 is the user notice qualifier, whose element 1 is the UserNotice. Its element 0
    // is the noticeRef, which starts with the organization, and its element 1 is the explicitText.
    ASN1Sequence notice = (ASN1Sequence) ((ASN1Sequence) p.getPolicyQualifiers().get(1)).elementAt(1);
    // DisplayText has no PrintableString choice
    assertEquals(12, ((ASN1String) ((ASN1Sequence) notice.elementAt(0)).elementAt(0)).getTag());
    assertEquals(12, ((ASN1String) notice.elementAt(1)).getTag());
  }

  /**
   * Parses an openssl-made certificate and checks that each extension decodes to its typed class
   * with the expected values.
   */
  @Test
  void opensslExtensionsReadAsTypedValues() throws Exception {
    byte[] der = TestPEM.der("/names/ext-openssl.pem", "CERTIFICATE");
    X509 c = new X509(der);
    // Re-encoding must reproduce the input byte for byte, or the issuer's signature would no
    // longer match.
    assertArrayEquals(der, c.getEncoded());
    KeyUsageExtension ku = (KeyUsageExtension) c.getExtension(PKIX.id_ce_keyUsage);
    assertTrue(ku.getCritical() && ku.hasUsageFlag(KeyUsageExtension.KEY_AGREEMENT));
    assertFalse(ku.hasUsageFlag(KeyUsageExtension.KEY_ENCIPHERMENT) || ku.hasUsageFlag(KeyUsageExtension.DECIPHER_ONLY));
    List<Object> san = Collections.list(((SubjectAltNameExtension) c.getExtension(PKIX.id_ce_subjectAltName)).subjectAltName());
    // Only indices 0, 3, 4 and 6 of the seven names are checked, for email, IP address, directory
    // name and otherName.
    assertEquals(7, san.size());
    assertEquals(new GeneralName(GeneralName.Type.RFC822_NAME, "bob@example.com"), san.get(0));
    assertEquals(new GeneralName(GeneralName.Type.IP_ADDRESS, new ASN1OctetString(new byte[] {(byte) 192, (byte) 168, 1, 2})), san.get(3));
    assertEquals(new X500Name("CN=Bob Dir, O=Acme"), ((GeneralName) san.get(4)).getValue());
    assertEquals(GeneralName.Type.OTHER_NAME, ((GeneralName) san.get(6)).getType());
    assertTrue(((ExtKeyUsageExtension) c.getExtension(PKIX.id_ce_extKeyUsage)).hasKeyPurpose(new ASN1ObjectID("1.2.3.5")));
    Vector<?> policies = ((CertificatePoliciesExtension) c.getExtension(PKIX.id_ce_certificatePolicies)).getCertificatePolicies();
    assertEquals(PKIX.anyPolicy, ((X509PolicyInformation) policies.get(0)).getID());
    assertEquals(2, ((X509PolicyInformation) policies.get(1)).getPolicyQualifiers().size());
    CRLDistPoint dp = (CRLDistPoint) ((CRLDistPointExtension) c.getExtension(PKIX.id_ce_cRLDistributionPoints)).getCRLDistPoints().get(0);
    assertTrue(dp.hasReasonFlag(CRLReason.KEY_COMPROMISE) && dp.hasReasonFlag(CRLReason.SUPERSEDED));
    assertFalse(dp.hasReasonFlag(CRLReason.CA_COMPROMISE));
    assertEquals(new X500Name("CN=Bob Dir, O=Acme"), ((GeneralName) dp.getCRLIssuerNames().get(0)).getValue());
    AuthorityKeyIDExtension aki = (AuthorityKeyIDExtension) c.getExtension(PKIX.id_ce_authorityKeyIdentifier);
    // The key ID length is checked here rather than its bytes; the serial and issuer must match
    // the root.
    assertEquals(20, aki.getAuthorityKeyID().length);
    assertEquals(BigInteger.TWO, aki.getAuthorityCertSerialNo());
    assertEquals(new GeneralName(TestPEM.cert("/pki/root.pem").getSubject()), aki.authorityCertIssuer().nextElement());
    NameConstraintsExtension nc = (NameConstraintsExtension) c.getExtension(PKIX.id_ce_nameConstraints);
    assertEquals(2, nc.getPermittedSubtrees().size());
    assertEquals(vec(new GeneralName(GeneralName.Type.RFC822_NAME, ".evil.com")), nc.getExcludedSubtrees());
    PolicyConstraintsExtension pc = (PolicyConstraintsExtension) c.getExtension(PKIX.id_ce_policyConstraints);
    assertEquals(BigInteger.ONE, pc.getRequireExplicitPolicy());
    // An inhibitPolicyMapping field that is absent in the encoding reads back as null, not as
    // zero.
    assertNull(pc.getInhibitPolicyMapping());
    NetscapeCertTypeExtension ns = (NetscapeCertTypeExtension) c.getExtension(PKIX.id_netscape_ce_type);
    assertTrue(ns.hasUsageFlag(NetscapeCertTypeExtension.SSL_CA) && !ns.hasUsageFlag(NetscapeCertTypeExtension.SSL_CLIENT));
  }

  /**
   * Pairs each extension OID with the simple name of the class that inputInstance must create for
   * it.
   */
  @Test
  void everyExtensionOIDIsRegistered() throws Exception {
    Object[] map = {PKIX.id_ce_subjectKeyIdentifier, "SubjectKeyID", PKIX.id_ce_keyUsage, "KeyUsage",
        PKIX.id_ce_subjectAltName, "SubjectAltName", PKIX.id_ce_issuerAltName, "IssuerAltName",
        PKIX.id_ce_basicConstraints, "BasicConstraints", PKIX.id_ce_cRLNumber, "CRLNumber",
        PKIX.id_ce_cRLReason, "CRLReason", PKIX.id_ce_holdInstructionCode, "CRLHoldInstruction",
        PKIX.id_ce_invalidityDate, "CRLInvalidityDate", PKIX.id_ce_deltaCRLIndicator, "DeltaCRLIndicator",
        PKIX.id_ce_issuingDistributionPoint, "IssuingDistPoint", PKIX.id_ce_certificateIssuer, "CRLCertificateIssuer",
        PKIX.id_ce_nameConstraints, "NameConstraints", PKIX.id_ce_certificatePolicies, "CertificatePolicies",
        PKIX.id_ce_authorityKeyIdentifier, "AuthorityKeyID", PKIX.id_ce_policyConstraints, "PolicyConstraints",
        PKIX.id_ce_extKeyUsage, "ExtKeyUsage", PKIX.id_ce_cRLDistributionPoints, "CRLDistPoint",
        PKIX.id_pe_authorityInfoAccess, "AuthorityInfoAccess", PKIX.id_netscape_ce_type, "NetscapeCertType"};
    for (int i = 0; i < map.length; i += 2) {
      X509Extension e = new X509Extension((ASN1ObjectID) map[i], true);
      // The value is a DER NULL, which is not valid content for most of these extensions. The
      // class is still chosen, because the value is parsed only when it is used.
      e.setValue(new byte[] {5, 0});
      X509Extension r = read(e);
      assertEquals("com.ixvetro.cert.extension." + map[i + 1] + "Extension", r.getClass().getName());
      assertTrue(r.isRecognized() && r.getCritical());
      // The OIDManager mapping under "extension" must give the same class, so the registry and the
      // factory agree.
      assertEquals(r.getClass(), OIDManager.getOIDManager().getMapping((ASN1ObjectID) map[i], "extension"));
    }
  }

  @Test
  void malformedValuesAreRejected() throws Exception {
    // An IP address must be given as octets; a dotted string is refused when the GeneralName is
    // built.
    assertThrows(IllegalArgumentException.class,
        () -> new GeneralName(GeneralName.Type.IP_ADDRESS, "10.0.0.1"));
    assertThrows(ASN1FormatException.class,
        () -> new GeneralName(new UnsyncByteArrayInputStream(new byte[] {(byte) 0x89, 1, 0})));
    // An empty GeneralNames SEQUENCE is refused as it is read.
    assertThrows(IOException.class, () -> new GeneralNames(new UnsyncByteArrayInputStream(new byte[] {0x30, 0})));
    // Under anyPolicy, a qualifier with an arbitrary OID and this user notice are both refused
    // when they are added.
    X509PolicyInformation any = new X509PolicyInformation(PKIX.anyPolicy);
    assertThrows(IllegalArgumentException.class,
        () -> any.addPolicyQualifier(new ASN1ObjectID("1.2.3"), new ASN1Integer(1)));
    assertThrows(IllegalArgumentException.class, () -> any.addUserNotice("Acme", null, null));
    // A distribution point with no field set cannot be encoded.
    assertThrows(IllegalStateException.class, () -> Utils.toBytes(new CRLDistPoint()));
    // empty SEQUENCEs decode lazily into IllegalStateException
    for (X509Extension e : new X509Extension[] {new SubjectAltNameExtension(), new CertificatePoliciesExtension(),
                                                new PolicyConstraintsExtension(), new CRLDistPointExtension()}) {
      // The value is an empty SEQUENCE. read still succeeds, and the error shows up only when
      // toString forces the value to be parsed.
      e.setValue(new byte[] {0x30, 0});
      assertThrows(IllegalStateException.class, read(e)::toString, e.getClass().getName());
    }
  }

  /**
   * Each mutator must add to or change the decoded content rather than replace it with an empty
   * value.
   */
  @Test
  void mutatorsOnReadExtensionsKeepTheReadValues() throws Exception {
    GeneralName a = uri("http://a.example.com"), b = uri("http://b.example.com");
    CRLCertificateIssuerExtension ci = (CRLCertificateIssuerExtension) read(new CRLCertificateIssuerExtension(a));
    ci.addIssuerName(b);
    assertEquals(vec(a, b), Collections.list(ci.certificateIssuer()));
    CertificatePoliciesExtension cp = (CertificatePoliciesExtension)
        read(new CertificatePoliciesExtension(new X509PolicyInformation(PKIX.anyPolicy)));
    cp.addCertificatePolicy(new X509PolicyInformation(new ASN1ObjectID("1.2.3")));
    assertEquals(PKIX.anyPolicy, ((X509PolicyInformation) cp.getCertificatePolicies().get(0)).getID());
    IssuerAltNameExtension ian = (IssuerAltNameExtension) read(new IssuerAltNameExtension(a));
    ian.addIssuerAltName(b);
    assertEquals(vec(a, b), Collections.list(ian.issuerAltName()));
    SubjectAltNameExtension san = (SubjectAltNameExtension) read(new SubjectAltNameExtension(a));
    san.addSubjectAltName(b);
    assertEquals(vec(a, b), Collections.list(san.subjectAltName()));
    ExtKeyUsageExtension eku = (ExtKeyUsageExtension) read(new ExtKeyUsageExtension(PKIX.id_kp_clientAuth));
    eku.addKeyPurpose(PKIX.id_kp_emailProtection);
    assertTrue(eku.hasKeyPurpose(PKIX.id_kp_clientAuth) && eku.hasKeyPurpose(PKIX.id_kp_emailProtection));
    CRLDistPointExtension cdp = (CRLDistPointExtension) read(new CRLDistPointExtension(new CRLDistPoint(a)));
    cdp.addCRLDistPoint(new CRLDistPoint(b));
    // CRLDistPoint(a) stores a as its CRL issuer name. Adding a second point must leave the
    // decoded first point at index 0 with that name.
    assertEquals(vec(a), ((CRLDistPoint) cdp.getCRLDistPoints().get(0)).getCRLIssuerNames());
    NameConstraintsExtension built = new NameConstraintsExtension(vec(a), vec(b));
    NameConstraintsExtension nc = (NameConstraintsExtension) read(built);
    nc.addPermittedSubtree(b);
    assertEquals(vec(a, b), nc.getPermittedSubtrees());
    // A fresh read is needed because nc was already changed. Adding an excluded subtree must not
    // drop the decoded permitted one.
    nc = (NameConstraintsExtension) read(built);
    nc.addExcludedSubtree(a);
    assertEquals(vec(a), nc.getPermittedSubtrees());
    KeyUsageExtension builtKu = new KeyUsageExtension(new int[] {KeyUsageExtension.KEY_AGREEMENT,
                                                                 KeyUsageExtension.CRL_SIGN}, true);
    KeyUsageExtension ku = (KeyUsageExtension) read(builtKu);
    ku.setUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE);
    assertTrue(ku.hasUsageFlag(KeyUsageExtension.KEY_AGREEMENT) && ku.hasUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE));
    // Each set and clear starts from a fresh read of the same built value, so the second check
    // does not see the first change.
    ku = (KeyUsageExtension) read(builtKu);
    ku.clearUsageFlag(KeyUsageExtension.CRL_SIGN);
    assertTrue(ku.hasUsageFlag(KeyUsageExtension.KEY_AGREEMENT) && !ku.hasUsageFlag(KeyUsageExtension.CRL_SIGN));
    NetscapeCertTypeExtension builtNs = new NetscapeCertTypeExtension(
        new int[] {NetscapeCertTypeExtension.SSL_CLIENT, NetscapeCertTypeExtension.SSL_CA}, false);
    NetscapeCertTypeExtension ns = (NetscapeCertTypeExtension) read(builtNs);
    ns.setUsageFlag(NetscapeCertTypeExtension.SMIME);
    assertTrue(ns.hasUsageFlag(NetscapeCertTypeExtension.SSL_CLIENT) && ns.hasUsageFlag(NetscapeCertTypeExtension.SMIME));
    ns = (NetscapeCertTypeExtension) read(builtNs);
    ns.clearUsageFlag(NetscapeCertTypeExtension.SSL_CA);
    assertTrue(ns.hasUsageFlag(NetscapeCertTypeExtension.SSL_CLIENT) && !ns.hasUsageFlag(NetscapeCertTypeExtension.SSL_CA));
    IssuingDistPointExtension builtIdp = new IssuingDistPointExtension(false);
    builtIdp.setOnlyContainsCACerts(true);
    builtIdp.setReasonFlag(CRLReason.SUPERSEDED);
    // Setting indirectCRL must keep the decoded onlyContainsCACerts and reason; clearing the
    // reason must keep onlyContainsCACerts.
    IssuingDistPointExtension idp = (IssuingDistPointExtension) read(builtIdp);
    idp.setIsIndirectCRL(true);
    assertTrue(idp.onlyContainsCACerts() && idp.hasReasonFlag(CRLReason.SUPERSEDED) && idp.isIndirectCRL());
    idp = (IssuingDistPointExtension) read(builtIdp);
    idp.clearReasonFlag(CRLReason.SUPERSEDED);
    assertTrue(idp.onlyContainsCACerts() && !idp.hasReasonFlag(CRLReason.SUPERSEDED));
  }
}
