/*
 * Keeps one process-wide account record plus a pass code and a PIN code, created lazily by
 * getInstance; clear resets them to an empty account and empty strings.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

public class CompanionUtilStoreAccount{

	private static CompanionUtilStoreAccount instance = null;
	
	private CompanionUtilAccount account;
	private String passCode;	
	private String pinCode;
	
	private CompanionUtilStoreAccount(){
		account = new CompanionUtilAccount();
		passCode = "";
		pinCode = "";
	}

	public static CompanionUtilStoreAccount getInstance(){
		if(instance == null){
			instance = new CompanionUtilStoreAccount();
		}
		return instance;
	}

	protected void clear(){
		account = new CompanionUtilAccount();
		passCode = "";
		pinCode = "";
	}

	/**
	 * Returns a clone, so changes to the returned object do not reach the stored account; the
	 * single-field getters below read the stored one directly.
	 */
	protected CompanionUtilAccount getAccount() {
		return account.clone();
	}

	protected String getAccountId(){
		return account.accountId;
	}
	protected String getJsonString() {
		return account.jsonString;
	}
	public String getOnlineId() {
		return account.onlineId;
	}
	protected String getPassCode(){
		return passCode;
	}
	protected String getPinCode(){
		return pinCode;
	}
	
	public String getRegion() {
		return account.region;
	}
	protected String getmAccountId(){
		return account.mAccountId;
	}
	/**
	 * A null argument resets to an empty account rather than storing null, so the field getters
	 * never dereference null.
	 */
	protected void setAccount(CompanionUtilAccount account) {
		if(account == null){
			this.account = new CompanionUtilAccount();
		}
		else{
			this.account = account.clone();
		}
	}
	
	protected void setPassCode(String passCode){
		this.passCode = passCode;
	}
	protected void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
}
