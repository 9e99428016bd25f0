package com.ralverio.companionutil;

/** 
 *<div class="ja">
 * CompanionUtilInitialInfo に対しての処理に関する例外処理クラスです
 *</div>
 *
 *<div lang = "en">
 * A CompanionUtilInitialInfo processing exception handling class
 *</div>
 */
public class CompanionUtilInitialInfoException extends RuntimeException{
	/** エラーコード */
	private int errorCode = 0;
	private static final long serialVersionUID = 6798884844309381838L;

	/**
	 *<div class="ja">
	 * 既にInitInfoをinitializeしている時に発生します。 e.getErrorは、 CompanionUtilInitialInfoException#ERROR_ALREADY_SET をreturnします。
	 *</div>
	 *
	 *<div lang = "en">
	 * Occurs when you have already initialized the InitInfo. e.getError returns CompanionUtilInitialInfoException#ERROR_ALREADY_SET.
	 *</div>
	 */
	public static final int ERROR_ALREADY_SET = 1;

	/**
	 *<div class="ja">
	 * InitInfoを未セットの状態でInitInfoを使用を試行します。 e.getErrorは CompanionUtilInitialInfoException#ERROR_NOT_SET_INITIAL_INFO をreturnします。
	 *</div>
	 *
	 *<div lang = "en">
	 *Is attempting to use the InitInfo in unset state the InitInfo. e.getError returns CompanionUtilInitialInfoException#ERROR_NOT_SET_INITIAL_INFO.
	 *</div>
	 */
	public static final int ERROR_NOT_SET_INITIAL_INFO = 2;

	/**
	 * The code is stored as given; getError() returns whatever int was passed, even one outside
	 * the two constants.
	 */
	public CompanionUtilInitialInfoException(String msg, int error){
		super(msg);
		this.errorCode = error;
	}

	/**
	 *<div class="ja">
	 * e.getErrorは CompanionUtilInitialInfoException#ERROR_ALREADY_SET、または、 CompanionUtilInitialInfoException#ERROR_NOT_SET_INITIAL_INFO の値を返します
	 *</div>
	 *
	 *<div lang = "en">
	 * e.getError returns a value of CompanionUtilInitialInfoException#ERROR_ALREADY_SET Or CompanionUtilInitialInfoException#ERROR_NOT_SET_INITIAL_INFO.
	 *</div>
	 *
	 * @return
	 * int
	 */
	public int getError(){
		return this.errorCode;
	}
}
