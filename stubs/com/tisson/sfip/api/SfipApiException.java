// Stand-in for the SFIP platform's type, which no registry serves.
package com.tisson.sfip.api;

public class SfipApiException extends Exception {
	public SfipApiException(Throwable cause) {
		super(cause);
	}
}
