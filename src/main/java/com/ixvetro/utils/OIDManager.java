package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.util.Hashtable;

/**
 * The process-wide table of OID mappings: short attribute type names (CN, O, ...) and the classes
 * that handle an OID, by kind (for example "extension").
 */
public class OIDManager {

  private static final OIDManager manager = new OIDManager();

  // key is the upper-case name; value is ASN1ObjectID
  private final Hashtable typesByName = new Hashtable();
  // key is ASN1ObjectID; value is the name as registered
  private final Hashtable namesByType = new Hashtable();
  // key is kind + ":" + dotted OID; value is Class
  private final Hashtable mappings = new Hashtable();

  private OIDManager() { }

  /**
   * Returns the shared manager.
   */
  public static OIDManager getOIDManager() {
    return manager;
  }

  /**
   * Binds a short attribute type name to its OID, both ways.
   */
  public void setAttributeTypeName(String name, ASN1ObjectID oid) {
    typesByName.put(name.toUpperCase(), oid);
    namesByType.put(oid, name);
  }

  /**
   * Returns the OID for a short attribute type name, in any case, or null.
   */
  public ASN1ObjectID getAttributeType(String name) {
    return (ASN1ObjectID) typesByName.get(name.toUpperCase());
  }

  /**
   * Returns the short name registered for an attribute type OID, or null.
   */
  public String getAttributeName(ASN1ObjectID oid) {
    return (String) namesByType.get(oid);
  }

  /**
   * Registers the class that handles <code>oid</code> for the given kind.
   */
  public void setMapping(ASN1ObjectID oid, String kind, Class cls) {
    mappings.put(kind + ":" + oid.toStringCompact(), cls);
  }

  /**
   * Returns the class registered for <code>oid</code> and kind, or null.
   */
  public Class getMapping(ASN1ObjectID oid, String kind) {
    return (Class) mappings.get(kind + ":" + oid.toStringCompact());
  }
}
