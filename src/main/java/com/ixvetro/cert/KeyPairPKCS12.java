package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PBEAlgorithmIdentifier;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A PKCS #12 holding at most one private key and its certificate chain; when read from an encoding
 * the certificates are ordered end-entity first, root last.
 */
public class KeyPairPKCS12 extends PKCS12 {
    // certificate chain ordered from the end-entity cert up to the root
    private Vector orderedCertChain = null;



    public KeyPairPKCS12() { }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param mode -2 for MD2/DES, -1 for MD5/DES, 0 for no
     * encryption, otherwise a PKCS #12 PBE id
     */
    public KeyPairPKCS12(PrivateKeyPKCS8 privateKey, Vector certChain,
                         int mode)
    {
        // transformMode maps -2 and -1 to the two DES PBE ids, 0 to null (no encryption), and any
        // other value to an arc under the PKCS #12 PBE ids.
        this(privateKey, certChain, transformMode(mode));
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param mode -2 for MD2/DES, -1 for MD5/DES, 0 for no
     * encryption, otherwise a PKCS #12 PBE id
     * @param friendlyName name for the end entity cert and private key
     */
    public KeyPairPKCS12(PrivateKeyPKCS8 privateKey, Vector certChain,
                         int mode, String friendlyName)
    {
        this(privateKey, certChain, transformMode(mode), friendlyName);
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param encryption one of the pbeWithXXX [PBE algorithm
     * identifier] constants
     */
    public KeyPairPKCS12(PrivateKeyPKCS8 privateKey, Vector certChain,
                         ASN1ObjectID encryption)
    {
        this(privateKey, certChain, encryption, null);
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param encryption one of the pbeWithXXX [PBE algorithm
     * identifier] constants
     * @param friendlyName name for the end entity cert and private
     * key.
     */
    public KeyPairPKCS12(PrivateKeyPKCS8 privateKey, Vector certChain,
                         ASN1ObjectID encryption, String friendlyName)
    {
        // The local key ID is the SHA-1 digest of the end-entity certificate's encoding; the same
        // bytes go on the key bag and the end-entity cert bag so the two can be matched. With a
        // null or empty chain no ID is set.
        byte[] localKeyID = null;
        PKCS12Safe s;
        PKCS12Bag keyBag, certBag;


        if((certChain != null) && (certChain.size() > 0)) {
            X509 endEntityCert = (X509)certChain.elementAt(0);
            MessageDigest digest = null;

            try {
                // The constructor declares no checked exceptions, so a missing SHA-1
                // implementation is rethrown unchecked.
                digest = MessageDigest.getInstance(AlgID.sha_1);
            } catch(AlgorithmIdentifierException xaie) {
                throw new RuntimeException("SHA1 class not found. "
                                           + xaie.toString());
            }

            localKeyID = digest.computeDigest(endEntityCert.getEncoded());
        }


        if(privateKey != null) {
            // The key safe is built with no algorithm; only the certificate safe below takes
            // `encryption`. Each non-null part goes into its own auth safe, key safe first.
            s = new PKCS12Safe(this, (ASN1ObjectID)null);
            keyBag = new PKCS12ShroudedKeyBag(s, privateKey);
            if(localKeyID != null) { keyBag.setLocalKeyID(localKeyID); }
            if(friendlyName != null) {
                keyBag.setFriendlyName(friendlyName);
            }
            s.addBag(keyBag);
            this.addAuthSafe(s);
        }

        if((certChain != null) && (certChain.size() > 0)) {
            s = new PKCS12Safe(this, encryption);
            // Bags are added root first, and index 0 is left out of the loop so it can be added
            // last with its ID and name. Example: chain [ee, ca, root] gives bags root, ca, ee.
            for(int i = certChain.size() - 1; i > 0; --i) {
                s.addBag(new PKCS12CertBag(s, (X509)certChain.elementAt(i)));
            }
            X509 endEntityCert = (X509)certChain.elementAt(0);
            certBag = new PKCS12CertBag(s, endEntityCert);
            if(localKeyID != null) { certBag.setLocalKeyID(localKeyID); }
            if(friendlyName != null) {
                certBag.setFriendlyName(friendlyName);
            }
            s.addBag(certBag);
            this.addAuthSafe(s);
        }
    }



    /**
     * Creates a KeyPairPKCS12 from an ASN.1 encoded PKCS #12
     * structure.
     */
    public KeyPairPKCS12(String password, ASN1Sequence seq)
        throws IOException
    {
        // The chain is ordered right after parsing, so an unorderable chain fails construction
        // with InvalidInputException.
        super(password, seq);
        orderCertificateChain();
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param mode -2 for MD2/DES, -1 for MD5/DES, 0 for no
     * encryption, otherwise a PKCS #12 PBE id
     */
    public KeyPairPKCS12(String password, PrivateKeyPKCS8 privateKey,
                         Vector certChain, int mode)
    {
        this(password, privateKey, certChain, transformMode(mode));
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param mode -2 for MD2/DES, -1 for MD5/DES, 0 for no
     * encryption, otherwise a PKCS #12 PBE id
     * @param friendlyName name for the end entity cert and private key
     */
    public KeyPairPKCS12(String password, PrivateKeyPKCS8 privateKey,
                         Vector certChain, int mode, String friendlyName)
    {
        this(password, privateKey, certChain, transformMode(mode),
             friendlyName);
    }



    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param encryption one of the pbeWithXXX [PBE algorithm
     * identifier] constants
     */
    public KeyPairPKCS12(String password, PrivateKeyPKCS8 privateKey,
                         Vector certChain, ASN1ObjectID encryption)
    {
        this(password, privateKey, certChain, encryption, null);
    }


    /**
     * @param privateKey privateKey can be null
     * @param certChain can be null if privateKey is null.  Otherwise,
     * first element of the certChain is the end-entity cert, second
     * is the one used to sign that, etc.  This can be null if
     * privateKey is null.
     * @param encryption one of the pbeWithXXX [PBE algorithm
     * identifier] constants
     * @param friendlyName name for the end entity cert and private key
     */
    public KeyPairPKCS12(String password, PrivateKeyPKCS8 privateKey,
                         Vector certChain, ASN1ObjectID encryption,
                         String friendlyName)
    {
        // The password is set only after both safes have been added.
        this(privateKey, certChain, encryption, friendlyName);
        this.setPassword(password);
    }



    /**
     * Creates a KeyPairPKCS12 from an encoded PKCS #12 structure.
     */
    public KeyPairPKCS12(String password, InputStream in)
        throws IOException
    {
        super(password, in);
        orderCertificateChain();
    }



    /**
     * Returns the lowest (our convention is the first) X509
     * certificate in the chain provided with this P12.
     * @return the end entity's certificate; i.e. the one at the end
     * of the chain.  If there were no certificates in the chain,
     * returns null.
     */
    public X509 getBottomCert() {
        // Returns null when the chain is null or empty.
        Vector certs = getCertificateChain();
        if(certs == null || certs.size() == 0) { return null; }
        return (X509)certs.firstElement();
    }



    /**
     * Returns a vector of X509 certificates, end-entity cert first.
     */
    public Vector getCertificateChain() {
        // Only the reading constructors and input() fill this; an object built from a key and
        // chain returns null here.
        return orderedCertChain;
    }



    /**
     * @see #getPrivateKeyPKCS8
     */
    public PrivateKey getPrivateKey() {
        // Uses the first shrouded key bag found; null when there is none.
        PKCS12ShroudedKeyBag skb = getShroudedKeyBag();

        if(skb != null) { return skb.getPrivateKey(); }
        else { return null; }
    }



    /**
     * @see #getPrivateKeyPKCS8
     */
    public PrivateKey getPrivateKey(String keyPassword) {
        PrivateKeyPKCS8 pk8 = getPrivateKeyPKCS8();

        if(pk8 != null) {
            // This sets the password on the PKCS8 object the bag returns before the key is taken
            // from it.
            pk8.setPassword(keyPassword);
            return pk8.getKey();
        } else {
            return null;
        }
    }



    /**
     * @see KeyPairPKCS12#getPrivateKey(String)
     */
    public PrivateKeyPKCS8 getPrivateKeyPKCS8() {
        PKCS12ShroudedKeyBag skb = getShroudedKeyBag();

        if(skb != null) { return skb.getPKCS8(); }
        else { return null; }
    }



    /**
     * Walks the safes in order and returns the first shrouded key bag; any later key bags are
     * ignored. Returns null when none is found.
     */
    private PKCS12ShroudedKeyBag getShroudedKeyBag() {
        Vector safes = getAuthSafes();
        Vector bags;
        PKCS12Safe safe;
        int safesSize = safes.size(), bagsSize;
        PKCS12Bag bag;

        for(int i = 0; i < safesSize; ++i) {
            safe = (PKCS12Safe)safes.elementAt(i);
            bags = safe.getBags();
            bagsSize = bags.size();

            for(int j = 0; j < bagsSize; ++j) {
                bag = (PKCS12Bag)bags.elementAt(j);
                if(bag instanceof PKCS12ShroudedKeyBag) {
                    return (PKCS12ShroudedKeyBag)bag;
                }
            }
        }

        return null;
    }




    /**
     * Reads in an ASN.1-encoded PKCS#12 from <code>seq</code>
     */
    public void input(ASN1Sequence seq) throws IOException {
        super.input(seq);
        // orderCertificateChain returns early when a chain is already set, so it must be cleared
        // here or the chain from the previous input would be kept.
        orderedCertChain = null;
        orderCertificateChain();
    }



    /**
     * Reads in a PKCS#12 from <code>in</code>
     */
    public void input(InputStream in) throws IOException {
        super.input(in);
        orderedCertChain = null;
        orderCertificateChain();
    }




    /**
     * Self-signed certs (issuer equals subject, by name) seed the chain; every other cert is
     * indexed by issuer and by subject. Example: ee issued by CA, CA issued by self-signed Root
     * gives issuers {CA->ee, Root->CA} and chain [Root]; walking issuers down from Root yields
     * [ee, CA, Root], and 3 equals certCount.
     */
    private void orderCertificateChain() throws InvalidInputException {
        if(orderedCertChain != null) { return; }

        X500Name iss, sub;
        Hashtable issuers = new Hashtable(), // maps issuer to cert
            subjects = new Hashtable(); // maps subject to cert
        Vector safes = getAuthSafes(),
            bags, chain = new Vector();
        Hashtable processedCerts = new Hashtable();
        PKCS12Safe safe;
        PKCS12Bag bag;
        PKCS12CertBag cBag;
        X509 cert;
        X509 tmp;
        int bagsSize, safesSize, certCount = 0;

        safesSize = safes.size();
        for(int i = 0; i < safesSize; ++i) {
            safe = (PKCS12Safe)safes.elementAt(i);
            bags = safe.getBags();
            bagsSize = bags.size();

            for(int j = 0; j < bagsSize; ++j) {
                bag = (PKCS12Bag)bags.elementAt(j);

                if(bag instanceof PKCS12CertBag) {
                    cBag = (PKCS12CertBag)bag;
                    cert = cBag.getCert();
                    iss = cert.getIssuer();
                    sub = cert.getSubject();
                    if(iss.equals(sub)) {
                        // this is the root [self-signed] cert.  Put it
                        // in the output vector.
                        chain.addElement(cert);
                        processedCerts.put(cert, cert);
                    } else {
                        // Keying by issuer means one issuer may have issued only one cert in the
                        // file; a CA with two issued certs is rejected.
                        tmp = (X509)issuers.put(iss, cert);
                        if(tmp != null) {
                            throw new InvalidInputException
                                ("Multiple certificates with same issuer");
                        }
                        tmp = (X509)subjects.put(sub, cert);
                        if(tmp != null) {
                            throw new InvalidInputException
                                ("Multiple certificates with same subject");
                        }
                    }
                    // Counts every cert bag, self-signed or not, for the completeness check at the
                    // end.
                    ++certCount;
                }
            }
        }

        // The processedCerts checks in the loops below prevent cycles
        // in the chain, which could otherwise cause an infinite loop.

        if((chain.size() == 0) && (issuers.size() > 0)) {
            // certificate chain didn't include the root certificate.
            // They must have left it out.
            Enumeration en = issuers.keys();
            // With no root present, the walk starts from whichever cert the Hashtable enumerates
            // first; the two loops below then extend the chain upward and downward from it.
            iss = (X500Name)en.nextElement();
            tmp = (X509)issuers.get(iss);
            if(tmp != null) {
                chain.addElement(tmp);
                processedCerts.put(tmp, tmp);
            }
        } else if(chain.size() > 1) {
            throw new InvalidInputException
                ("Certificate chain contains more than 1 self-signed cert");
        }

        // at this point, chain.size() will be either 1 or 0.
        if(chain.size() == 1) {
            tmp = (X509)chain.elementAt(0);

            iss = tmp.getIssuer();
            sub = tmp.getSubject();

            tmp = (X509)subjects.get(iss);
            // Walks upward, appending each issuer found among the subjects. This only runs when
            // chain[0] is not self-signed, because self-signed certs are never put into subjects.
            while(tmp != null) {
                // Hashtable.put returns the previous value, so a non-null result means this cert
                // was already placed.
                if(processedCerts.put(tmp, tmp) != null) {
                    throw new InvalidInputException
                        ("Certificate chain contains a cycle");
                }

                chain.addElement(tmp);
                tmp = (X509)subjects.get(tmp.getIssuer());
            }

            tmp = (X509)issuers.get(sub);
            while(tmp != null) {
                if(processedCerts.put(tmp, tmp) != null) {
                    throw new InvalidInputException
                        ("Certificate chain contains a cycle");
                }

                // Walks downward, inserting each cert issued by the current one at the front, so
                // the end-entity cert ends up at index 0.
                chain.insertElementAt(tmp, 0);
                tmp = (X509)issuers.get(tmp.getSubject());
            }

            // Any cert not linked into the single chain, for example one from a second unrelated
            // chain, leaves the sizes unequal. With no certs at all the chain is empty and this
            // check is not reached.
            if(chain.size() != certCount) {
                throw new InvalidInputException
                    ("Certificate chain cannot be ordered");
            }
        }

        this.orderedCertChain = chain;
    }



    // -2: MD2/DES, -1: MD5/DES, 0: no encryption, otherwise a
    // PKCS #12 PBE id
    private static ASN1ObjectID transformMode(int mode) {
        if(mode == -2) {
            return PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC;
        } else if(mode == -1) {
            return PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC;
        } else if(mode == 0) { return null; }

        // For example, mode 3 yields the pkcs12PBEids OID with 3 appended as its last arc.
        return new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, mode);
    } 
}
