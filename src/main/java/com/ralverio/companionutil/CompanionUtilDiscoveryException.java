package com.ralverio.companionutil;

/**
 *<div class="ja">
 * CompanionUtilDiscoveryFragment が処理している時にもう一度呼び出された場合に発生する例外処理クラスです
 *</div>
 *
 *<div lang = "en">
 * Exception processing class is occurred when CompanionUtilDiscoveryFragment is called again in processing.
 *</div>
 */
public class CompanionUtilDiscoveryException extends RuntimeException{
	/** エラーコード */
	private int errorCode = 0;
	private static final long serialVersionUID = 4222532350328211595L;
	
	/**
	*<div class="ja">
	* Discovery処理の開始を既にしている時に発生します。
	*</div>
	*
	*<div lang = "en">
	* Occurred when the discovery has already started.
	*</div>
	*/
	public static final int ERROR_ALREADY_RUNNING = 1;

	/**
	 * The code is stored as given and not checked, so any int, not only ERROR_ALREADY_RUNNING, can
	 * reach getError().
	 */
	public CompanionUtilDiscoveryException(String msg, int error){
		super(msg);
		this.errorCode = error;
	}

	/**
	*<div class="ja">
	* e.getErrorは、 CompanionUtilDiscoveryException#ERROR_ALREADY_RUNNING をreturnします。
	*</div>
	*
	*<div lang = "en">
	* The e.getError returns CompanionUtilDiscoveryException#ERROR_ALREADY_RUNNING.
	*</div>
	*
	* @return
	* int
	*/
	public int getError(){
		// Returns the value passed to the constructor, so a caller compares it with
		// ERROR_ALREADY_RUNNING rather than parsing the message.
		return this.errorCode;
	}
}
