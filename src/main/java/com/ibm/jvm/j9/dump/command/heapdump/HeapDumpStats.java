package com.ibm.jvm.j9.dump.command.heapdump;

/** 
 * This Class holds the number of objects processed and the number of errors of a heapdump.
 * The numbers are just counters.
 */
class HeapDumpStats {

	private int _numberOfObjects = 0;
	private int _numberOfErrors  = 0; 

	public int getNumberOfObjects() {
		return _numberOfObjects;
	}
	
    /**
     * @param numberOfObjects number written to _numberOfObjects 
     */
	public void setNumberOfObjects(int numberOfObjects) {
		// The object count is set as a whole value, not incremented, so the dump code supplies the
		// final total.
		_numberOfObjects = numberOfObjects;
	}
	
	  public int getNumberOfErrors() {
		  return _numberOfErrors;
	  }
	
	  /**
	   * Increment _numberOfErrors by 1, eg: _numberOfErrors++
	   */
	  public void incrementErrors() {
		  // There is no overflow check, so past Integer.MAX_VALUE the count wraps negative and
		  // errorsOccurred() would return false.
		  _numberOfErrors++;
	  }
	
	  /**
	    * @return true if at least one error was counted
	    */
	  public boolean errorsOccurred() {
		  if (_numberOfErrors>0){
			  return true;
		  } else {
			  return false;
		  }
	  }
}
