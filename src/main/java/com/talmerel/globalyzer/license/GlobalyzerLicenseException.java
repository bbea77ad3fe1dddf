/*
 * Checked exception, carrying only a message, that LicenseUtils throws when license reading or
 * validation fails.
 */
package com.talmerel.globalyzer.license;

public class GlobalyzerLicenseException extends Exception {

	public GlobalyzerLicenseException() {
		super();
	}

	public GlobalyzerLicenseException(String message) {
		super(message);
	}
}
