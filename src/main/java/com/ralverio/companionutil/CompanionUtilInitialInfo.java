package com.ralverio.companionutil;

import java.util.LinkedHashMap;

/**
 * <div class="ja">
 * 初期化時のパラメタ
 * </div>
 *
 * <div lang = "en">
 * Parameters at initialization
 * </div>
 */
public class CompanionUtilInitialInfo implements Cloneable {
	/**
	 * Upper limit on the length of one addScope argument, measured in String characters rather
	 * than encoded bytes.
	 */
	static final int MAX_SCOPE_LEN=256;

	private static final String REDIRECT_URI_SCHEME = "scecompcall://redirect";

	/**
	 * <div class="ja">
	 * PSNのprofile取得のためのscope化するsctring
	 * </div>
	 *
	 * <div lang = "en">
	 * String to be scope for PSN profile acquisition
	 * </div>
	 */
	private static final String PSN_SCOPES =
		"psn:sceapp"
		+ ",user:account.get"
		+ ",user:account.settings.privacy.get"
		+ ",user:account.settings.privacy.update"
		+ ",user:account.realName.get"
		+ ",user:account.realName.update"
		+ ",kamaji:get_account_hash"
		+ ",kamaji:ugc:distributor"
		+ ",oauth:manage_device_usercodes"
		+ ",kamaji:game_list"
		+ ",capone:report_submission";

	private static final String CLIENT_APP_SCOPE =
		"psn:clientapp";
	
	/**
	 * <div class="ja">
	 * 本番環境
	 * </div>
	 *
	 * <div lang = "en">
	 * Product environment
	 * </div>
	 */
	public static final int SERVER_ENVIRONMENT_PRODUCTION = 0;
	
	/**
	 * <div class="ja">
	 * 開発環境
	 * </div>
	 *
	 * <div lang = "en">
	 * Development environment
	 * </div>
	 */
	public static final int SERVER_ENVIRONMENT_DEVELOPMENT = 1;

	/**
	 * <div class="ja">
	 * (内部用)内部開発インスタンス
	 * </div>
	 *
	 * <div lang = "en">
	 * (For Internal Development)　Development environment for internal engineers
	 * </div>
	 */
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT = 2;
	
	/**
	 * <div class="ja">
	 * (内部用)内部開発インスタンス
	 * </div>
	 *
	 * <div lang = "en">
	 * (For Internal Development)　Development environment for internal engineers
	 * </div>
	 */
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT2 = 3;
	
	/**
	 * The only entry is "psn", so getServiceEntity always returns "urn:service-entity:psn".
	 */
	private static final LinkedHashMap<String, String> serviceEntities = new LinkedHashMap<String, String>();
	static {
		serviceEntities.put("psn", "urn:service-entity:psn");
	}

	/**
	 * <div class="ja">
	 * OAuthで共有したセキュリティ - ID、転送取り扱いを暗号化
	 * </div>
	 *
	 * <div lang = "en">
	 * Security as shared by the OAuth - ID, it encrypts the handling transfer
	 * </div>
	 */
	private String clientId = "";

	/**
	 * <div class="ja">
	 * OAuthとの秘密の共有鍵 、転送取り扱いを暗号化する
	 * </div>
	 *
	 * <div lang = "en">
	 * OAuth and the secret shared key, to encrypt the handling transfer
	 * </div>
	 */
	private String clientSecret = "";

	/**
	 * <div class="ja">
	 * 開発／本番のサーバー環境選択
	 * </div>
	 *
	 * <div lang = "en">
	 * Development / Product server environment selection
	 * </div>
	 */
	private int server = SERVER_ENVIRONMENT_PRODUCTION;

	/**
	 * <div class="ja">
	 * 初回サインインフラグ(初回時true else false)
	 * </div>
	 *
	 * <div lang = "en">
	 * Initial  sign-in flag (TRUE for the first time else FALSE)
	 * </div>
	 */
	private boolean signinType = false;

	/**
	 * <div class="ja">
	 * サインインターゲット
	 * </div>
	 *
	 * <div lang = "en">
	 * Sign-in target
	 * </div>
	 */
	private boolean signinBackground = false;

	/**
	 * <div class="ja">
	 * 追加scope文字列
	 * </div>
	 *
	 * <div lang = "en">
	 * Added scope string
	 * </div>
	 */
	private String scope = null;

	/**
	 * <div class="ja">
	 * スクォープ
	 * </div>
	 *
	 * <div lang = "en">
	 * Scope info
	 * </div>
	 */
	private ServerTokenParams appServerInfo = new ServerTokenParams();

	/**
	 * baseの後ろに、カンマ区切りのscopeをdelimiter区切りで連結する
	 */
	private static String appendScopes(String base, String scope, String delimiter) {
		// A null or empty scope leaves base unchanged. For example, base "a" with scope "b,c" and
		// delimiter " " gives "a b c".
		if (scope != null && !scope.isEmpty()) {
			base = base.concat( delimiter.concat(scope.replaceAll(",", delimiter)) );
		}
		return base;
	}

	protected void addAuthorizationScope(String scope){
		appServerInfo.addScope(scope);
	}

	/**
	 * <div class="ja">
	 * スコープを追加設定する
	 * </div>
	 *
	 * <div lang = "en">
	 * Add scope to initial information
	 * </div>
	 *
	 * @param scope
	 * スコープ文字列。カンマ区切りで複数設定可能。
	 * スコープ文字列は256byte以下で指定。
	 */
	public void addScope(String scope){
		// Null or empty input is ignored and the earlier scope is kept. A later valid call
		// replaces the stored scope rather than adding to it.
		if(scope != null && !scope.isEmpty()){
			// The length check runs only on non-empty input; for example, 257 characters throws
			// IllegalArgumentException and nothing is stored.
			if ( scope.length() > MAX_SCOPE_LEN ) {
				throw new IllegalArgumentException( "scope is too long.");
			}
			this.scope = scope;
		}
	}

	/**
	 * The clone has its own appServerInfo, so a scope or client id set on one is not seen by the
	 * other. If cloning fails, null is returned.
	 */
	@Override
	public CompanionUtilInitialInfo clone(){
		CompanionUtilInitialInfo copy = null;
		try {
			copy = (CompanionUtilInitialInfo)super.clone();
			copy.appServerInfo = appServerInfo.clone();
		} catch (CloneNotSupportedException e) {
			CompanionLog.logError("CompanionUtilInitialInfo.clone() " + e.getClass());
		}
		return copy;
	}

	/**
	 * <div class="ja">
	 * scopeの取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get the scope
	 * </div>
	 *
	 * @return
	 * String scope文字列。NULLの場合は無し。
	 */
	protected String getAddScope(){
		return scope;
	}

	String getAppServerClientId(){
		return appServerInfo.getClientId();
	}
	protected String getAuthorizationScope(){
		return appServerInfo.getScopeString();
	}

	/**
	 * <div class="ja">
	 * ClientIdの取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get ClientId
	 * </div>
	 *
	 * @return
	 * String ClientId
	 */
	protected String getClientId(){
		return clientId;
	}

	/**
	 * <div class="ja">
	 * ClientSecretの取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get ClientSecret
	 * </div>
	 *
	 * @return
	 * String ClientSecret
	 */
	protected String getClientSecret(){
		return clientSecret;
	}

	/**
	 * <div class="ja">
	 * リダイレクトURIの取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get redirect URI
	 * </div>
	 *
	 * @return
	 * String リダイレクトURI
	 */
	protected String getRedirectUri(String npCommunicationId){
		return npCommunicationId + "." + REDIRECT_URI_SCHEME;
	}

	/**
	 * scope文字列の取得
	 * @param isPsn
	 * @param addScope
	 * @return
	 */
	protected String getScope(boolean isPsn, String addScope){
		if(isPsn){
			// With delimiter ",", the added scope is attached unchanged after a comma, for example
			// PSN_SCOPES + ",extra".
			return appendScopes(PSN_SCOPES, addScope, ",");
		} else {
			return appendScopes(CLIENT_APP_SCOPE, addScope, ",");
		}
	}

	/**
	 * <div class="ja">
	 * 開発／本番のサーバー環境選択状態を取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get status of development / Product server environment selection
	 * </div>
	 *
	 * @return
	 * int 選択状態
	 */
	protected int getServer(){
		return server;
	}

	/**
	 * <div class="ja">
	 * サーバ名を取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get the server name
	 * </div>
	 *
	 * @param index
	 * int インデックス
	 * @return
	 * String サーバー名
	 */
	protected String getServerName(int index){
		String servers = "OiI=" ;
		// Values other than production and development fall through and return the production
		// string. The index argument is not used.
		switch(server){
			case SERVER_ENVIRONMENT_PRODUCTION:
				break;
			case SERVER_ENVIRONMENT_DEVELOPMENT:
				servers = "JyJ8XC0t";
				break;
		}
		return servers;
	}

	/**
	 * <div class="ja">
	 * サーバ環境の文字列を取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get the PSN service entity
	 * </div>
	 *
	 * @return
	 * String PSNのサービスエンティティ
	 */
	protected String getServiceEntity(){
		return serviceEntities.get("psn");
	}

	/**
	 * <div class="ja">
	 * サインインターゲットを取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get the sign-in target
	 * </div>
	 *
	 * @return
	 * boolean サインインターゲット
	 */
	protected boolean getSigninBackground(){
		return signinBackground;
	}

	/**
	 * <div class="ja">
	 * 初回確認状態を取得
	 * </div>
	 *
	 * <div lang = "en">
	 * Get the initial confirmation status
	 * </div>
	 *
	 * @return
	 * boolean 初回（false：サインイン済あり／true：サインイン済なし）
	 */
	protected boolean getSigninType(){
		return signinType;
	}

	void setAppServerClientId(String id){
		appServerInfo.setClientId(id);
	}

	/**
	 * <div class="ja">
	 * ClientIdのセット
	 * </div>
	 *
	 * <div lang = "en">
	 * Set the ClientId
	 * </div>
	 *
	 * @param clientId
	 * String ClientId
	 */
	public void setClientId(String clientId){
		this.clientId = clientId;
	}

	/**
	 * <div class="ja">
	 * ClientSecretのセット
	 * </div>
	 *
	 * <div lang = "en">
	 * Set the ClientSecret
	 * </div>
	 *
	 * @param clientSecret
	 * String ClientSecret
	 */
	public void setClientSecret(String clientSecret){
		this.clientSecret = clientSecret;
	}

	/**
	 * <div class="ja">
	 * 開発／本番のサーバー環境を選択してセット
	 * </div>
	 *
	 * <div lang = "en">
	 * Development / Set the product server environment selection
	 * </div>
	 *
	 * @param server
	 * int 開発／本番サーバー
	 */
	public void setServer(int server){
		this.server = server;
	}

	/**
	 * <div class="ja">
	 * サインインターゲットをセット
	 * </div>
	 *
	 * <div lang = "en">
	 * Set the sign-in target
	 * </div>
	 *
	 * @param signinBackground
	 * boolean サインインターゲット
	 */
	protected void setSigninBackground(boolean signinBackground){
		this.signinBackground = signinBackground;
	}

	/**
	 * <div class="ja">
	 * サインインタイプセット
	 * </div>
	 *
	 * <div lang = "en">
	 * Set the sign-in type
	 * </div>
	 *
	 * @param signinType
	 * boolean true：初回インタラクティブ／false：インタラクティブ
	 */
	protected void setSigninType(boolean signinType){
		this.signinType = signinType;
	}

}
