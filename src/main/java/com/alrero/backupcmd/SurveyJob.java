/*
 * Schedules and sends a usage statistics upload about once a month. The due time is kept in
 * nextStartTime and persisted as one long in StatisticsUpdate.log. getNextStart rereads that file
 * when its timestamp changes, and picks a random time in the month when no time is stored.
 * doUpload proceeds only when getNextStart reports 0. It then counts recently backed-up sets and
 * destinations by type, posts the report with retries, and stores the next due time.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.alrero.HttpUtil;
import com.ixdaria.obcs.StackTraceFormatter;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public final class SurveyJob
{
	/**
	 * The next due upload time in ms; -1 means none is known yet.
	 */
	private long nextStartTime = -1;

	private LogManager manager;

	private JobManager session = null;

	/**
	 * Passed to ServiceHosts.getHost to choose the upload host.
	 */
	private boolean secure = false;

	private File logFile = null;

	/**
	 * The logFile timestamp seen at this instance's last read or write. readLogFile rereads the
	 * file only when its timestamp differs, and the initial -1 forces the first read.
	 */
	private long logModified = -1;

	/**
	 * Directory or file creation failures are logged only in debug mode and otherwise ignored. For
	 * a newly created empty file, logModified takes its timestamp, so the first readLogFile skips
	 * it and nextStartTime stays -1.
	 */
	public SurveyJob(LogManager manager, File home, JobManager session, boolean secure)
	{
		this.manager = manager;
		this.session = session;
		this.secure = secure;
		File systemDir = BackupUtil.newChildFile(home, "system");
		File jobDir    = new File(systemDir, "RoutineJob");
		this.logFile = new File(jobDir, "StatisticsUpdate.log");

		try
		{
			if(!NameDecoder.isDirectory(jobDir))
			{
				NameDecoder.mkdirs(jobDir);
			}

			if(!this.logFile.exists())
			{
				this.logFile.createNewFile();
				this.logModified = this.logFile.lastModified();
			}
		}
		catch(Throwable t)
		{
			if (DebugMode.enabled)
			{
				manager.logInfo("SurveyJob", "Survey", new StringBuffer("Failed to initialize the logFile \"").append(this.logFile.getPath()).append("\", error = ").append(StackTraceFormatter.format(t)).toString());
			}
		}

        // Remove obsolete cinfo.bdb file.
        File obsoleteLogFile = new File(jobDir, "cinfo.bdb");
        try
        {
            if (obsoleteLogFile.exists())
            {
                obsoleteLogFile.delete();
            }
        }
        catch(Throwable t)
        {
        	if (DebugMode.enabled)
			{
				manager.logInfo("SurveyJob", "Survey", new StringBuffer("Failed to delete the obsoleteLogFile \"").append(obsoleteLogFile.getPath()).append("\", error = ").append(StackTraceFormatter.format(t)).toString());
			}
        }
	}

	/**
	 * Returns the wait in ms until the next upload, or 0 when one is due.
	 */
	public final long getNextStart()
	{
		if (DebugMode.enabled)
		{
			this.manager.logInfo("SurveyJob.getNextStart", "Survey", "Start to get next start time.");
		}

		try
		{
			this.readLogFile();

			Calendar currentCalendar = LogHelper.getCalendar();
			long currentTime = currentCalendar.getTimeInMillis();

			// the next start time is not yet set
			if (this.nextStartTime == -1)
			{
				// No time is stored, so a random moment in this month is picked: day 1 to 28 so it
				// exists in every month, hour 0 to 23, minute and second 0 to 59. Example: at the
				// 20th 10:00, drawing day 5 gives the 5th of this month, which has passed, so it
				// moves to the 5th of next month.
				Calendar nextStartMonth = LogHelper.getCalendar();
				long now = nextStartMonth.getTimeInMillis();

				Random random = new Random();
				int day = random.nextInt(28) + 1;
				int hr = random.nextInt(24);
				int min = random.nextInt(60);
				int sec = random.nextInt(60);

				nextStartMonth.set(nextStartMonth.get(Calendar.YEAR), nextStartMonth.get(Calendar.MONTH), day, hr, min, sec);
				if (now > nextStartMonth.getTimeInMillis())
				{
					// the desired time has already passed, set it to next month
					nextStartMonth.add(Calendar.MONTH, 1);
				}

				this.saveNextStart(nextStartMonth.getTimeInMillis());
				// The wait is measured from currentTime, which was read just before, so it is the
				// full delay in ms.
				return nextStartMonth.getTimeInMillis() - currentTime;
			}
			else
			{
				// next start time is set
				currentCalendar.add(Calendar.MONTH, 1);
				// A stored time strictly between now and one month ahead gives the remaining wait.
				// A time already reached, or more than a month away, gives 0, which doUpload
				// treats as due. Example: a time 3 days ahead gives 259,200,000.
				long nextMonthTime = currentCalendar.getTimeInMillis();
				return (this.nextStartTime > currentTime && this.nextStartTime < nextMonthTime) ? (this.nextStartTime - currentTime) : 0;
			}
		}
		finally
		{
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.getNextStart", "Survey", "Finished to get next start time.");
			}
		}
	}

	public final void doUpload(String accountId, String accountKey, ProxySettings proxySettings, ArrayList backupSets)
	{
		if (this.getNextStart() != 0)
		{
			// not yet due, skip this job for now
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.doUpload", "Survey", "Status changed. Skip to do statistics update.");
			}
			return;
		}

		if (DebugMode.enabled)
		{
			this.manager.logInfo("SurveyJob.doUpload", "Survey", "Start to do statistics update.");
		}

		Calendar currentCalendar = LogHelper.getCalendar();
		String currTime = TimeUtil.formatTime(currentCalendar.getTimeInMillis());

		boolean success = false;
		try
		{
			SurveyReport report = new SurveyReport(ComputerInfo.getInstance(), this.buildStatistics(backupSets, this.session), currTime);

			SurveyRequest request = new SurveyRequest("request", "report", "compInfo", accountId, accountKey, report);

			SurveyUploader uploader = new SurveyUploader(request);

            int index = 0;

			// Makes up to 11 attempts (index 0 to 10) with a Sleeper pause after each failure;
			// uploadStatistics fails only on an IOException.
			while(!success && (index <= 10))
			{
				if (DebugMode.enabled && (index > 0))
				{
					this.manager.logInfo("SurveyJob.retryUpload", "Survey", new StringBuffer("Retry ").append(index).append(" / ").append(10).append(" times to upload system survey ").toString());
				}

				success = this.uploadStatistics(uploader, proxySettings);
				if (!success)
				{
					new Sleeper().sleep(5L);
					index++;
				}
			}

			// Both offsets count from the time read before the upload began.
			if (success)
			{
				// succeeded, schedule the next update one month later
				currentCalendar.add(Calendar.MONTH, 1);
			}
			else
			{
				// failed, retry one day later
				currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}

			this.saveNextStart(currentCalendar.getTimeInMillis());
		}
		catch(Exception t)
		{
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.doUpload", "Survey", new StringBuffer("Failed to do statistics update, error = ").append(StackTraceFormatter.format(t)).toString());
			}
		}
		finally
		{
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.doUpload", "Survey", "Finished to do statistics update.");
			}
		}
	}


	/**
	 * Adds one per destination type. With checkBackupFreq, destinations without a recent backup
	 * for this set are skipped. A pooled destination counts under its own type, and its members
	 * are counted recursively without the recency check. Example: a pool of types A and B adds one
	 * each to the pool's type, A and B.
	 */
	private void countDestinations(HashMap counts, BackupSet bset, ArrayList destinations, boolean checkBackupFreq)
	{
		// Null or empty input leaves counts untouched.
		if ((counts == null) || (destinations == null) || (destinations.isEmpty()))
		{
			return;
		}

		Iterator itr = destinations.iterator();
		while(itr.hasNext())
		{
			AbstractDestination dest = (AbstractDestination) itr.next();

			if (checkBackupFreq && this.isInvalidDestination(bset, dest, this.session))
			{
				continue;
			}

			if (dest instanceof PooledDestination)
			{
				this.countDestinations(counts, bset, ((PooledDestination) dest).getDestinations(), false);
			}

			String destType = dest.getTypeName();
			Integer curr = (Integer)(counts.get(destType));
			counts.put(destType, new Integer(curr == null ? 1 : (curr.intValue() + 1)));
		}
	}

	/**
	 * Counts backup sets per type, skipping sets without a backup job in the last 30 days. Their
	 * destinations are tallied into a separate map. Example: two recent sets of one type and one
	 * stale set give that type a count of 2.
	 */
	private StatisticsCounts buildStatistics(ArrayList backupSets, JobManager session)
	{
		HashMap bsetCounts = new HashMap();
		HashMap destCounts = new HashMap();
		Iterator bsetIter = backupSets.iterator();
		while(bsetIter.hasNext())
		{
			BackupSet bset = (BackupSet) bsetIter.next();
			if (this.isInvalidBSet(bset, session))
			{
				continue;
			}

			String bsetType = bset.getType();
			Integer curr = (Integer)(bsetCounts.get(bsetType));
			if(curr == null)
			{
				bsetCounts.put(bsetType, new Integer(1));
			}
			else
			{
				bsetCounts.put(bsetType, new Integer(curr.intValue() + 1));
			}

			this.countDestinations(destCounts, bset, bset.getDestinationSettings().getDestinations(), true);
		}

		return new StatisticsCounts(bsetCounts, destCounts);
	}

	/**
	 * A set is skipped when its last BACKUP_STATISTICS job id cannot be read or is not recent.
	 */
	private boolean isInvalidBSet(BackupSet bset, JobManager session)
	{
		String lastJobID = null;
		try
		{
			lastJobID = session.getLastBackupJobId("BACKUP_STATISTICS", bset.getId());
		}
		catch(IOException e)
		{
			if (DebugMode.enabled)
			{
				this.manager.logError("SurveyJob.isInvalidBSet", "Survey",
								 new StringBuffer("Failed to retrieve the last backup job ID of backup set ")
										 .append(bset.getName()).append(" (").append(bset.getId())
										 .append("), error = ").append(StackTraceFormatter.format(e)).toString());
			}
			return true;
		}

		if(!this.isRecent(lastJobID))
		{
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.isInvalidBSet", "Survey", new StringBuffer("Skip backup set ").append(bset.getName()).append(" (").append(bset.getId()).append(")").toString());
			}
			return true;
		}

		return false;
	}

	/**
	 * Same test as isInvalidBSet, but for the last job on one destination of the set.
	 */
	private boolean isInvalidDestination(BackupSet bset, AbstractDestination dest, JobManager session)
	{
		String lastJobID = null;
		try
		{
			lastJobID = session.getLastDestinationBackupJobId("BACKUP_STATISTICS", bset.getId(), dest.getId());
		}
		catch(IOException e)
		{
			if (DebugMode.enabled)
			{
				this.manager.logError("SurveyJob.isInvalidDestination", "Survey",
								 new StringBuffer("Failed to retrieve the last backup job ID of backup set ")
										 .append(bset.getName()).append(" (").append(bset.getId())
										 .append("), destination ").append(dest.getName()).append(" (").append(dest.getId())
										 .append("), error = ").append(StackTraceFormatter.format(e)).toString());
			}
			return true;
		}

		if(!this.isRecent(lastJobID))
		{
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.isInvalidDestination", "Survey", new StringBuffer("Skip backup set ").append(bset.getName()).append(" (").append(bset.getId()).append("), destination ").append(dest.getName()).append(" (").append(dest.getId()).append(")").toString());
			}
			return true;
		}

		return false;
	}

	/**
	 * An empty id means no backup. Otherwise the id is parsed as a time and counts as recent when
	 * less than 2,592,000,000 ms old; a future time gives a negative difference and also counts.
	 */
	private static boolean isRecent(String backupJobID)
	{
        if("".equals(backupJobID))
		{
			return false;
		}
	    long backupJobTime = TimeUtil.parseTime(backupJobID).getTime();
	    long now = System.currentTimeMillis();
		long diff = now - backupJobTime;
	    return (diff < 1000L * 60 * 60 * 24 * 30); // 30 days
	}

	/**
	 * Serialises the request as UTF-8 XML and posts it as the content field over HTTPS on port
	 * 443, then reads one byte to wait for the reply. Only an IOException makes it return false,
	 * and the reply itself is not examined.
	 */
	private boolean uploadStatistics(SurveyUploader uploader, ProxySettings proxySettings)
	{
		boolean success = true;
		InputStream in = null;
		byte[] buf = new byte[1];
		try
		{
			ByteArrayOutputStream xmlStream = new ByteArrayOutputStream();
			Writer writer = new BufferedWriter(new OutputStreamWriter(xmlStream, "UTF-8"));
			try
			{
				uploader.write(writer);
			}
			finally
			{
				// Closing the writer flushes its buffered text into xmlStream before the stream is
				// converted to a string.
				writer.close();
			}
			String xml = xmlStream.toString("UTF-8");

			HashMap fields = new HashMap();
			fields.put("content", xml);

			in = HttpUtil.sendRequest(proxySettings, ServiceHosts.getHost(this.secure), "443", "/cls/api/ConfigCheck.do", fields, null, "https", true);
			in.read(buf);
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.isUploadSuccess", "Survey", "Updated statistics successfully");
			}
		}
		catch(IOException e)
		{
			success = false;
			if (DebugMode.enabled)
			{
				this.manager.logInfo("SurveyJob.isUploadSuccess", "Survey", new StringBuffer("Failed to do statistics update, error = ").append(StackTraceFormatter.format(e)).toString());
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					if (DebugMode.enabled)
					{
						this.manager.logError("SurveyJob.isUploadSuccess", "Survey", "Failed to close input stream");
					}
				}
			}
		}
		return success;
	}

    /**
     * <p>saves next start time to local disk</p>
     * @param nextTime time stamp
     */
	private void saveNextStart(long nextTime)
	{
		this.nextStartTime = nextTime;
		this.writeLogFile();
	}

	/**
	 * <p>reads next start time from local disk. This also ensures the next start time is read from the local hard drive
	 * instead of reading from the memory.</p>
	 */
	private synchronized void readLogFile()
	{
		// Both file methods synchronize on this instance, and LockedRandomAccessFile takes an
		// exclusive channel lock when opened; retries stop 60 s after entry.
		long timeout = System.currentTimeMillis() + (60 * 1000);
		do
		{
			try
			{
				// An unchanged timestamp keeps the in-memory nextStartTime and skips the disk
				// read.
				if (this.logFile.lastModified() == this.logModified)
				{
					return;
				}

				LockedRandomAccessFile raf = null;
				try
				{
					raf = new LockedRandomAccessFile(this.logFile);
					this.nextStartTime = raf.readLong();
				}
				finally
				{
					if (raf != null)
					{
						// Unlock and close run even when readLong fails.
						raf.unlock();
						try
						{
							raf.close();
						}
						catch(Throwable t)
						{
						}
					}
				}

				// The timestamp is recorded only after a successful read, so a failed read is
				// tried again on the next call.
				this.logModified = this.logFile.lastModified();
				return;
			}
			catch(Throwable t)
			{
				// Could not read the log file, report error
				if (DebugMode.enabled)
				{
					this.manager.logInfo("SurveyJob.readLogFile", "Survey", new StringBuffer("Failed to read from the logFile \"").append(this.logFile.getPath()).append("\", error = ").append(StackTraceFormatter.format(t)).toString());
				}

				// Retry on I/O errors until time out
				if ((t instanceof IOException) && !(t instanceof EOFException))
				{
					// Only IOExceptions other than EOFException are retried. An empty or short
					// file throws EOFException and returns at once, leaving nextStartTime
					// unchanged.
					new Sleeper().sleep(5000L);
					if (System.currentTimeMillis() >= timeout)
					{
						return;
					}
					continue;
				}
				return;
			}
		}
		while(true);
	}

	/**
	 * <p>saves next start time to local disk.</p>
	 */
	private synchronized void writeLogFile()
	{
		long timeout = System.currentTimeMillis() + (60 * 1000);
		do
		{
			try
			{
				LockedRandomAccessFile raf = null;
				try
				{
					raf = new LockedRandomAccessFile(this.logFile);
					// Truncating first leaves the file holding exactly the 8 bytes of the long.
					raf.setLength(0);
					raf.writeLong(this.nextStartTime);
				}
				finally
				{
					if (raf != null)
					{
						raf.unlock();
						try
						{
							raf.close();
						}
						catch(Throwable t)
						{
						}
					}
				}

				// Recording the new timestamp stops the next readLogFile from rereading this
				// instance's own write.
				this.logModified = this.logFile.lastModified();
				return;
			}
			catch(Throwable t)
			{
				// Could not write the log file, report error
				if (DebugMode.enabled)
				{
					this.manager.logInfo("SurveyJob.writeLogFile", "Survey", new StringBuffer("Failed to write to the logFile \"").append(this.logFile.getPath()).append("\", error = ").append(StackTraceFormatter.format(t)).toString());
				}

				// Retry on I/O errors until time out
				if ((t instanceof IOException) && !(t instanceof EOFException))
				{
					new Sleeper().sleep(5000L);
					if (System.currentTimeMillis() >= timeout)
					{
						return;
					}
					continue;
				}
				return;
			}
		}
		while(true);
	}

}
