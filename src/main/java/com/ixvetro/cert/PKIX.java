/*
 * Collects the object identifiers used for certificates, CRLs and their names as constants of an
 * interface, so they are implicitly public, static and final and any implementing class can use
 * them unqualified. Each constant comes from one of three ASN1ObjectID constructors: a base
 * integer array plus arcs, a parent ASN1ObjectID plus one arc, or a dotted string. Derived
 * constants name their parent by simple name, so each parent must be declared above its children;
 * moving one below would be an illegal forward reference and would not compile.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 *
 * <code>PKIX</code> defines PKIX-related OIDs.
 */
public interface PKIX {

  /**
   * Holds a reference to the same array as ASN1Utils.attrTypeID, not a copy, and is the base to
   * which each name attribute below appends a single arc.
   */
  static final int[] id_at = ASN1Utils.attrTypeID;
  
  /* attribute types found in distinguished names */
  
  static final ASN1ObjectID id_at_commonName = new ASN1ObjectID(id_at, 3);
  static final ASN1ObjectID id_at_localityName = new ASN1ObjectID(id_at, 7);
  static final ASN1ObjectID id_at_stateOrProvinceName = new ASN1ObjectID(id_at, 8);
  static final ASN1ObjectID id_at_organizationName = new ASN1ObjectID(id_at, 10);
  static final ASN1ObjectID id_at_organizationalUnitName =
    new ASN1ObjectID(id_at, 11);
  static final ASN1ObjectID id_at_countryName = new ASN1ObjectID(id_at, 6);
  /**
   * Built from the PKCS base with two arcs appended, 9 then 1, unlike the attribute types around
   * it that append one arc to id_at.
   */
  static final ASN1ObjectID emailAddress =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 1);
  static final ASN1ObjectID extensionRequest =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 14);

  static final ASN1ObjectID id_at_name = new ASN1ObjectID(id_at, 41);
  static final ASN1ObjectID id_at_surname = new ASN1ObjectID(id_at, 4);
  static final ASN1ObjectID id_at_givenName = new ASN1ObjectID(id_at, 42);
  static final ASN1ObjectID id_at_initials = new ASN1ObjectID(id_at, 43);
  static final ASN1ObjectID id_at_generationQualifier =
    new ASN1ObjectID(id_at, 44);
  static final ASN1ObjectID id_at_title = new ASN1ObjectID(id_at, 12);
  static final ASN1ObjectID id_at_dnQualifier = new ASN1ObjectID(id_at, 46);
  static final ASN1ObjectID id_at_serialNumber = new ASN1ObjectID(id_at, 5);

  static final ASN1ObjectID id_domainComponent =
    new ASN1ObjectID("0.9.2342.19200300.100.1.25");
  
  /**
   * Root of the PKIX arcs; with the arcs added below, id_pe is 1.3.6.1.5.5.7.1 and id_ad is
   * 1.3.6.1.5.5.7.48, so id_ad_ocsp becomes 1.3.6.1.5.5.7.48.1.
   */
  static final ASN1ObjectID id_pkix = new ASN1ObjectID("1.3.6.1.5.5.7");

  static final ASN1ObjectID id_pe = new ASN1ObjectID(id_pkix, 1);
  static final ASN1ObjectID id_qt = new ASN1ObjectID(id_pkix, 2);
  static final ASN1ObjectID id_kp = new ASN1ObjectID(id_pkix, 3);
  static final ASN1ObjectID id_ad = new ASN1ObjectID(id_pkix, 48);

  static final ASN1ObjectID id_ad_ocsp = new ASN1ObjectID(id_ad, 1);
  static final ASN1ObjectID id_ad_caIssuers = new ASN1ObjectID(id_ad, 2);

  /* OIDs for extensions */

  static final ASN1ObjectID id_ce = new ASN1ObjectID("2.5.29");

  static final ASN1ObjectID id_ce_subjectKeyIdentifier = new ASN1ObjectID(id_ce, 14);
  static final ASN1ObjectID id_ce_keyUsage = new ASN1ObjectID(id_ce, 15);
  static final ASN1ObjectID id_ce_subjectAltName =
    new ASN1ObjectID(id_ce, 17);
  static final ASN1ObjectID id_ce_issuerAltName = new ASN1ObjectID(id_ce, 18);
  static final ASN1ObjectID id_ce_basicConstraints =
    new ASN1ObjectID(id_ce, 19);
  static final ASN1ObjectID id_ce_cRLNumber = new ASN1ObjectID(id_ce, 20);
  static final ASN1ObjectID id_ce_cRLReason = new ASN1ObjectID(id_ce, 21);
  static final ASN1ObjectID id_ce_holdInstructionCode =
    new ASN1ObjectID(id_ce, 23);
  static final ASN1ObjectID id_ce_invalidityDate =
    new ASN1ObjectID(id_ce, 24);
  static final ASN1ObjectID id_ce_deltaCRLIndicator =
    new ASN1ObjectID(id_ce, 27);
  static final ASN1ObjectID id_ce_issuingDistributionPoint = 
  	new ASN1ObjectID(id_ce, 28);
  static final ASN1ObjectID id_ce_certificateIssuer = new ASN1ObjectID(id_ce, 29);
  static final ASN1ObjectID id_ce_nameConstraints = new ASN1ObjectID(id_ce, 30);
  static final ASN1ObjectID id_ce_cRLDistributionPoints =
    new ASN1ObjectID(id_ce, 31);
  static final ASN1ObjectID id_ce_certificatePolicies =
    new ASN1ObjectID(id_ce, 32);
  static final ASN1ObjectID id_ce_authorityKeyIdentifier =
    new ASN1ObjectID(id_ce, 35);
  static final ASN1ObjectID id_ce_policyConstraints =
    new ASN1ObjectID(id_ce, 36);
  static final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID(id_ce, 37);

  /**
   * Appends arc 1 to id_pe, giving 1.3.6.1.5.5.7.1.1; it can sit after the id_ce group because
   * only id_pe must precede it.
   */
  static final ASN1ObjectID id_pe_authorityInfoAccess = new ASN1ObjectID(id_pe, 1);

  /* hold instruction types */

  static final ASN1ObjectID holdInstruction =
    new ASN1ObjectID("1.2.840.10040.2");

  /**
   * Each hold instruction appends one arc to holdInstruction, so arc 1 here gives
   * 1.2.840.10040.2.1.
   */
  static final ASN1ObjectID id_holdinstruction_none =
    new ASN1ObjectID(holdInstruction, 1);
  static final ASN1ObjectID id_holdinstruction_callissuer =
    new ASN1ObjectID(holdInstruction, 2);
  static final ASN1ObjectID id_holdinstruction_reject =
    new ASN1ObjectID(holdInstruction, 3);

  /* certificate policy constants */
  static final ASN1ObjectID anyPolicy =
    new ASN1ObjectID(id_ce_certificatePolicies, 0);
  /**
   * Appends 1 and 2 to id_qt (1.3.6.1.5.5.7.2), giving 1.3.6.1.5.5.7.2.1 and 1.3.6.1.5.5.7.2.2 for
   * the policy qualifier types.
   */
  static final ASN1ObjectID id_qt_cps = new ASN1ObjectID(id_qt, 1);
  static final ASN1ObjectID id_qt_unotice = new ASN1ObjectID(id_qt, 2);

  /* extended key usage OIDs */

  static final ASN1ObjectID id_kp_serverAuth = new ASN1ObjectID(id_kp, 1);
  static final ASN1ObjectID id_kp_clientAuth = new ASN1ObjectID(id_kp, 2);
  static final ASN1ObjectID id_kp_codeSigning = new ASN1ObjectID(id_kp, 3);
  static final ASN1ObjectID id_kp_emailProtection = new ASN1ObjectID(id_kp, 4);
  static final ASN1ObjectID id_kp_timeStamping = new ASN1ObjectID(id_kp, 8);

  /* Netscape OIDs */

  static final ASN1ObjectID id_netscape_ce = new ASN1ObjectID(ASN1Utils.netscapeID, 1);
  /**
   * Appends arc 1 to id_netscape_ce, which itself appends 1 to ASN1Utils.netscapeID, so this
   * identifier sits two arcs below that base.
   */
  static final ASN1ObjectID id_netscape_ce_type = new ASN1ObjectID(id_netscape_ce, 1);

  /* SET OIDs */

  static final ASN1ObjectID id_set_ce = new ASN1ObjectID("2.23.42.7");
  static final ASN1ObjectID id_set_ce_type = new ASN1ObjectID(id_set_ce, 1);

}
