/*
 * Wraps a name that serves as the identity of an entity: equals and hashCode both go through it.
 * Java serialization stores the name as a DER-encoded ASN.1 string inside a byte array.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Entity 
implements Externalizable
{
  
  private String name;

  public Entity() { }

  public Entity(String name) {
    this.name = name;
  }
  
  public boolean equals(Object o) 
  {
    // Requires exactly the same class, so a subclass instance never equals a plain Entity. A null
    // name makes this throw NullPointerException.
    if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      return name.equals(((Entity)o).getName());
    }
  }
  
  /**
   * Hashes the name, as equals compares it.
   */
  public int hashCode() {
    return name.hashCode();
  }

  public String getName() {
    return name;
  }

  /**
   * Expects the byte array from writeExternal; any other object type is reported as
   * InvalidInputException.
   */
  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    byte[] b = null;
    try {
      b = (byte[])in.readObject();
    }
    catch(ClassCastException e) {
      throw new InvalidInputException
        (e);
    }
    name = ASN1String.inputValue
      (new UnsyncByteArrayInputStream(b));
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    // written as DER bytes so that readExternal can read them back
    out.writeObject(Utils.toBytes(new ASN1String(name)));
  }
}
