/*
 * Registered while retrying; it keeps nothing from the sender it receives.
 */
package com.alrero.backupcmd;

final class RetryListener extends OracleEventListener
{
	RetryListener(RetryingRequestSender retryingReqSender) {
	}
}
