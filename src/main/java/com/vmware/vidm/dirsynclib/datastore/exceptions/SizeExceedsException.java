/*
 * Query error for results larger than allowed. With sizes 1200 and 1000, the first constructor's
 * message reads "The current result size 1200 exceeds the max expected size 1000".
 */
package com.vmware.vidm.dirsynclib.datastore.exceptions;

public class SizeExceedsException extends QueryException {

	public SizeExceedsException(int currentSize, int maxSize) {
		super(String.format("The current result size %s exceeds the max expected size %s", currentSize, maxSize));
	}
	
	public SizeExceedsException(int expectedSize) {
		super("Result size exceeded max expected size " + expectedSize);
	}

  
	public SizeExceedsException(String message, Throwable cause) {
		super(message, cause);
	}

	public SizeExceedsException(Throwable cause) {
		super(cause);
	}

}
