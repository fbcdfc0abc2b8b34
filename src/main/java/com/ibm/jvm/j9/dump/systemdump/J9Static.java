package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

/**
 * 
 * Holds static information for a class
 * 
 */
public class J9Static
{
  /** the class this static is part of */
  private J9Class myClass;
  
  private String staticName;
  private long value;
  private String signature;
  private int modifiers;

  /**
   * Constructor
   * 
   * @param ownerClass - the class this static is part of
   * @param name - the static name
   * @param sig - the static signature
   * @param modifiersIn - the static modifiers
   * @param value - the initial value of the static
   */
  public J9Static(J9Class ownerClass, String name, String sig, String modifiersIn, String value)
  {
    myClass = ownerClass;
    this.staticName = name;
    this.signature = sig;
    String temp = DumpUtils.stripOff0x(value);
    modifiersIn = DumpUtils.stripOff0x(modifiersIn);
    // An 8-digit modifier string loses its first digit, so only 7 hex digits are parsed.
    if (modifiersIn.length() == 8) {
    	modifiersIn = modifiersIn.substring(1);
    }
    // Modifiers and value are hex text, with any 0x prefix removed first.
    this.modifiers = Integer.parseInt(modifiersIn,16);
    this.value = DumpUtils.parseLongHex(temp);

    // Registering with the owner happens inside the constructor, so every instance is added to its
    // class's statics.
    ownerClass.addStatic(this);
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    String modString = ClassField.convertModifier(modifiers);
    sb.append("\tname: " + staticName);
    sb.append("  \tmodifiers:" + modString);
    sb.append("  \tvalue: 0x" + Long.toHexString(value));
    sb.append("  \tsig: " + signature);
    return sb.toString();
  }
  
  /**
   * 
   * @return the signature
   */
  public String getSignature()
  {
    return signature;
  }
  
  /**
   * 
   * @return the value
   */
  public long getValue()
  {
    return value;
  }
}
