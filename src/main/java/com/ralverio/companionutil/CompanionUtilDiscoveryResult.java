package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 *<div class="ja">
 * robust_discovery_fragment のresultにつけるデータクラスです。
 *</div>
 *
 *<div lang = "en">
 * The discovery_fragment is data class attached to the result.
 *</div>
 */
public class CompanionUtilDiscoveryResult implements Serializable {

	/**
	 * Values for getReason(); a result that never had setReason called reports REASON_NONE.
	 */
	public static final int REASON_NONE = 0;
	public static final int REASON_NO_WIFI = 1;

	/** error */
	private int error = 0;
	/** errorDetail */
	private int detailError = 0;
	private int reason  = REASON_NONE;
	/**
	 * Servers are keyed by GUID, so adding a server whose GUID is already present replaces the
	 * earlier entry instead of making a duplicate.
	 */
	private ConcurrentHashMap<String,CompanionUtilServerData> servers = new ConcurrentHashMap<String,CompanionUtilServerData>();
	private static final long serialVersionUID = -6873800447041876345L;

	/**
	 *<div class="ja">
	 * CompanionUtilServerData Listへのput
	 *</div>
	 *
	 *<div lang = "en">
	 * Putting to CompanionUtilServerData Listh.
	 *</div>
	 *
	 * @param data
	 * CompanionUtilServerData CompanionUtilServerData
	 */
	void addServer(CompanionUtilServerData data){
		// Same effect as changeServer: an existing entry with this GUID is overwritten. A null
		// GUID makes ConcurrentHashMap throw a NullPointerException.
		this.servers.put(data.getGuid(),data);
	}

	/**
	 *<div class="ja">
	 * CompanionUtilServerData Listへのputと同じです。
	 *</div>
	 *
	 *<div lang = "en">
	 * The same its the putting to CompanionUtilServerData Listh.
	 *</div>
	 *
	 * @param data
	 * CompanionUtilServerData CompanionUtilServerData
	 */
	void changeServer(CompanionUtilServerData data){
		this.servers.put(data.getGuid(),data);
	}

	/**
	 *<div class="ja">
	 * CompanionUtilServerData Listから削除
	 *</div>
	 *
	 *<div lang = "en">
	 * Deleting from CompanionUtilServerData Listh.
	 *</div>
	 *
	 * @param data
	 * CompanionUtilServerData CompanionUtilServerData
	 */
	void deleteServer(CompanionUtilServerData data){
		// Removal goes by GUID alone; a server that is not present is ignored without error.
		this.servers.remove(data.getGuid());
	}

	/**
	 *<div class="ja">
	 * detailErrorを返します
	 *</div>
	 *
	 *<div lang = "en">
	 * Return detailError.
	 *</div>
	 *
	 * @return
	 * int 状況を示すエラー値
	 */
	public int getDetailError(){
		return this.detailError;
	}

	/**
	 *<div class="ja">
	 * errorを返します
	 *</div>
	 *
	 *<div lang = "en">
	 * Return error.
	 *</div>
	 *
	 * @return
	 * int 状況を示すエラー値
	 */
	public int getError(){
		return this.error;
	}

	/**
	 *<div class="ja">
	 * Discoveryに失敗した場合の原因を表します。
	 *</div>
	 *
	 *<div lang = "en">
	 * It indicates the cause of the failure Discovery.
	 *</div>
	 *
	 * @return
	 * int Failed reason
	 */
	public int getReason(){
		return this.reason;
	}

	/**
	 *<div class="ja">
	 * CompanionUtilServerData Listの取得
	 *</div>
	 *
	 *<div lang = "en">
	 * Getting CompanionUtilServerData Listh.
	 *</div>
	 *
	 * @return ArrayList<CompanionUtilServerData>
	 */
	public List<CompanionUtilServerData> getServerDataList(){

		// Returns a new list on each call, so callers may change it without touching the map. The
		// order follows the hash map and is not the order servers were added.
		return new ArrayList<CompanionUtilServerData>(this.servers.values());
	}

	/**
	 * detailErrorをセット
	 *
	 * @param detailError
	 * int セットしたい状況を示すエラー値
	 */
	void setDetailError(int detailError){
		this.detailError = detailError;
	}

	/**
	 * errorをセット
	 *
	 * @param error
	 * int セットしたい状況を示すエラー値
	 */
	void setError(int error){
		this.error = error;
	}

	/**
	 * @param reason セットする reason
	 */
	void setReason(int reason) {
		this.reason = reason;
	}

	/**
	 *<div class="ja">
	 * CompanionUtilDiscoveryFragment.getDiscoveryResult()にてgetしたCompanionUtilDiscoveryResultから現在のerrorと、 detailErrorを取得できます。
	 *</div>
	 *
	 *<div lang = "en">
	 * The current detailError and error can be obtained from getDiscoveryResult () of the CompanionUtilDiscoveryFragment.
	 *</div>
	 *
	 */
	@Override
    public String toString(){
		// Only error and detailError are printed; reason and the server list are not part of this
		// text.
		StringBuffer strBuf =  new StringBuffer();
		strBuf.append("error[" + getError() + "]," );
		strBuf.append("detailError[" + getDetailError() + "]");
		return strBuf.toString();
	}
}
