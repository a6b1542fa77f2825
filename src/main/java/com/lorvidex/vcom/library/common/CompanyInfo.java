/*
 * Holds company and product text read by position from a six-element string array; there are no
 * setters.
 */
package com.lorvidex.vcom.library.common;

public class CompanyInfo {

	private String companyName;
	private String shortCompanyName;
	private String productName;
	private String website;
	private String email;
	private String caption;

	public String getCompanyName() {
		return this.companyName;
	}

	public String getShortCompanyName() {
		return this.shortCompanyName;
	}

	public String getProductName() {
		return this.productName;
	}

	public String getWebsite() {
		return this.website;
	}

	public String getEmail() {
		return this.email;
	}

	public String getCaption() {
		return this.caption;
	}

	/**
	 * Builds and returns a new instance from the array. The constructor already fills every field,
	 * so the assignments here store the same values again, and the instance this is called on is
	 * left unchanged.
	 */
	public CompanyInfo getInstance(String[] stringArray) {
		CompanyInfo companyInfo = new CompanyInfo(stringArray);
		companyInfo.companyName = stringArray[0];
		companyInfo.shortCompanyName = stringArray[1];
		companyInfo.productName = stringArray[2];
		companyInfo.website = stringArray[3];
		companyInfo.email = stringArray[4];
		companyInfo.caption = stringArray[5];
		return companyInfo;
	}

	/**
	 * The index order is fixed: 0 company name, 1 short name, 2 product, 3 website, 4 email, 5
	 * caption. The length check runs only with assertions enabled. A shorter array throws
	 * ArrayIndexOutOfBoundsException, and entries past index 5 are ignored.
	 */
	public CompanyInfo(String[] stringArray) {
		assert stringArray.length == 6;
		this.companyName = stringArray[0];
		this.shortCompanyName = stringArray[1];
		this.productName = stringArray[2];
		this.website = stringArray[3];
		this.email = stringArray[4];
		this.caption = stringArray[5];
	}
}
