/*
 * A final class whose constructor takes four arguments and keeps none of them.
 */
package com.alrero.backupcmd;

public final class RequestParams {
	public RequestParams(String clientVersion, String username, String backupSetId, boolean flag) {
	}
}
