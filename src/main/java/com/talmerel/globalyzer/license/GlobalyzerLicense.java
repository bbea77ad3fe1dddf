/*
 * Holds the terms of one license, a company name, an end date as text and four integer limits, as
 * a bean that XStream maps to and from XML. The root element is "globalyzer-license", each field
 * becomes a child element named by its alias, and the version becomes an attribute. LicenseUtils
 * reads signed copies of this XML back into this class.
 */
package com.talmerel.globalyzer.license;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("globalyzer-license")
public class GlobalyzerLicense {

	/**
	 * Written as an attribute on the root element, not as a child element. It defaults to
	 * LicenseUtils.LICENSE_VERSION and has no setter.
	 */
	@XStreamAlias ("version")
	@XStreamAsAttribute
	private String m_version = LicenseUtils.LICENSE_VERSION;

	@XStreamAlias ("company-name")
	private String m_companyName;

	/**
	 * Kept as text. LicenseUtils parses it with the pattern yyyy-MM-dd, for example "2030-01-31",
	 * and rejects the license once that date lies before the current time.
	 */
	@XStreamAlias ("end-date")
	private String m_endDate;

	@XStreamAlias ("num-lines")
	private int m_numLines;

	@XStreamAlias ("num-projects")
	private int m_numProjects;

	@XStreamAlias ("num-products")
	private int m_numProducts;

	@XStreamAlias ("num-repositories")
	private int m_numRepositories;

	public GlobalyzerLicense (String companyName, String endDate, int numLines, int numProjects, int numProducts, int numRepositories) {
		m_companyName = companyName;
		m_endDate = endDate;
		m_numLines = numLines;
		m_numProjects = numProjects;
		m_numProducts = numProducts;
		m_numRepositories = numRepositories;
	}

	/**
	 * Leaves the strings null and the counts zero; only the version keeps its default.
	 */
	public GlobalyzerLicense() {

	}

	public void setCompanyName(String companyName) {
		m_companyName = companyName;
	}
	public void setEndDate(String endDate) {
		m_endDate = endDate;
	}
	public void setNumLines(int numLines) {
		m_numLines = numLines;
	}
	public void setNumProjects(int numProjects) {
		m_numProjects = numProjects;
	}
	public void setNumProducts(int numProducts) {
		m_numProducts = numProducts;
	}
	public void setNumRepositories(int numRepositories) {
		m_numRepositories = numRepositories;
	}

	public String getCompanyName() {
		return m_companyName;
	}
	public String getEndDate() {
		return m_endDate;
	}
	public int getNumLines() {
		return m_numLines;
	}
	public int getNumProjects() {
		return m_numProjects;
	}
	public int getNumProducts() {
		return m_numProducts;
	}
	public int getNumRepositories() {
		return m_numRepositories;
	}
	public String getVersion() {
		return m_version;
	}
}
