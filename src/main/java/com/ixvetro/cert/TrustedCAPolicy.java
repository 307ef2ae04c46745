package com.ixvetro.cert;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AuthenticationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * <code>TrustedCAPolicy</code> implements a policy where only certificates
 * directly or indirectly issued by a trusted CA are accepted.
 * </p>
 */

public class TrustedCAPolicy implements CertificateTrustPolicy {

	/**
	 * <p>
	 * Constructs an instance with no trusted CAs.
	 * </p>
	 */

	public TrustedCAPolicy() {
	}

	/**
	 * <p>
	 * Constructs an instance that accepts certificates directly issued from the
	 * certificate in <code>trustedCAs</code> or indirectly from intermediate
	 * certificates signed by a certificate in <code>trustedCAs</code>. The policy
	 * also depends on the value of <code>requireCRL</code>; if
	 * <code>requireCRL</code> is <code>true</code>, then any <code>X509</code>
	 * verified by an instance of this policy (via {@link #makeCertificateVerifier
	 * makeCertificateVerifier}) <em>must</em> have a certificate revocation
	 * list associated with it.
	 * </p>
	 */

	public TrustedCAPolicy(Vector trustedCAs, boolean requireCRL, boolean requireCA) {
		setTrustedCAs(trustedCAs);
		this.requireCRL = requireCRL;
		this.requireCA = requireCA;
	}

	/**
	 * <p>
	 * Adds an X509 certificate that will be treated as an trusted CA within the
	 * scope of this policy.
	 * </p>
	 */

	public void addTrustedCA(X509 ca) {
		// Keyed by subject name, so a second CA with the same subject replaces the first.
		trustedTable.put(ca.getSubject(), ca);
	}

	/**
	 * <p>
	 * Returns a <code>boolean</code> value indicating whether valid
	 * certificates <em>must</em> be marked as authorized issuers of
	 * certificates.
	 * </p>
	 */

	public boolean getRequireCAFlag() {
		return requireCA;
	}

	/**
	 * <p>
	 * Returns a <code>boolean</code> value indicating whether valid
	 * certificates <em>must</em> have an issuing certificate revocation list
	 * associated with it.
	 * </p>
	 */

	public boolean getRequireCRLs() {
		return requireCRL;
	}

	/**
	 * <p>
	 * Returns a CertificateVerifier object that will accept X509 certificates
	 * that conform to the rules specified by this policy.
	 * </p>
	 */

	public CertificateVerifier makeCertificateVerifier(Vector certs, Vector crls) {
		return new TrustedCACertificateVerifier(certs, crls);
	}

	/**
	 * <p>
	 * Sets whether this instance <em>requires</em> valid X509 certificates to
	 * be marked as authorities in their basic constraints extensions.
	 * <code>true</code> means that basic constraints are required and
	 * <code>false</code> means otherwise.
	 * </p>
	 */

	public void setRequireCAFlag(boolean flag) {
		requireCA = flag;
	}

	/**
	 * <p>
	 * Sets whether this instance <em>requires</em> valid X509 certificates to
	 * have an issuer certificate revocation list. <code>true</code> means
	 * that a revocation list must be present and <code>false</code> means
	 * otherwise.
	 * </p>
	 */

	public void setRequireCRLs(boolean flag) {
		requireCRL = flag;
	}

	/**
	 * <p>
	 * Sets the certificates considered to be trusted CAs. The existing CAs of
	 * this instance are replaced by this call.
	 * </p>
	 */

	public void setTrustedCAs(Vector trustedCAs) {
		// Cleared first, so a null or empty vector leaves no CAs in trustedTable. Every element
		// must be an X509, or the cast throws.
		trustedTable.clear();

		if (trustedCAs == null)
			return;

		int n = trustedCAs.size();
		for (int i = 0; i < n; i++) {
			X509 cert = (X509) trustedCAs.elementAt(i);
			trustedTable.put(cert.getSubject(), cert);
		}
	}

	/**
	 * <p>
	 * Returns the trusted CAs in a given instance of this policy.
	 * </p>
	 */

	public Enumeration trustedCAs() {
		return trustedTable.elements();
	}

	private boolean requireCRL = false;

	/**
	 * By default CRLs are not required and the CA flag is required.
	 */
	private boolean requireCA = true;

	private Hashtable trustedTable = new Hashtable();

	/**
	 * Verifies certificates by building a chain up to a trusted CA.
	 */

	class TrustedCACertificateVerifier implements CertificateVerifier {

		/**
		 * Indexes the given certificates and CRLs.
		 */

		TrustedCACertificateVerifier(Vector certs, Vector CRLs) {
			// Certificates are indexed by issuer-and-serial for lookup and by subject for chain
			// building. Certificates sharing a subject overwrite each other, and the last one
			// wins. Likewise, only one CRL is kept per issuer name.
			if (certs != null) {
				int n = certs.size();
				for (int i = 0; i < n; i++) {
					X509 cert = (X509) certs.elementAt(i);
					IssuerAndSerialNo iasn = new IssuerAndSerialNo(cert);
					iasnTable.put(iasn, cert);
					subjectTable.put(cert.getSubject(), cert);
				}
			}
			if (CRLs != null) {
				int n = CRLs.size();
				for (int i = 0; i < n; i++) {
					CRL crl = (CRL) CRLs.elementAt(i);
					crlTable.put(crl.getIssuer(), crl);
				}
			}
		}

		/**
		 * Attempts to find a valid certificate for <code>signerID</code>;
		 * returns <code>null</code> if no such certificate is known.
		 */

		public X509 getValidCertificate(IssuerAndSerialNo signerID) throws AuthenticationException {
			X509 cert = (X509) iasnTable.get(signerID);
			if (cert == null)
				return null;

			// The certificate is accepted outright only when it equals the CA stored under its
			// subject. A different certificate with that subject goes through the chain walk.
			X509 trustedCA = (X509) trustedTable.get(cert.getSubject());
			if (trustedCA != null && trustedCA.equals(cert))
				return cert;

			Vector verifyOrder = new Vector();
			X500Name verifySubject = null;
			X509 cur = cert;
			while (cur != null) {
				// Finding the issuer already collected means the names loop, so the walk can never
				// end at a CA in trustedTable.
				if (subjectTable.get(cur.getIssuer()) != null) /* cur not root */
					if (verifyOrder.contains(subjectTable.get(cur.getIssuer())))
						throw new AuthenticationException("Chain does not terminate with a trusted CA");
				verifyOrder.addElement(cur);
				verifySubject = cur.getIssuer();
				cur = (X509) subjectTable.get(verifySubject);

				if (trustedTable.containsKey(verifySubject))
					break;
				if (cur == null)
					throw new AuthenticationException("Chain does not terminate with a trusted CA");
			}
			X509 prev = (X509) trustedTable.get(verifySubject);
			boolean isNotRoot = false;
			while (!verifyOrder.isEmpty()) {
				cert = (X509) verifyOrder.lastElement();
				// The CRL is looked up by the issuing certificate's subject name.
				CRL crl = (CRL) crlTable.get(prev.getSubject());
				cert.setIssuerCertificate(prev);
				if (crl != null)
					cert.setIssuerCRL(crl);
				else if (requireCRL)
					throw new AuthenticationException("CRL not found for certificate");
				// isNotRoot is false on the first pass, so the CA from trustedTable need not carry
				// basic constraints. Every later prev must be marked CA when requireCA is set.
				if (requireCA && isNotRoot) {
					BasicConstraintsExtension bce = 
						(BasicConstraintsExtension) prev.getExtension(PKIX.id_ce_basicConstraints);
					if (bce == null || !bce.getCA())
						throw new AuthenticationException("Certificate is not a CA");
				}
				if (!cert.verify())
					throw new AuthenticationException("Certificate invalid");
				prev = cert;
				verifyOrder.removeElementAt(verifyOrder.size() - 1);
				isNotRoot = true;
			}
			// After the loop, cert is the first certificate collected, which is the one found for
			// signerID.
			return cert;
		}

		private Hashtable iasnTable = new Hashtable();

		private Hashtable subjectTable = new Hashtable();

		private Hashtable crlTable = new Hashtable();

	}

}
