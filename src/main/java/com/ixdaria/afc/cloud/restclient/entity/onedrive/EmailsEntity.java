/*
 * Jackson bean for a Live account's e-mail addresses; only the "account" property is kept, filled
 * through setAccount and read back with getAccountEmail.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The e-mail addresses of a Live account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailsEntity
{
	private String account;

	public String getAccountEmail() { return account; }
	public void setAccount(String account) { this.account = account; }
}
