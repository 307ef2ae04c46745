/*
 * Registers entries with one shared OIDManager so that later code can turn names and OIDs into
 * something usable. mapAttributeTypeNames binds short distinguished-name attribute names to their
 * attribute OIDs. mapExtensions calls one private helper per extension, and each helper maps an
 * extension OID, under the "extension" category, to the Class that handles it. Each helper loads
 * its handler by name on first use and caches it in a static field, so repeated registration
 * reuses the same Class object. A helper that fails does so silently, and the remaining helpers
 * still run, because each one catches its own failure.
 */
package com.ixvetro.cert;

import com.ixvetro.utils.OIDManager;

/**
Registers the attribute type names and the classes that handle
X.509 extensions with the OIDManager.
*/
class OIDRegistrar {

    /**
     * Fetched once, when the class initializes; every mapping below goes to this same instance.
     */
    private static OIDManager oidMgr = OIDManager.getOIDManager();


    // extensions
    static Class subjectKeyIDExtensionClass;
    /**
     * These static fields cache the handler classes, one per helper method below. Each one starts
     * null and is filled in when its class first loads. A non-null value is passed on as is, with
     * no lookup by name; a failed load leaves the field null, so the next call tries the load
     * again.
     */
    static Class keyUsageExtensionClass;
    static Class subjectAltNameExtensionClass;
    static Class issuerAltNameExtensionClass;
    static Class basicConstraintsExtensionClass;
    static Class cRLNumberExtensionClass;
    static Class cRLReasonExtensionClass;
    static Class cRLHoldInstructionExtensionClass;
    static Class cRLInvalidityDateExtensionClass;
    static Class deltaCRLIndicatorExtensionClass;
    static Class issuingDistPointExtensionClass;
    static Class cRLCertificateIssuerExtensionClass;
    static Class nameConstraintsExtensionClass;
    static Class certificatePoliciesExtensionClass;
    static Class authorityKeyIDExtensionClass;
    static Class policyConstraintsExtensionClass;
    static Class extKeyUsageExtensionClass;
    static Class cRLDistPointExtensionClass;
    static Class authorityInfoAccessExtensionClass;
    static Class netscapeCertTypeExtensionClass;

   
    /**
     * Has only static members, so a private constructor stops anyone from creating an instance.
     */
    private OIDRegistrar() { }



    // loads the named class, turning a ClassNotFoundException into a
    // NoClassDefFoundError.
    static Class loadClass(String className) {
        // Used by every mapping helper to resolve its fully qualified handler class name.
        try {
            // The one-argument Class.forName uses the caller's class loader and also initializes
            // the class, so a static initializer that fails surfaces here as an Error.
            return Class.forName(className);
        } catch(ClassNotFoundException xcnf) {
            // Wrapping the checked exception in an Error lets loadClass be called from expressions
            // without a throws clause. Only the message is carried over, not the cause; the
            // helpers catch Throwable, so this Error does not get past them.
            throw new NoClassDefFoundError(xcnf.getMessage());
        }
    }



    // maps the short attribute type names (CN, O, ...) to their OIDs
    public static void mapAttributeTypeNames() {
        // Each call pairs one short name with an OID constant from PKIX. For example, "CN" is
        // bound to the common-name attribute, so a name written as CN=... can be resolved to its
        // OID.
        oidMgr.setAttributeTypeName("CN", 
                                    PKIX.id_at_commonName);
        oidMgr.setAttributeTypeName("L", 
                                    PKIX.id_at_localityName);
        oidMgr.setAttributeTypeName("ST", 
                                    PKIX.id_at_stateOrProvinceName);
        oidMgr.setAttributeTypeName("O", 
                                    PKIX.id_at_organizationName);
        oidMgr.setAttributeTypeName("OU", 
                                    PKIX.id_at_organizationalUnitName);
        // The two-letter country attribute, as in C=US.
        oidMgr.setAttributeTypeName("C",
                                    PKIX.id_at_countryName);
        // Unlike the entries above, "Email" maps to an emailAddress OID and not to an id_at_
        // attribute constant; it is the only mixed-case name here.
        oidMgr.setAttributeTypeName("Email",
                                    PKIX.emailAddress);
    }



    /**
     * Registers the handler classes of the supported X.509
     * extensions.  An extension whose class cannot be loaded is
     * skipped.
     */
    public static void mapExtensions() {
        // Each helper handles its own failures, so the order of these calls only decides the order
        // in which mappings are attempted. A class that cannot be loaded leaves out just that one
        // extension.
        mapX509SubjectKeyIDExtension();
        mapX509KeyUsageExtension();
        mapX509SubjectAltNameExtension();
        mapX509IssuerAltNameExtension();
        mapX509BasicConstraintsExtension();
        mapX509CRLNumberExtension();
        mapX509CRLReasonExtension();
        mapX509CRLHoldInstructionExtension();
        mapX509CRLInvalidityDateExtension();
        mapX509DeltaCRLIndicatorExtension();
        mapX509IssuingDistPointExtension();
        mapX509CRLCertificateIssuerExtension();
        mapX509NameConstraintsExtension();
        mapX509CertificatePoliciesExtension();
        mapX509AuthorityKeyIDExtension();
        mapX509PolicyConstraintsExtension();
        mapX509ExtKeyUsageExtension();
        mapX509CRLDistPointExtension();
        mapX509AuthorityInfoAccessExtension();
        // The only mapping whose OID comes from a Netscape constant; all the others use PKIX
        // id_ce_ or id_pe_ constants.
        mapX509NetscapeCertTypeExtension();
    }



    /**
     * Every helper below follows this pattern. The conditional uses the cached field if it is set;
     * otherwise loadClass runs and its result is assigned to the field inside the argument list.
     * Java evaluates arguments before the call, so the field is stored even if setMapping itself
     * then throws.
     */
    private static void mapX509AuthorityInfoAccessExtension() {
        // Catching Throwable swallows NoClassDefFoundError from loadClass, other linkage errors
        // raised while loading, and anything setMapping throws. Nothing is logged, so a missing
        // handler shows up only as an OID that has no mapping.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_pe_authorityInfoAccess,
                              "extension",
                              authorityInfoAccessExtensionClass != null
                              ? authorityInfoAccessExtensionClass
                              : (authorityInfoAccessExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".AuthorityInfoAccessExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509AuthorityKeyIDExtension() {
        // Same pattern as above, mapping the authority key identifier OID to
        // AuthorityKeyIDExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_authorityKeyIdentifier, "extension",
                              authorityKeyIDExtensionClass != null
                              ? authorityKeyIDExtensionClass
                              : (authorityKeyIDExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".AuthorityKeyIDExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509BasicConstraintsExtension() {
        // Maps the basicConstraints OID; the handler class is cached in
        // basicConstraintsExtensionClass after the first successful load.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_basicConstraints, "extension",
                              basicConstraintsExtensionClass != null
                              ? basicConstraintsExtensionClass
                              : (basicConstraintsExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".BasicConstraintsExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLCertificateIssuerExtension() {
        // This mapping is for the certificate issuer extension that appears in CRL entries. It
        // follows the same caching pattern as the helpers above.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_certificateIssuer, "extension",
                              cRLCertificateIssuerExtensionClass != null
                              ? cRLCertificateIssuerExtensionClass
                              : (cRLCertificateIssuerExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLCertificateIssuerExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLDistPointExtension() {
        // Maps the CRL distribution points OID to CRLDistPointExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_cRLDistributionPoints, "extension",
                              cRLDistPointExtensionClass != null
                              ? cRLDistPointExtensionClass
                              : (cRLDistPointExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLDistPointExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLHoldInstructionExtension() {
        // Maps the hold instruction code OID. A load failure leaves
        // cRLHoldInstructionExtensionClass null, so the next mapExtensions call tries again.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_holdInstructionCode, "extension",
                              cRLHoldInstructionExtensionClass != null
                              ? cRLHoldInstructionExtensionClass
                              : (cRLHoldInstructionExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLHoldInstructionExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLInvalidityDateExtension() {
        // Maps the invalidity date OID to its handler, following the same pattern as the helpers
        // above.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_invalidityDate, "extension",
                              cRLInvalidityDateExtensionClass != null
                              ? cRLInvalidityDateExtensionClass
                              : (cRLInvalidityDateExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLInvalidityDateExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLNumberExtension() {
        // Maps the CRL number OID; the handler is looked up by name only while the cached field is
        // null.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_cRLNumber, "extension",
                              cRLNumberExtensionClass != null
                              ? cRLNumberExtensionClass
                              : (cRLNumberExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLNumberExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CRLReasonExtension() {
        // Maps the CRL reason OID to CRLReasonExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_cRLReason, "extension",
                              cRLReasonExtensionClass != null
                              ? cRLReasonExtensionClass
                              : (cRLReasonExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CRLReasonExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509CertificatePoliciesExtension() {
        // Maps the certificate policies OID, caching the handler in
        // certificatePoliciesExtensionClass.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_certificatePolicies, "extension",
                              certificatePoliciesExtensionClass != null
                              ? certificatePoliciesExtensionClass
                              : (certificatePoliciesExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".CertificatePoliciesExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509DeltaCRLIndicatorExtension() {
        // Maps the delta CRL indicator OID to DeltaCRLIndicatorExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_deltaCRLIndicator, "extension",
                              deltaCRLIndicatorExtensionClass != null
                              ? deltaCRLIndicatorExtensionClass
                              : (deltaCRLIndicatorExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".DeltaCRLIndicatorExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509ExtKeyUsageExtension() {
        // Maps the extended key usage OID; this is a separate OID and handler from keyUsage below.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_extKeyUsage, "extension",
                              extKeyUsageExtensionClass != null
                              ? extKeyUsageExtensionClass
                              : (extKeyUsageExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".ExtKeyUsageExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509IssuerAltNameExtension() {
        // Maps the issuer alternative name OID, the counterpart of the subject alternative name
        // mapping further down.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_issuerAltName, "extension",
                              issuerAltNameExtensionClass != null
                              ? issuerAltNameExtensionClass
                              : (issuerAltNameExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".IssuerAltNameExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509IssuingDistPointExtension() {
        // Maps the issuing distribution point OID to IssuingDistPointExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_issuingDistributionPoint, "extension",
                              issuingDistPointExtensionClass != null
                              ? issuingDistPointExtensionClass
                              : (issuingDistPointExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".IssuingDistPointExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509KeyUsageExtension() {
        // Maps the keyUsage OID, caching the handler in keyUsageExtensionClass.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_keyUsage, "extension",
                              keyUsageExtensionClass != null
                              ? keyUsageExtensionClass
                              : (keyUsageExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".KeyUsageExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509NameConstraintsExtension() {
        // Maps the name constraints OID to NameConstraintsExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_nameConstraints, "extension",
                              nameConstraintsExtensionClass != null
                              ? nameConstraintsExtensionClass
                              : (nameConstraintsExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".NameConstraintsExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509NetscapeCertTypeExtension() {
        // The Netscape certificate-type handler lives in the same extension package as the others
        // and is registered the same way.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_netscape_ce_type, "extension",
                              netscapeCertTypeExtensionClass != null
                              ? netscapeCertTypeExtensionClass
                              : (netscapeCertTypeExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".NetscapeCertTypeExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509PolicyConstraintsExtension() {
        // Maps the policy constraints OID to PolicyConstraintsExtension.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_policyConstraints, "extension",
                              policyConstraintsExtensionClass != null
                              ? policyConstraintsExtensionClass
                              : (policyConstraintsExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".PolicyConstraintsExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509SubjectAltNameExtension() {
        // Maps the subject alternative name OID; it is third in mapExtensions' calling order.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_subjectAltName, "extension",
                              subjectAltNameExtensionClass != null
                              ? subjectAltNameExtensionClass
                              : (subjectAltNameExtensionClass
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".SubjectAltNameExtension")));
        } catch(Throwable xincompat) { }
    }



    private static void mapX509SubjectKeyIDExtension() {
        // Maps the subject key identifier OID. It is the first helper that mapExtensions calls,
        // although it is written last.
        try {
            // ext name, class name
            oidMgr.setMapping(PKIX.id_ce_subjectKeyIdentifier, "extension",
                              subjectKeyIDExtensionClass != null
                              ? subjectKeyIDExtensionClass
                              : (subjectKeyIDExtensionClass 
                                 = loadClass("com.ixvetro.cert.extension"
                                             + ".SubjectKeyIDExtension")));
        } catch(Throwable xincompat) { }
    }
}
