/*
 * Records a certificate's status as an integer code plus an optional reason text and revocation
 * date, with statusCodeStrs naming each code from 0 to 5. The code can be set by number or by
 * name, and getStatusCodeString and toString turn it back into text.
 */
package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

public class CertificateStatus
  implements Serializable
{
  public static final int UNKNOWN = 0;
  public static final int VALID = 1;
  public static final int INVALID = 2;
  public static final int REVOKED = 3;
  public static final int EXPIRED = 4;
  public static final int ON_HOLD = 5;

  /**
   * Indexed by status code, so the order must match the constants above.
   */
  protected final static String[] statusCodeStrs = {
    "UNKNOWN", "VALID", "INVALID", "REVOKED",  "EXPIRED", "ON_HOLD"
  };
  
  protected int statusCode = UNKNOWN;
  protected String reason;
  protected Date revocationDate;
  
  public CertificateStatus() { }

  public CertificateStatus(int sc) {
    statusCode = sc;
  }

  public CertificateStatus(int sc, String reason) {
    this(sc);
    this.reason = reason;
  }
  
  public String getReason() {
    return reason;
  }

  public Date getRevocationDate() {
    return revocationDate;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusCodeString() {
    // Codes outside 0 to 5, such as -1 or 9, report as "UNKNOWN" rather than throwing.
    if (statusCode < 0 || statusCode >= statusCodeStrs.length) {
      return "UNKNOWN";
    } else { 
      return statusCodeStrs[statusCode];
    }
  }
  
  public void setReason(String reason) {
    this.reason = reason;
  }
  
  public void setRevocationDate(Date date) {
    revocationDate = date;
  }

  public void setStatusCode(int sc) {
    statusCode = sc;
  }
  
  public void setStatusCode(String statusName) {
    int i=0;
    // Case-sensitive linear search; for "REVOKED" it stops at i = 3. A name with no match leaves i
    // equal to the array length and maps to UNKNOWN.
    for (int size=statusCodeStrs.length; i<size && !statusName.equals(statusCodeStrs[i]); i++) { }
    if (i >= statusCodeStrs.length) {
      statusCode = UNKNOWN;
    } else {
      statusCode = i;
    }
  }
  
  public String toString() {
    String ret = "";
    ret += getStatusCodeString();
    // An empty reason is treated like a missing one, so status 3 with reason "" prints just
    // "REVOKED".
    if (reason != null &&
        reason.length() > 0) {
      ret += ", reason = " + reason;
    }
    if (revocationDate != null) {
      ret += ", revocationDate = " + revocationDate;
    }
    return ret;
  }

}
