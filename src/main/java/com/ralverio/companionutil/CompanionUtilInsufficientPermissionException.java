package com.ralverio.companionutil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 
 *<div class="ja">
 * 権限不足例外処理クラスです
 *</div>
 *
 *<div lang = "en">
 * Lack of privilege exception processing class.
 *</div>
 */
public class CompanionUtilInsufficientPermissionException extends Exception {

	private static final long serialVersionUID = 2599124208335828125L;

	private HashSet<String> revokedPermissions = new HashSet<String>();

	/**
	 *<div class="ja">
	 * CompanionUtilInsufficientPermissionExceptionから、Permissionを取得し、取り消された権限を調べます
	 *</div>
	 *
	 *<div lang = "en">
	 * From CompanionUtilInsufficientPermissionException, to retrieve the Permission, I examine him has been revoked.
	 *</div>
	 *
	 * @param permissions
	 * Set&lt;String&gt; 取り消された権限の配列 
	 */
	public CompanionUtilInsufficientPermissionException(Set<String> permissions) {
		if(permissions != null) {
			// The given set is copied, so later changes to the caller's set do not alter this
			// exception.
			revokedPermissions = new HashSet<String>();
			revokedPermissions.addAll(permissions);
		}
	}

	/**
	 *<div class="ja">
	 * CompanionUtilInsufficientPermissionExceptionから、Permissionを取得し、取り消された権限を調べます
	 *</div>
	 *
	 *<div lang = "en">
	 * From CompanionUtilInsufficientPermissionException, to retrieve the Permission, I examine him has been revoked.
	 *</div>
	 *
	 * @param permissions
	 * String[] 取り消された権限の配列 
	 */
	public CompanionUtilInsufficientPermissionException(String[] permissions) {
		if(permissions != null) {
			// A null array keeps the empty set from the field initialiser, so
			// getRevokedPermissions never returns null. Duplicate permissions collapse to one.
			revokedPermissions = new HashSet<String>(Arrays.asList(permissions));
		}
	}

	/**
	 *<div class="ja">
	 * 権限を取得します
	 *</div>
	 *
	 *<div lang = "en">
	 * Get the permissions.
	 *</div>
	 *
	 * @return
	 * String[] 権限の配列 
	 */
	public String[] getRevokedPermissions() {
		// Returns a new array on each call, in HashSet order, not in the order the permissions
		// were given.
		return this.revokedPermissions.toArray(new String[this.revokedPermissions.size()]);
	}

}
