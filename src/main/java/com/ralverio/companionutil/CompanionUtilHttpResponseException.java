package com.ralverio.companionutil;

import java.io.IOException;

/** 
 *<div class="ja">
 * 認証エラー処理クラスです
 *</div>
 *
 *<div lang = "en">
 * Authentication error processing class.
 *</div>
 */
public class CompanionUtilHttpResponseException extends IOException{
	/**
	 * Extends IOException, so callers that catch IOException for network failures also receive
	 * HTTP error responses.
	 */
	private static final long serialVersionUID = 438449713655951675L;
	/**エラーコード(不明)*/
	public static final int ERROR_INVALID_CODE 			= -1;

	/** ステータスコード */
	private int statusCode 	= ERROR_INVALID_CODE;
	/** エラーコード */
	private int errorCode 	= ERROR_INVALID_CODE;

	/**
	 *<div class="ja">
	 * HttpのStatusCodeとサーバーからのエラー文字列をもつ例外クラスです。
	 *</div>
	 *
	 *<div lang = "en">
	 * An exception class has the HTTP error string from the StatusCode and server.
	 *</div>
	 *
	 * @param statusCode
	 * int HTTPから取得したステータスコード
	 * @param errorCode
	 * int HTTPに含まれるエラーコード
	 * @param msg
	 * String サーバーから取得したエラーメッセージ
	 */
	public CompanionUtilHttpResponseException( int statusCode, int errorCode, String msg ){
		super(msg);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}

	/**
	 *<div class="ja">
	 * HttpのStatusCodeとサーバーからのエラー文字列をもつ例外クラスです。
	 *</div>
	 *
	 *<div lang = "en">
	 * An exception class has the HTTP error string from the StatusCode and server.
	 *</div>
	 *
	 * @param statusCode
	 * int HTTPから取得したステータスコード
	 * @param msg
	 * String サーバーから取得したエラーメッセージ
	 */
	public CompanionUtilHttpResponseException( int statusCode, String msg ){
		super(msg);
		// statusCode is set from the argument, while errorCode is always ERROR_INVALID_CODE for
		// this constructor.
		this.statusCode = statusCode;
		this.errorCode = ERROR_INVALID_CODE;
	}

	/**
	 *<div class="ja">
	 * HTTPに含まれるエラーコードを取得します
	 *</div>
	 *
	 *<div lang = "en">
	 * Get the error code contained in HTTP
	 *</div>
	 *
	 * @return
	 * int HTTPに含まれるエラーコード
	 */
	public int getErrorCode(){
		return this.errorCode;
	}

	/**
	 *<div class="ja">
	 * HTTPに含まれるStatusCodeを取得します
	 *</div>
	 *
	 *<div lang = "en">
	 * Get the StatusCodeincluded in the HTTP
	 *</div>
	 *
	 * @return
	 * int HTTPに含まれるステータスコード
	 */
	public int getStatusCode(){
		return statusCode;
	}

}
