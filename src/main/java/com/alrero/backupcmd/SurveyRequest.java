/*
 * Carries what a survey upload needs in final fields set once by the constructor: the element and
 * action names SurveyUploader uses to shape the XML, the account id and key it writes as
 * attributes, and the report it serialises.
 */
package com.alrero.backupcmd;

/**
 * A usage survey upload: the names of the request element, of its action and of the computer
 * element, the account it is sent for, and the report.
 */
public final class SurveyRequest
{
	private final String requestName;
	private final String action;
	private final String computerName;
	private final String accountId;
	/**
	 * Written out as the account-key attribute of the request element.
	 */
	private final String accountKey;
	private final SurveyReport report;

	public SurveyRequest(String requestName, String action, String computerName, String accountId, String accountKey, SurveyReport report)
	{
		this.requestName = requestName;
		this.action = action;
		this.computerName = computerName;
		this.accountId = accountId;
		this.accountKey = accountKey;
		this.report = report;
	}

	public final String getRequestName() { return requestName; }

	public final String getAction() { return action; }

	public final String getComputerName() { return computerName; }

	public final String getAccountId() { return accountId; }

	public final String getAccountKey() { return accountKey; }

	public final SurveyReport getReport() { return report; }
}
