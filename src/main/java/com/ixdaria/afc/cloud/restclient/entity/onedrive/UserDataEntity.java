/*
 * Jackson bean for the signed-in Live account: id, names and the nested e-mail object; unknown
 * keys are ignored.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The signed-in Live account (GET /me).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDataEntity
{
	private String id;
	private String name;
	/**
	 * first_name and last_name map one-to-one to the JSON keys; name is kept separately as the
	 * service sends it.
	 */
	private String first_name;
	private String last_name;
	/**
	 * Null when the answer has no "emails" object, so callers must check before reading the
	 * address.
	 */
	private EmailsEntity emails;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFirst_name() { return first_name; }
	public void setFirst_name(String first_name) { this.first_name = first_name; }
	public String getLast_name() { return last_name; }
	public void setLast_name(String last_name) { this.last_name = last_name; }
	public EmailsEntity getEmails() { return emails; }
	public void setEmails(EmailsEntity emails) { this.emails = emails; }
}
