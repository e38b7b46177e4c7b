package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.BucketException;
import com.ixdaria.afc.cloud.BucketLimitException;
import com.ixdaria.afc.cloud.CloudAccessException;
import com.ixdaria.afc.cloud.EventLogger;
import com.ixdaria.afc.cloud.InvalidCredentialsException;
import com.ixdaria.afc.cloud.ObjectStorageManager;
import com.ixdaria.afc.cloud.ServiceAccessException;
import com.ixdaria.afc.cloud.WebDavConfig;
import com.ixdaria.afc.util.StorageLock;

import java.io.File;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.security.ProviderCredentials;

/**
 * Object storage manager for CTYun. It uses the jets3t S3 service with its own properties file.
 */
public final class CtYunManager extends ObjectStorageManager
{
	public CtYunManager(WebDavConfig webDavConfig, File serverCerts, StorageLock stLock, EventLogger eventLogger, BandwidthConfig bwConfig)
	{
		super(webDavConfig, serverCerts, stLock, eventLogger, bwConfig);
	}
	
	@Override
	protected final String getPropertiesFileName() {return "jets3t.properties.ctyun";}
	
	@Override
	public final String login(String sUsr, String sPwd) throws ServiceAccessException, InvalidCredentialsException, CloudAccessException
	{
		CtYunCredentials oCred = new CtYunCredentials(sUsr, sPwd);
		return login(oCred);
	}
	
	@Override
	public final String login(ProviderCredentials oCred) throws ServiceAccessException, InvalidCredentialsException, CloudAccessException
	{
		//login to CTYun
		StorageOwner oAcc = null;
		String sFail = "[CTYunManager.login] Failed to access CTYun";
		try
		{	
			// A repeated login drops the earlier service first, so the new credentials are the
			// ones used.
			if (loggedIn)
			{
				if (service != null) disconnect(); //release the stale connection
				service = null;
			}
			
			if (jets3tProperties == null)
				service = new XmlAwareRestS3Service(oCred);
			else
				service = new XmlAwareRestS3Service(oCred, null, null, jets3tProperties);

			// loggedIn is set before the owner lookup, so a failure there still leaves loggedIn
			// true with the new service.
			loggedIn = true;
			
			// get account
			if ((oAcc = service.getAccountOwner()) == null)
				return "Login successfully\n";
			else
				return "Login successfully, Account ID: \n" + oAcc.getId();
		}
		catch (ServiceException oExcep)
		{
			String code = oExcep.getErrorCode();
			// These two S3 error codes mean the key pair was rejected. Any other service error is
			// reported as an access failure.
			if ("SignatureDoesNotMatch".equals(code) || "InvalidAccessKeyId".equals(code)) 
				throw new InvalidCredentialsException(cloudType, oExcep);
			
			throw new ServiceAccessException(sFail, oExcep);
		}
		catch (Exception oExcep)
		{
			throw new CloudAccessException(sFail, oExcep);
		}
	}

	@Override
	protected final boolean createBucket() throws BucketException, BucketLimitException
	{
		try
		{
			return super.createBucket();
		}
		catch (BucketException e)
		{
			// If creation fails and 10 or more buckets already exist, a BucketLimitException is
			// thrown. If the listing itself fails, the original BucketException is rethrown.
			try
			{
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
