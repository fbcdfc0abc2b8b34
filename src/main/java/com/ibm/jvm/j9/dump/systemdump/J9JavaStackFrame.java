/*
 * Holds one Java stack frame as three strings (method, pc, arguments), stored exactly as given,
 * and formats it for display, asking the console to turn the method string into richer details
 * when it can.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

public class J9JavaStackFrame {

	String method = null;
	String pc = null;
	String arguments = null;
	
	/***************************************************************************
	 * @param methodIn
	 * @param pcIn
	 * @param argumentsIn
	 **************************************************************************/
	public J9JavaStackFrame(String methodIn, String pcIn, String argumentsIn) {
		method = methodIn;
		pc = pcIn;
		arguments = argumentsIn;
	}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
      // When the console lookup returns text, that text is printed under the label "method:"; a
      // null result falls back to the raw method string labelled "methodId:", so unresolved
      // methods still print.
      String enhancedMethodDetails = J9JVMConsole.findMethod(this.method);
      if (enhancedMethodDetails != null) {
         sb.append("method: " + enhancedMethodDetails + "   pc: " +
         	pc + "   arguments: " + arguments + "   ");
      } else {
         sb.append("methodId: " + method + "   pc: " +
         	pc + "   arguments: " + arguments + "   ");
      }
		return sb.toString();
	}
	
   /*******************************************************************************************************************
    * Accessors
    ******************************************************************************************************************/
	public String getArguments() {
		return arguments;
	}

	public String getMethod() {
		return method;
	}

	public String getPc() {
		return pc;
	}
	
}
