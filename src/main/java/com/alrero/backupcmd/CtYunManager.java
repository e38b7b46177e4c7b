/*
 * Logs in to an S3-style service through jets3t with its own properties file: loginWithKeys wraps
 * the keys in CtYunCredentials and passes them to login, which replaces any earlier service,
 * records the login and asks for the account owner to build the reply text. Service errors are
 * sorted into credential, authentication and access exceptions, and a failed bucket creation is
 * checked against a root bucket quota of 10.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.BucketCreationException;
import com.ixdaria.afc.cloud.BucketLimitException;
import com.ixdaria.afc.cloud.CloudAccessException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CtyunAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialsException;
import com.ixdaria.afc.cloud.RestCloudManager;
import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;

import java.io.File;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.security.ProviderCredentials;

public final class CtYunManager extends RestCloudManager
{
	public CtYunManager(CtyunAccessInfo accessInfo, File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables)
	{
		super(accessInfo, tempDir, fileCacheFactory, settings, closeables);
	}
	
	@Override
	protected final String getPropertiesFileName() {return "jets3t.properties.ctyun";}
	
	@Override
	public final String loginWithKeys(String sUsr, String sPwd) throws AuthenticationException, InvalidCredentialsException, CloudAccessException
	{
		CtYunCredentials oCred = new CtYunCredentials(sUsr, sPwd);
		return login(oCred);
	}
	
	@Override
	public final String login(ProviderCredentials oCred) throws AuthenticationException, InvalidCredentialsException, CloudAccessException
	{
		//login to CTYun
		StorageOwner oAcc = null;
		String sFail = "[CTYunManager.login] Failed to access CTYun";
		try
		{	
			// On a repeated login the earlier service is released first, so only the newest
			// credentials stay in use.
			if (loggedIn)
			{
				if (restService != null) clearService(); //release the stale connection
				restService = null;
			}
			
			// Without loaded jets3t properties the service runs on library defaults; otherwise the
			// properties are passed in.
			if (jets3tProperties == null)
				restService = new XmlAwareRestS3Service(oCred);
			else
				restService = new XmlAwareRestS3Service(oCred, null, null, jets3tProperties);

			// The flag is set before the owner lookup, so a lookup that throws still leaves
			// loggedIn true.
			loggedIn = true;
			
			// get account
			if ((oAcc = restService.getAccountOwner()) == null)
				return "Login successfully\n";
			else
				return "Login successfully, Account ID: \n" + oAcc.getId();
		}
		catch (ServiceException oExcep)
		{
			String code = oExcep.getErrorCode();
			// Only these two error codes mean the keys were rejected; every other service error
			// becomes an AuthenticationException.
			if ("SignatureDoesNotMatch".equals(code) || "InvalidAccessKeyId".equals(code)) 
				throw new InvalidCredentialsException(accessInfo, oExcep);
			
			throw new AuthenticationException(sFail, oExcep);
		}
		catch (Exception oExcep)
		{
			throw new CloudAccessException(sFail, oExcep);
		}
	}

	@Override
	protected final boolean createBucket() throws BucketCreationException, BucketLimitException
	{
		try
		{
			return super.createBucket();
		}
		catch (BucketCreationException e)
		{
			try
			{
				// The listing only picks which error to throw: 10 or more buckets gives a
				// BucketLimitException, while fewer, a null list or a failing listing rethrows the
				// original creation error.
				StorageBucket[] listBuckets = listBuckets();
				if (listBuckets != null && listBuckets.length >= 10)
					throw new BucketLimitException(10);// CTYun's root bucket number quota is 10
			}
			catch(ServiceException e1)
			{}
			throw e;
		}
	}
}
