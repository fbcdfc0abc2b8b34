/*
 * Represents one Java method from a dump: its owning class, name, signature, numeric id and
 * modifier bits, plus bytecode and JIT code address ranges that are added later. Construction
 * registers the method with the console by id and adds it to its owner's method list. addJitcode
 * registers it a second time, by JIT id. toString prints only the ranges that have been filled in.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

/***********************************************************************************************************************
 * Object to represent a Java method - holds name. Signature, and address
 **********************************************************************************************************************/
public class J9Method {

   private J9Class myClass = null;
   String methodName = null;
	long id = 0;
	String signature = null;
	long bcStart = 0;
	long bcEnd = 0;
	long jitStart = 0; 
	long jitEnd = 0;
	long jitId = 0;
	String idAsString = null;
	int modifiers = 0; 
	/*******************************************************************************************************************
	 * Constructor
	 * @param ownerClass
	 * @param idString
	 * @param name
	 * @param sig
	 * @param modifiersIn
	 ******************************************************************************************************************/
	public J9Method(J9Class ownerClass, String idString, String name, String sig, String modifiersIn) {
	   myClass = ownerClass; 
		methodName = name;
		signature = sig;
		idAsString = idString;
		// idString and modifiersIn go straight to parseLongHex, whereas the address strings in
		// addBytecode and addJitcode pass through stripOff0x first; the parsed modifiers are
		// narrowed to int, keeping only the low 32 bits.
		id = DumpUtils.parseLongHex(idString);
		this.modifiers =  (int)DumpUtils.parseLongHex(modifiersIn);
	   // Registration happens before the owner is touched, so ownerClass must be non-null; a null
	   // owner throws only after the console already holds this method.
	   J9JVMConsole.addCodeId(this);  
	   /* Add this method to the owner's list of methods */
	   ownerClass.addMethod(this);
	}

	static public String getMethodForAddress(long address) {
	   return null;
	}
	
	public void addBytecode(String start, String end) {
	   String temp = DumpUtils.stripOff0x(start);
	   this.bcStart = DumpUtils.parseLongHex(temp);
	   temp = DumpUtils.stripOff0x(end);
		this.bcEnd = DumpUtils.parseLongHex(temp);
	}
	
	public void addJitcode(String start, String end, String id) {
		   String temp = DumpUtils.stripOff0x(start);
		   this.jitStart = DumpUtils.parseLongHex(temp);
		   temp = DumpUtils.stripOff0x(end);
			this.jitEnd = DumpUtils.parseLongHex(temp);
		   temp = DumpUtils.stripOff0x(id);
		   this.jitId = DumpUtils.parseLongHex(temp);
		   // Runs only after jitStart, jitEnd and jitId are set, so the object passed to the
		   // console already carries its JIT range and id.
		   J9JVMConsole.addJitCodeId(this);  
		}
	
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("\tname: " + methodName );
      sb.append("  \tsig: " + signature);
      sb.append("  \tid: 0x" + Long.toHexString(id));
      sb.append("  \tmodifiers: "+ ClassField.convertModifier(modifiers));
      // Zero at either end means the range was never added; e.g. a method given bytecode
      // 0x1000-0x1040 but no JIT code prints only the bytecode line.
      if (bcStart != 0 && bcEnd != 0) {
         sb.append("\n\t\t\tBytecode start=0x" + Long.toHexString(bcStart) +
            "   end=0x" + Long.toHexString(bcEnd));
      }
      if (jitStart != 0 && jitEnd != 0) {
         sb.append("\n\t\t\tJit code start=0x" + Long.toHexString(jitStart) +
            "   end=0x" + Long.toHexString(jitEnd) +
            "    id=" + Long.toHexString(jitId));         
      }
      return sb.toString();
   }
   
   public long getId(){
      return id;   }
      
    public String getMethodName(){
        return methodName;   }

    public String getIdAsString(){
        return idAsString;   }

    public String getSignature() {
		return signature;
	}

   public long getBcEnd() {
		return bcEnd;
	}

   public long getBcStart() {
		return bcStart;
	}

   public long getJitEnd() {
		return jitEnd;
	}
   public long getJitStart() {
		return jitStart;
	}
   public long getJitId() {
      return jitId;
   }


   public J9Class getMyClass() {
      return myClass;
   }

   public int getModifiers() {
      return this.modifiers;
   }
}
