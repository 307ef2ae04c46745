package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 
 * An X509 certificate. 
 */

public class X509 extends Certificate implements ASN1Object {

    /** 
     * The unencoded certificate.  (the TBSCertificate component).
     * An ASN1 SEQUENCE.  为待签名原文
     */
    private ASN1Sequence tbsCert;

    /** 
     * The signature algorithm.
	 * 签名算法
     */
    private AlgorithmIdentifier sigAlgID;

    /** The encoded signature.
	 * 签名结果
     */
    private byte[] sigBytes;

    /** The unique serial number of the certificate. */
    private BigInteger serialNo;
 
    /** The issuer of the certificate. */
    private X500Name issuer;

    /** The start date of the validity interval for the certificate. */
    private Date notBeforeDate;

    /** The end date of the validity interval for the certificate. */
    private Date notAfterDate;

    /** Contains an instance of {@link X509ExtensionSet}. 
	* 扩展项
	*/
    private X509ExtensionSet extensions = null;




    /** 
	* The private key for signing the certificate. 
	*/
    private PrivateKey issuerPrivateKey;
    /** The CRL of the issuer. */
    private CRL issuerCRL;

    /** 
	* The issuer's certificate. 
	*/
    private X509 issuerCertificate;

    /** 
	* True if the certificate or CRL is decoded.  
	*/
    protected boolean isDecoded = false;

    /** 
	* The encoded certificate. An ASN1 SEQUENCE.
	* 待签名原文+签名算法+签名结果 所有类型为ASN1Sequence 
	*/
    private ASN1Sequence contents = null;

    /** The cached digest for fingerprinting. */
    private transient MessageDigest md5 = null;

    /** Blank certificate constructor. */

    public X509() {
    }  

    /**
     * 根据CSR 生成证书，并颁发，
	 * From the certification request of an end entity.
     */
    public X509( CertificateRequest c, 
                 X509          issuerCert, 
                 PrivateKey    issuerPrivateKey, 
                 BigInteger    serialNo, 
                 int           numDays  ) throws SignatureException {
      // The holder and key come from the request. Other request contents are not carried over.
      this();
      // default settings from the certification request
      holder = c.getSubject();		// c是P10，其中的主题即为该证书的主体名
      key    = c.getPublicKey();	//获取公钥
      // internal work	
      setIssuerCertificate(issuerCert);
      // setIssuerCertificate has already filled the issuer from the certificate subject. It is
      // then replaced with the holder, and sign needs every field set first.
      this.issuer          = (X500Name) issuerCert.getHolder();
      this.issuerPrivateKey      = issuerPrivateKey;
      this.serialNo        = serialNo;
      setValidity( numDays ) ;	//生成证书有效期
      sign();			//签名过程
    }

    /**
	   * From an SPKAC.
	   * 根据SPKAC 生成证书。
    */
    public X509(X500Name  holder, 
                SPKAC     spkac,
                X509      issuerCert, 
                PrivateKey          issuerPrivateKey, 
                BigInteger          serialNo, 
                int                 numDays ) throws SignatureException {
      this();
      // default settings
      super.holder = holder;					//手动设置主题名
      super.key    = spkac.getPublicKey();	//从spkac中提取出公钥 认证中心一方输入：证书持有者的公钥。
      // internal work
      //颁发者
      setIssuerCertificate( issuerCert );		//颁发者证书
      this.issuer       = (X500Name) issuerCert.getHolder(); //颁发者名
      this.issuerPrivateKey   = issuerPrivateKey;	   //签名所用私钥
      this.serialNo     = serialNo;			   //证书序列号
      this.setValidity( numDays );                 //设置证书的有效期
      this.sign();						//签名过程
    }

    /** 普通设置，From an X509 certificate's public key. 
     * 颁发证书
     * @param holder                   	The subject to be certified.
     * @param key                      	Public key of the holder.
     * @param issuer                  	The issuing authority.
     * @param issuerPrivateKey   	The private key of the issuing authority.
     * @param serialNo                		The serial number of the certificate.
     * @param  numDays                 	The validity period of the certificate 
     * starting from nowDate.
     * @exception  SignatureException  	If there is an error signing.
     */
    public X509(X500Name  holder, 
                PublicKey key,
                X500Name  issuer, 
                PrivateKey          issuerPrivateKey, 
                BigInteger          serialNo, 
                int                 numDays ) throws SignatureException {
      this();
      // default settings
      super.holder = holder;		//主题名
      super.key    = key;			//主体公钥
      // internal work
      this.issuer       = issuer;
      this.issuerPrivateKey   = issuerPrivateKey;
      this.serialNo = serialNo;
      this.setValidity( numDays );
      this.sign();
    }

    /**
	* Constructor from subject's public key with absolute times.
	* 普通设置 From an X509 certificate's public key. 
     * 使用绝对时间颁发证书
     * @param holder                   	The subject to be certified.
     * @param key                      	Public key of the holder.
     * @param issuer                  	The issuing authority.
     * @param issuerPrivateKey   	The private key of the issuing authority.
     * @param serialNo                The serial number of the certificate.
     * @param notBeforeDate 			Start date of the validity period of the certificate.
     * @param notAfterDate 				End date of the validity period of the certificate.
     * @exception SignatureException 	If there is an error signing.
     */
    public X509(X500Name  holder, 
                      PublicKey key,
                          X500Name  issuer, 
                          PrivateKey          issuerPrivateKey, 
                          BigInteger          serialNo, 
                          Date                notBeforeDate, 
                          Date                notAfterDate )  throws SignatureException {
      this();
      // default settings
      super.holder = holder;
      super.key    = key;
      // internal work
      this.issuer       = issuer;
      this.issuerPrivateKey   = issuerPrivateKey;
      this.serialNo = serialNo;
      this.notBeforeDate   = notBeforeDate;
      this.notAfterDate    = notAfterDate;
      this.sign();
    }

    /** 读取一个X509 的证书从一个file. */
   public X509(File file) throws IOException {
      // The stream is closed only when input succeeds.
      InputStream in = new FileInputStream(file);
      this.input(in);
      in.close();
    }

    /** 读取一个X509 的证书从一个input stream. */
   public X509(InputStream in) throws IOException {
      this.input(in);
    }

    /** 从 a URL 读取一个X509 的证书. */
    public X509(URL url) throws IOException {
      InputStream in = url.openStream();
      this.input(in);
      in.close();
    }

    /** 从一个编码比特流读取一个X509证书. */
    public X509(byte[] b) throws IOException {
      this(new UnsyncByteArrayInputStream(b));
    }

    /** 添加 extension */
    public void addExtension(X509Extension e) {
      // decode only sets the flag, so every getter's guard is cheap.
      if (!isDecoded) decode();
      if (extensions == null)
	extensions = new X509ExtensionSet();
      extensions.addExtension(e);
      // The first extension switches the encoding to v3, so cached bytes and the signature must be
      // discarded.
      resetAll();
    }

    protected void decode() {
      isDecoded = true;
    }

    /**
     * 比较两个X509证书是否相等
     * 如果两个证书的编码全等，则返回true；否则返回false。
     */
    private boolean equals(X509 c) {
        if (!isDecoded) decode(); 
        // Equality compares full encodings, so either side may be signed as a side effect.
        return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(c));
    }

    /**
     * Compares two certificates.  
     * @return true if their encodings are identical,
     * false otherwise.
     */
    public boolean equals(Object o) {
        if (!isDecoded) decode(); 
        if (o == null) {
            return false;
        } else if (o instanceof X509) {
            return equals( (X509) o );
        } else { 
            return false;
        }
    }
 
    /** 
	* 给定证书颁发者x500Name 对象，证书序列号，将DN和序列号通过hash ，得到certid 
     * Returns the certID from a given issuer and 
     * certificate serial number.
     * @param issuer The subject name of the issuer.
     * @param serialNo The serial number of a certificate.
     * @param md The message digest.
     * @return The certID.
     */
    public static byte[] getCertID( 
        X500Name issuer, BigInteger serialNo, MessageDigest md ) {
        // The digest runs over the ASCII text of the issuer name and the decimal serial, not over
        // DER. For serial 255 the text "255" is hashed, so the result depends on
        // X500Name.toString.
        md.init();
        md.updateASCII(issuer.toString());
        md.updateASCII(serialNo.toString());
        md.computeCurrent();
        return md.getDigestBits(); 
    }

    /** Returns the certID of the certificate. */
   public byte[] getCertID(MessageDigest md) {
       if (!isDecoded) decode(); 
       return getCertID(issuer, serialNo, md );
   }

    /** Returns the encoded bytes of the certificate. */
    public byte[] getEncoded() {
      try {
	return Utils.toBytes(toASN1Sequence());
      } catch (SignatureException ex) {
	throw new StreamableOutputException(ex.toString());
      }
    }

    /** 
     * Returns the extension with the specified OID in the certificate.
     * @param oid The OID of the extension.
     * @return The extension or null if there is none with a matching OID.
     */
    public X509Extension getExtension(ASN1ObjectID oid) {
      if (!isDecoded) decode(); 
      return extensions != null
	? extensions.getExtension(oid)
	: null;
    }       

    /** Returns the extension set in the certificate, or null. */
    public X509ExtensionSet getExtensionSet() {
        if (!isDecoded) decode(); 
        return extensions;
    }

    /** Gets the MD5 fingerprint value of the certificate. */
    public byte[] getFingerprint() {
      if (!isDecoded) decode(); 
	try {
	  if (md5 == null)
	    md5 = MessageDigest.getInstance(AlgID.md5);
	  // The fingerprint is MD5 over the full encoding, signature included. The digest object is
	  // transient and is recreated after deserialization.
	  return md5.computeDigest(Utils.toBytes(toASN1Sequence()));
	} catch (AlgorithmIdentifierException ex) {
	  throw new IllegalStateException ("MD5 class not found. "
					   + ex.toString());
	} catch (SignatureException ex) {
          throw new IllegalStateException(ex.toString());
        }
    }

    public Entity getHolder() {
        if (!isDecoded) decode(); 
        return super.holder;
    }

    /** Gets the issuer of the certificate. */
    public X500Name getIssuer() {
        if (!isDecoded) decode(); 
	return issuer;
    }

    public Date getNotAfterDate() {
      if (!isDecoded) decode(); 
      return notAfterDate;
    }

    public Date getNotBeforeDate() {
	 if (!isDecoded) decode(); 
	 return notBeforeDate;
    }

    public PublicKey getPublicKey() {
        if (!isDecoded) decode(); 
        return super.key;
    }

    /** Gets the serial number of the certificate. */
    public BigInteger getSerialNo() {
        if (!isDecoded) decode(); 
        return serialNo;
    }

    /**
     * Gets the OID of the signature algorithm.
     */
    public ASN1ObjectID getSigAlgOID() {
      try {
        // Called only for its side effect of deriving sigAlgID from the private key. The sequence
        // it returns is not used.
        getTBSCert();
      } catch (SignatureException ex) {
        throw new IllegalStateException(ex.toString());
      }
      if (sigAlgID != null)
	     return sigAlgID.getOID();
      else
       throw new IllegalStateException("Signature algorithm not defined");
    }

    /** 
	* Returns the compact string representation of 
     * the signature algorithm OID. 
     */
    public String getSigAlgString() {
      return getSigAlgOID().toStringCompact();
    }

    /** Gets the signature bytes. */
    public byte[] getSigBytes() throws SignatureException {
      // A missing signature is created here on demand. A modified certificate is re-signed lazily
      // by any reader of its encoding.
      if (!isDecoded) decode(); 
	if (sigBytes == null) {
	  sign();
	}
	return sigBytes;
    }

    /** Gets the subject of the certificate. */
    public X500Name getSubject() {
      if (!isDecoded) decode(); 
        return (X500Name) super.holder; 
    }

    //添加extension、hold、公钥信息
    //tbsCert = to-be-signed certificate 待签名的证书
    private ASN1Sequence getTBSCert() throws SignatureException  {
      if (!isDecoded) decode(); 
     if (tbsCert == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    // The explicit [0] version holding 2 (v3) is written only when at least one extension
	    // exists. Otherwise the version is omitted, which means v1.
	    if (extensions != null && extensions.size() > 0)
	      seq.addElement( new ASN1GenericConstructed( new ASN1Integer(2L), 0 ) );
	    seq.addElement( new      ASN1Integer(serialNo)                            );
      //证书的序列号 证书签名算法
	    if (sigAlgID == null && issuerPrivateKey != null) {
	      sigAlgID = Signature.getInstance(issuerPrivateKey).getAlgID();
	    }
	    if (sigAlgID != null)
	      seq.addElement( sigAlgID );
	    else
	      throw new SignatureException(
			   "Cannot build to-be-signed certificate, "
		           + "no signature algorithm set"             );

      seq.addElement(issuer)                           ; //证书颁发者的信息
      //添加有效期
	    ASN1Sequence validitySeq = new ASN1Sequence()                       ;
      Calendar notBefore = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      notBefore.setTime(notBeforeDate);
	    Calendar notAfter  = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      notAfter.setTime(notAfterDate);
      // The flag is true only for years from 2050 on, the point where X.509 switches from UTCTime
      // to GeneralizedTime. The year is read in UTC.
      validitySeq.addElement (new ASN1Date(notBeforeDate, 
                          notBefore.get(Calendar.YEAR) > 2049));
	    validitySeq.addElement (new ASN1Date(notAfterDate, 
                          notAfter.get(Calendar.YEAR) > 2049 ));
      seq.addElement(validitySeq)                  ;   //得到有效期
      seq.addElement((X500Name) super.holder)                ;   //证书拥有者的信息
      seq.addElement(CryptoUtils.subjectPublicKeyInfo(super.key)) ;   //证书主题的公钥

	    // Extensions go under explicit tag [3], matching the version check above. An empty set
	    // writes neither.
	    if (extensions != null && extensions.size() > 0)
       seq.addElement(new ASN1GenericConstructed(extensions ,3 )) ;  //扩展项
	    tbsCert = seq;
	  }
	  return tbsCert;
    }

    /** Returns if the certificate has any unrecognized critical extension. */
   public boolean hasUnrecognizedCriticalExtension() {
       if (!isDecoded) decode(); 
	// A null extension set counts as having no unrecognized critical extension.
	if (extensions != null && extensions.hasUnrecognizedCriticalExtension()) 
	  return true;
      else
        return false;
    }

    public int hashCode() {
      if (!isDecoded) decode(); 
	// Equal encodings give equal hashes, consistent with equals. The bytes are turned into a
	// String with the platform default charset.
	return new String(Utils.toBytes(this)).hashCode();
    }

    /**
     * Inputs an X509 public certificate from an input stream.
	 * 根据二进制流，将证书各部分分解
     */
    public void input(InputStream in) throws IOException {
      ASN1ConstructedInputStream    seqIn;
      ASN1ConstructedInputStream    cIn  ;
      // The outer sequence must hold exactly the TBS sequence, the algorithm and a bit string, in
      // that order. terminate rejects anything left over.
      ASN1ConstructedInputStream    tbsIn;

      seqIn = new ASN1SequenceInputStream(in);
      tbsCert     = new ASN1Sequence      (seqIn)               ;
	    sigAlgID    = new AlgorithmIdentifier(seqIn)              ;
      sigBytes    = ASN1BitString.inputValue(seqIn)             ;
      seqIn.terminate() ;

      tbsIn = new ASN1SequenceInputStream(Utils.toStream(tbsCert));
      // from to-be-signed certificate
      if (tbsIn.getCurrentTag() == 0) {
        cIn = new ASN1ConstructedInputStream(tbsIn);
	      ASN1Integer.inputValue( cIn );
	      cIn.terminate()                ;
	    }


      serialNo     = ASN1Integer.inputValue(tbsIn)                 ;
      AlgorithmIdentifier tbsSigAlgID
          = new AlgorithmIdentifier(tbsIn)                         ;
      // The algorithm inside the signed part must match the outer one, or the input is rejected.
      if (!tbsSigAlgID.equals(sigAlgID))
        throw new IOException(
            "Inconsistent signature algorithm IDs"                 );

      X500Name inputIssuer = new X500Name(tbsIn);
      // An issuer already set on this object acts as an expected value. A different issuer in the
      // input raises IOException.
      if (issuer == null)
        issuer = inputIssuer;
      else if (!issuer.equals(inputIssuer))
        throw new IOException(
            "Expected issuer {" + issuer
          + "}, got issuer {" + inputIssuer + "}");	//期望的用户名，但实际得到的用户名

      cIn = new ASN1SequenceInputStream(tbsIn)                   ;
      notBeforeDate     = ASN1Date.inputValue(cIn) ;
      notAfterDate      = ASN1Date.inputValue(cIn) ;
      cIn.terminate()                    ;

      super.holder = new X500Name(tbsIn)         ;
        
	    super.key = CryptoUtils.inputSPKI(tbsIn)   ;


      // optional unique identifiers are read and skipped
      if (tbsIn.getCurrentTag() == 1) {
	      tbsIn.setCurrentTag(3)                   ;
	      ASN1BitString.inputValue(tbsIn);
	    }
	    if (tbsIn.getCurrentTag() == 2) {
	      tbsIn.setCurrentTag(3) ;
	      ASN1BitString.inputValue(tbsIn);
	    }

	    if (tbsIn.getCurrentTag() == 3) {
	      cIn = new ASN1ConstructedInputStream(tbsIn);
	      extensions = new X509ExtensionSet( cIn ) ;
	      cIn.terminate() ;
	    } else
	      extensions = null;
	    tbsIn.terminate();
	    // Only the outer encoding cache is cleared. The parsed tbsCert and sigBytes are kept, so
	    // re-encoding reproduces the signed bytes without re-signing.
	    reset();
    }

    public int length() {
      try {
        return toASN1Sequence().length();
      } catch (SignatureException ex) {
        throw new StreamableOutputException(ex.toString());
      }
    }

    /**
	*  Outputs the content of an X509 certificate to
     * an output stream.
     */
    public void output(OutputStream out) throws IOException {
      try {
        toASN1Sequence().output(out);
      } catch (SignatureException ex) {
        throw new OutputGenerationException(ex.toString());
      }
    }

    public void readExternal(ObjectInput inObj)
      throws IOException, ClassNotFoundException {
      byte[] bytes;
      try {
	// Anything other than a byte array is reported as InvalidInputException.
	bytes = (byte[]) inObj.readObject();
      } catch (ClassCastException e) {
	throw new InvalidInputException(e);
      }
      this.input(new UnsyncByteArrayInputStream(bytes));
    }

    private void reset() {
	    contents = null;
    }

    /**
     * Every setter that changes signed content must call this. Clearing sigBytes means the next
     * getEncoded, equals, hashCode, toString or output re-signs with issuerPrivateKey. With no key
     * set, that fails.
     */
    private void resetAll() {
      reset();
      tbsCert = null;
      sigBytes = null;
    }

    /** Sets X509 extensions for the certificate. */
    public void setExtensions(X509ExtensionSet extensions) {
      this.extensions = extensions;
      resetAll();
    }

    /** Sets the holder for the certificate. */
   public void setHolder(X500Name xname) {
        super.holder = xname;
        resetAll();
    }

    /** 
     * Sets the issuer for the certificate.
     * @exception IllegalStateException
     *   If a CRL has been set and its issuer does not
     *   match the certificate's issuer
	 * 验证一堆name是否一样，用于证书和CRL两种情况
     */
    public void setIssuer(X500Name xname) {
        this.issuer = xname;
	// The new issuer is stored before the CRL check. A mismatch throws after the field has already
	// changed.
	if (issuerCRL != null && !xname.equals(issuerCRL.getIssuer()))
	  throw new IllegalStateException (
             "Certificate issuer does not match CRL issuer");
	resetAll();
    }

    /** Sets the CRL for the issuer. */
    public void setIssuerCRL(CRL issuerCRL) {
        if (!isDecoded) decode(); 
	this.issuerCRL = issuerCRL;
	// The CRL is not part of the encoding, so no cache is cleared. The CRL is stored before the
	// issuer check.
	if (issuer != null && !issuer.equals(issuerCRL.getIssuer())) 
	  throw new IllegalStateException (
             "CRL issuer does not match certificate issuer");
    }

    /** Sets the certificate of the issuer for verifying the certificate. */
   public void setIssuerCertificate(X509 issuerCertificate) {
      this.issuerCertificate = issuerCertificate;
      // The issuer name is filled from the issuer certificate only when unset. An issuer set
      // explicitly is kept.
      if (this.issuer == null)
        setIssuer(issuerCertificate.getSubject());
    }

    /** 
     * Identifies the private key of the issuer; the signature
     * algorithm ID is cleared.
     */
    public void setIssuerPrivateKey(PrivateKey issuerPrivateKey) {
      // Passing null makes getTBSCert derive the algorithm from this key later.
      setIssuerPrivateKey(issuerPrivateKey, null);
    }

    /** 
     * Identifies the private key of the issuer and
     * the signature algorithm ID.
     */
    public void setIssuerPrivateKey(
        PrivateKey issuerPrivateKey, AlgorithmIdentifier sigAlgID) {
      this.issuerPrivateKey = issuerPrivateKey;
      setSigAlgID(sigAlgID);
    }

    /** Sets the end date of the validity interval for the certificate. */
   public void setNotAfterDate(Date notAfterDate) {
        this.notAfterDate = notAfterDate;
        resetAll();
    }

    /** Sets the start date of the validity period for the certificate. */
    public void setNotBeforeDate(Date notBeforeDate) {
        this.notBeforeDate = notBeforeDate;
        resetAll();
    }

    /** Sets the public key for the certificate. */
    public void setPublicKey(PublicKey key) {
        super.key = key;
        resetAll();
    }

    /** Sets the serial number for the certificate. */
    public void setSerialNo(BigInteger serialNo) {
        this.serialNo = serialNo;
        resetAll();
    }

    /** Sets the OID of the signature algorithm for the certificate. */
   public void setSigAlgID(AlgorithmIdentifier id) {
        this.sigAlgID = id;
        resetAll();
    }

    /** Sets the subject name for the certificate. */
   public void setSubject(X500Name subject) {
      super.holder = subject;		//设置证书的主体名
      resetAll();
    }

    /** 
     * Sets the validity interval for the certificate starting
     * from the current date and for the specified number of days.
     * @param numDays The number of days for which the certificate should 
     * be valid starting from the current date.
     */
    public void setValidity(int numDays) {
		//获取有效起始日期，使用当前日期
		notBeforeDate = new Date();
    	// Both dates count from the current moment. numDays 365 gives notAfter exactly 365 days
    	// after notBefore.
    	notAfterDate = Utils.daysFrom(notBeforeDate, numDays);
		//数据修改之后，清除缓存的编码和签名
	   	resetAll();
    }

    /** Signs the certificate using the established private key. */
   public void sign() throws SignatureException {
     sign(RandomBitsSource.getDefault());
  }
  
    /**
     * Signs the certificate using the established private key and
     * a given source of random bits.
     */
   public void sign(RandomBitsSource rs) throws SignatureException {
     //询问决定是否已解码，如果未解码，则先进行解码。
     if (!isDecoded) decode(); 
      //证书颁发者的签名密钥为空，则证书颁发者未提交进行签名的密钥，解决办法：在将证书颁发者的签名密钥设置为非空
      if (issuerPrivateKey == null)
        throw new SignatureException (
	    "Cannot sign certificate, no issuer private key set");
      //所称为“To be signed”的证书。
      ASN1Sequence tbs = getTBSCert();
      try {
        Signature signature = Signature.getInstance(issuerPrivateKey);
        if (sigAlgID == null)
          throw new SignatureException(
            "Cannot sign certificate, no signature algorithm set");
        // The algorithm must be set on the signer so it matches the identifier already written
        // into the TBS bytes.
        signature.setAlgID(sigAlgID);

        signature.setRandomBitsSource(rs);
        signature.setDocument(Utils.toBytes(tbs)); //待签名原文
        sigBytes = signature.sign();
      } catch (AlgorithmIdentifierException ex) {
        throw new SignatureException(ex.toString());
      }
      // Only contents is cleared. It must be rebuilt with the new sigBytes, while tbsCert stays
      // valid.
      reset();
    }

   //证书+签名算法+签名结果
   private ASN1Sequence toASN1Sequence() throws SignatureException  {
     if (contents == null) {
       ASN1Sequence seq = new ASN1Sequence();
       // getTBSCert must come before sigAlgID is read, because it may be the call that fills
       // sigAlgID.
       seq.addElement( getTBSCert()             );
       seq.addElement( sigAlgID                 );
       seq.addElement( new ASN1BitString(getSigBytes()) );
       contents = seq;
     }
     return contents;
   }

   public String toString() {
     if (!isDecoded) decode(); 
        String str = "";
            str += "{ fingerprint = " 
				+ Utils.toHexString(getFingerprint()) ;
	    str += ", notBefore = "       
				+ notBeforeDate                       ;
	    str += ", notAfter = "        
				+ notAfterDate                        ;
            str += ", holder = "          
				+ super.holder                           ;
	    str += ", issuer = "          
				+ issuer                              ;
	    str += ", serialNo = "        
				+ serialNo                            ;
	    str += ", sigAlgOID = "        
				+ this.getSigAlgString()              ;
	    str += ", key = "             
				+ super.key                            ;
	    if (extensions != null && extensions.size() > 0) {
		      str += ", extensions = {";
		      boolean needComma = false;
		      Enumeration e = extensions.getExtensions().elements();
		      while (e.hasMoreElements()) {
	  	        if (needComma) 
				str += ", ";
	  	      else 
				needComma = true;
		        str += (X509Extension) e.nextElement();
		      }
		      str += " }";
		    }
        str += " }";
      return str;
    }

    /**
     * Verifies the certificate.  This method checks for
     * unrecognized critical extensions, certification date,
     * certification revocation and signature.
     */
    public boolean verify() throws AuthenticationException {
      if (!isDecoded) decode(); 
	// Checks run cheapest first. Signer constraints, issuer name and signature are checked only
	// when an issuer certificate is set, and revocation only when a CRL is set. With neither set,
	// only extensions and dates decide.
	if (hasUnrecognizedCriticalExtension()) {
	  return false;
	}
	if (!verifyCertDate()) return false;
	if (issuerCertificate != null) {
	  if (!verifyCertSigner()) return false;
	  if (!issuer.equals(issuerCertificate.getSubject())) return false;
	  if (!verifyCertSignature()) return false;
	}
	if (issuerCRL != null && !verifyCertCRL())  return false;
	return true;
    }

    /**
     * Verifies the revocation of the certificate in a CRL.
     * @exception IllegalStateException If an issuer CRL is not set.
     * @return false if the certificate is revoked in the issuer CRL, 
     * true otherwise.
     */
    public boolean verifyCertCRL() {
      if (!isDecoded) decode(); 
      if (issuerCRL == null)
	throw new IllegalStateException("Issuer CRL not set");
      return !issuerCRL.isRevoked(serialNo);
    }

    /**
     * Checks the validity dates of the certificate againt the current date.
	 * 查看证书在有效期内
     */
   public boolean verifyCertDate() {
      if (!isDecoded) decode(); 
      Date now = new Date();
      // Both ends are inclusive. A time exactly equal to notBefore or notAfter counts as valid.
      return now.before(notBeforeDate) || now.after(notAfterDate)
	? false
	: true;      
    }

    /**
     * Verifies the signature of the certificate using the public
     * key of the issuer. 
     * @exception IllegalStateException If an issuer certificate is not set.
     * @return false If the signature cannot be verified.
     */
   public boolean verifyCertSignature() throws AuthenticationException {
      if (!isDecoded) decode(); 
      if (issuerCertificate == null)
	throw new IllegalStateException (
		"Issuer certificate not set");
      try {
	//主要验证
	//构造一个该签名算法标识对应的Signature对象 signature
	Signature signature 
	  = Signature.getInstance(new AlgorithmIdentifier(getSigAlgOID()));
	//接下来设置signature
	// 第一步：获取发行者证书中的公钥
	signature.setPublicKey(issuerCertificate.getPublicKey());
	// 第二步：待签名的原文
	signature.setDocument(Utils.toBytes(getTBSCert()));
	// 第三步：本证书的签名
	signature.setSigBytes(getSigBytes());
	// 第四步：真正的验证处

	return signature.verify();
      } catch (AuthenticationException ex) {
        // A failed verification gives false. Setup errors such as a bad algorithm or key are
        // thrown as AuthenticationException instead.
        return false;	//验证异常，表示验证不通过，证书也不正确返回false
      } catch (AlgorithmIdentifierException ex) {
        throw new AuthenticationException(ex.toString());
      } catch (InvalidKeyException ex) {
        throw new AuthenticationException(ex.toString());
      } catch (StreamableOutputException ex) {
        throw new AuthenticationException(ex.toString());
      } catch (SignatureException ex) {
        throw new AuthenticationException(ex.toString());
      }
    }

    private boolean verifyCertSigner() {
      if (!isDecoded) decode(); 
	BasicConstraintsExtension b = (BasicConstraintsExtension)
	  this.issuerCertificate.getExtension(PKIX.id_ce_basicConstraints);
	// An issuer with no basic constraints extension is accepted. One that is present must assert
	// CA.
	if (b != null && !b.getCA()) 
	  return false;

	KeyUsageExtension k = (KeyUsageExtension)
	  this.issuerCertificate.getExtension(PKIX.id_ce_keyUsage);
	// a critical key usage of the issuer must contain keyCertSign
	if (k != null 
	    && k.getCritical() 
	    && !k.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN)) 
	  return false;

	return true;
    }

    /**
     * Verifies the signature of some bytes with a given
     * signature algorithm.
     */
    public boolean verifySignature( 
        byte[] message, byte[] sigBytes, AlgorithmIdentifier sigAlgID )
	throws AuthenticationException {
      if (!isDecoded) decode(); 
	try {
  	  Signature signature = Signature.getInstance(sigAlgID);
  	  // This uses this certificate's own key, so it checks data signed by the holder, not by the
  	  // issuer.
  	  signature.setPublicKey(super.key);
  	  signature.setDocument(message);
  	  signature.setSigBytes(sigBytes);
  	  return signature.verify();
	} catch (AlgorithmIdentifierException ex) {
	  throw new AuthenticationException(ex.toString());
	} catch (InvalidKeyException ex) {
	  throw new AuthenticationException(ex.toString());
	}
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      // Only the encoding is serialized. The issuer key, issuer certificate and CRL are not
      // restored by readExternal.
      out.writeObject(Utils.toBytes(this));
    }

}
