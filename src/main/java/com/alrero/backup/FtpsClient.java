/*
 * Opens FTPS with implicit TLS and, after a successful login, switches data connections to private
 * protection.
 */
package com.alrero.backup;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP over implicit TLS: the control connection is encrypted from the start, and so are data
 * connections (PROT P).
 */
class FtpsClient extends FTPSClient
{
	FtpsClient()
	{
		super(true);
	}

	@Override
	public boolean login(String username, String password) throws java.io.IOException
	{
		if (!super.login(username, password)) {
			return false;
		}
		// The buffer size is set before the protection level, as FTPS requires; a failed login
		// sends neither.
		execPBSZ(0);
		execPROT("P");
		return true;
	}
}
