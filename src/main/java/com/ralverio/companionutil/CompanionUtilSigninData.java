package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * This class is containing the data as a result in the mobile application (activity)
 * that is sent from CompanionUtil.
 */
public class CompanionUtilSigninData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int error = 0;
	/**
	 * This is 0 on success; on failure it holds the LOGIN or OAUTH detail value chosen by the
	 * sign-in activity's mode.
	 */
	private int detailError = 0;
	private int psnError = 0;

	/**
	 * error information get
	 * 
	 * @return error information
	 */
	public int getError() {
		return error;
	}

	/**
	 * info to distinguish between login and OAuth failure (SIGNIN_ERROR, LOGIN_ERROR) get
	 * 
	 * @return info to distinguish between login and OAuth failure
	 */
	public int getDetailError() {
		return detailError;
	}

	/**
	 * PSN error information (detail) get
	 * 
	 * @return PSN error information (detail)
	 */
	int getPsnError() {
		// Package-private, so outside callers cannot read the PSN code directly; toString() still
		// includes it.
		return psnError;
	}

	/**
	 * error information set
	 * 
	 * @param error
	 *            error information
	 */
	void setError(int error) {
		this.error = error;
	}

	/**
	 * info to distinguish between login and OAuth failure (SIGNIN_ERROR, LOGIN_ERROR) set
	 * 
	 * @param detailError
	 *            info to distinguish between login and OAuth failure
	 */
	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	/**
	 * PSN error information (detail) set
	 * 
	 * @param psnError
	 *            PSN error information (detail)
	 */
	void setPsnError(int psnError) {
		this.psnError = psnError;
	}

	/**
	 * display the contents of this object in a human readable string
	 * 
	 * @return The contents of this object in a human readable string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("error[" + getError() + "],").
			append("detailError[" + getDetailError() + "],").
			append("psnError[" + getPsnError() + "]");

		return sb.toString();
	}

}
