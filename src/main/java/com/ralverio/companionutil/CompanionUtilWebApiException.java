package com.ralverio.companionutil;

import java.io.IOException;

/**
 * <p> Represents the exceptions from the CompanionUtilWebApiException.
 *
 */
public class CompanionUtilWebApiException extends IOException {

	// Serial version ID.
	private static final long serialVersionUID = 6467702714038797399L;

	/**
	 * <p> Error code for this exception.</p>
	 * <p>Error code : ERROR_INVALID_HTTP_STATUS_CODE</p>
	 * <p>The function was not able to get the HTTP status code.</p>
	 * <p>Error code : Other negative value</p>
	 * <p>Refer to Server Returned Error Code.</p>
	 */
	private int errorCode = 0;

	/**
	 * Server status code.
	 */
	private int serverStatusCode = 0;


	/**
	 * Error code (optional).
	 */
	private int serverErrorCode = 0;

	/**
	 * Error description (optional).
	 */
	private String serverMessage;


	/**
	 * Error option (optional).
	 */
	private String option;

    /**
     * Error code for constructor.
     */
    private static final int ERROR_INVALID_CODE = -1;

    /**
     * <p> The function could not get the HTTP status code.</p>
     */
    public static final int ERROR_INVALID_HTTP_STATUS_CODE = -2097152001;

	/**
	 * <p> Constructor of the CompanionUtilWebApiException. </p>
	 * 
	 * @param message  -Error message (optional).
	 * @param serverStatusCode  - Error code (optional).
	 */
	public CompanionUtilWebApiException(String message, int serverStatusCode) {

		// serverErrorCode becomes ERROR_INVALID_CODE (-1) here, so callers can tell that no server
		// error code came with this exception.
		super(message);
		this.serverStatusCode = serverStatusCode;
		this.serverErrorCode = ERROR_INVALID_CODE;
		this.serverMessage = null;
		this.option = null;
		// errorCode is derived from the HTTP status code only, because this constructor has no
		// server error code.
		setError(serverStatusCode);
	}
	
	/**
	 * <p> Constructor of the CompanionUtilWebApiException. </p>
	 * 
	 * @param message  Error message (optional).
	 * @param serverStatusCode  Server status code.
	 * @param serverErrorCode  Server error code.
	 * @param serverMessage  Error description (optional).
	 * @param option  Error option (optional).
	 */
	public CompanionUtilWebApiException(
			String message, int serverStatusCode, int serverErrorCode, String serverMessage, String option) {

		// This is the only constructor that keeps a server error code, and errorCode is derived
		// from both codes rather than from the status code alone.
		super(message);
		this.serverStatusCode = serverStatusCode;
		this.serverErrorCode = serverErrorCode;
		this.serverMessage = serverMessage;
		this.option = option;
		updateErrorFromJson(serverStatusCode, serverErrorCode);
	}


	/**
	 * <p> Constructor of the CompanionUtilWebApiException. </p>
	 * 
	 * @param message  Error message (optional).
	 * @param serverStatusCode  Error code (optional).
	 * @param option  Error option (optional).
	 */
	public CompanionUtilWebApiException(String message, int serverStatusCode, String option) {

		// Same as the two-argument constructor, but keeps the option string.
		super(message);
		this.serverStatusCode = serverStatusCode;
		this.serverErrorCode = ERROR_INVALID_CODE;
		this.serverMessage = null;
		this.option = option;
		setError(serverStatusCode);
	}

	/**
	 * <p> Get the error code of this exception.</p>
	 * 
	 * @return error code.
	 */
	public int getError() {

		// Derived in the constructor from the server status code, or from the status and server
		// error codes; it never changes afterwards.
		return errorCode;
	}

	/**
	 * <p> Get the option string of this exception.</p>
	 * 
	 * @return option.
	 */
	public String getOption() {

		return option;
	}

    /**
     * <p> Get the server error code of this exception.</p>
     *  - ERROR_INVALID_CODE: this value is not set server error code.
     *
     * @return serverErrorCode.
     */
	int getServerErrorCode() {
		// Returns ERROR_INVALID_CODE (-1) when the exception was built without a server error
		// code.
		return serverErrorCode;
	}

    /**
	 * <p> Get the server message of this exception.</p>
	 *
	 * @return serverMessage.
	 */
	String getServerMessage() {
		return serverMessage;
	}


    /**
     * <p> Get the server status code of this exception.</p>
     *  - 0: this value is not set server status code.
     *
     * @return serverStatusCode.
     */
    int getServerStatusCode() {

        // Returns 0 only if 0 was passed to the constructor; no constructor leaves it unset.
        return serverStatusCode;
    }

	/**
	 * <p> Set the error code for server status code.</p>
	 * 
	 * @param serverStatusCode Server status code.
	 */
	private void setError(int serverStatusCode) {

		// Detail error code is SCE_SERVER_ERROR_HTTP_STATUS_CODE.
        errorCode = CompanionUtilSceServerError.SCE_SERVER_ERROR_HTTP_STATUS_CODE(serverStatusCode);

	}

	/**
	 * <p> Set the error code for server status code.</p>
	 *
	 * @param serverStatusCode Server status code.
	 * @param serverErrorCode Server error code.
	 */
	private void updateErrorFromJson(int serverStatusCode, int serverErrorCode) {
		// The argument order is server error code first, then status code, the reverse of this
		// method's own parameters.
		errorCode = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(serverErrorCode,serverStatusCode);
	}
	    		
}
