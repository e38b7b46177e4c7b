/*
 * Turns four lists of backup files into a fresh set of counters. Added files raise the current and
 * total counts, removed files lower them, retained files raise the retained and total counts, and
 * retained files that were removed lower only the retained counts. computeStats builds a new
 * BackupStats from the lists on each call and leaves the builder's own inherited counters
 * untouched, so repeated calls give the same result while the lists are unchanged. Link files and
 * link checksum files count as 1536 bytes whatever their recorded size, and files of the job named
 * 1970-01-01-00-00-00 are left out of the job counters.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Computes backup stats from lists of added, removed and retained files
 */
public final class BackupStatsBuilder extends BackupStats
{
	private ArrayList addedFiles = new ArrayList(64);

	private ArrayList removedFiles = new ArrayList(64);

	private ArrayList retainedFiles = new ArrayList(64);

	private ArrayList retainedRemovedFiles = new ArrayList(64);

	/**
	 * Creates a new backup stats
	 */
	public BackupStatsBuilder() {
		new ArrayList(64);
		new ArrayList(64);
	}

	/**
	 * Returns the stats computed from the added, removed and retained files
	 *
	 * @return the computed stats
	 */
	public final BackupStats computeStats() {
		BackupStats bsComput = new BackupStats();

		// Links and link checksum files are counted as 1536 bytes

		// Add all added files
		for (Iterator i = addedFiles.listIterator(); i.hasNext(); ) {
			BackupFile bf = (BackupFile)i.next();
			bsComput.fileCount += 1;
			bsComput.totalFileCount += 1;
			// For links, 1536 bytes go into size, original size and total size alike. For other
			// files, fileSize feeds size and total, while originalFileSize feeds only the original
			// size.
			if (bf.isLinkFile() || bf.isLinkChecksumFile()) {
				bsComput.fileSize += 1536;
				bsComput.originalFileSize += 1536;
				bsComput.totalFileSize += 1536;
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob())) {
					bsComput.jobFileCount++;
					bsComput.jobFileSize += 1536;
				}
			}
			else {
				bsComput.fileSize += bf.getFileSize();
				bsComput.originalFileSize += bf.getOriginalFileSize();
				bsComput.totalFileSize += bf.getFileSize();
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob())) {
					bsComput.jobFileCount++;
					bsComput.jobFileSize += bf.getFileSize();
				}
			}
		}

		// Subtract removed files
		for (Iterator i = removedFiles.listIterator(); i.hasNext(); ) {
			BackupFile bf = (BackupFile)i.next();
			bsComput.fileCount -= 1;
			bsComput.totalFileCount -= 1;
			if (bf.isLinkFile() || bf.isLinkChecksumFile()) {
				bsComput.fileSize -= 1536;
				bsComput.originalFileSize -= 1536;
				bsComput.totalFileSize -= 1536;
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob()) &&
					!retainedFiles.contains(bf)) {
					bsComput.jobFileCount--;
					bsComput.jobFileSize -= 1536;
				}
			}
			else {
				bsComput.fileSize -= bf.getFileSize();
				bsComput.originalFileSize -= bf.getOriginalFileSize();
				bsComput.totalFileSize -= bf.getFileSize();
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob()) &&
					!retainedFiles.contains(bf))
				{
					bsComput.jobFileCount--;
					bsComput.jobFileSize -= bf.getFileSize();
				}
			}
		}

		// Add all retained files
		for (Iterator i = retainedFiles.listIterator(); i.hasNext(); ) {
			BackupFile bf = (BackupFile)i.next();
			// Example: one added 100-byte file and one retained 50-byte file, both in job J, give
			// fileCount 1, retainedFileCount 1, totalFileCount 2, totalFileSize 150, jobFileCount
			// 2 and jobFileSize 150.
			bsComput.retainedFileCount += 1;
			bsComput.totalFileCount += 1;

			if (bf.isLinkFile() || bf.isLinkChecksumFile()) {
				bsComput.retainedFileSize += 1536;
				bsComput.retainedOriginalFileSize += 1536;
				bsComput.totalFileSize += 1536;
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob())) {
					bsComput.jobFileCount++;
					bsComput.jobFileSize += 1536;
				}
			}
			else {
				bsComput.retainedFileSize += bf.getFileSize();
				bsComput.retainedOriginalFileSize += bf.getOriginalFileSize();
				bsComput.totalFileSize += bf.getFileSize();
				if (!"1970-01-01-00-00-00".equals(bf.getBackupJob())) {
					bsComput.jobFileCount++;
					bsComput.jobFileSize += bf.getFileSize();
				}
			}
		}

		// Subtract retained files that were removed
		for (Iterator i = retainedRemovedFiles.listIterator(); i.hasNext(); ) {
			// These subtractions touch only the retained counters; the total and job counters keep
			// what the retained loop added.
			BackupFile bf = (BackupFile)i.next();
			bsComput.retainedFileCount -= 1;
			if (bf.isLinkFile() || bf.isLinkChecksumFile()) {
				bsComput.retainedFileSize -= 1536;
				bsComput.retainedOriginalFileSize -= 1536;
			}
			else {
				bsComput.retainedFileSize -= bf.getFileSize();
				bsComput.retainedOriginalFileSize -= bf.getOriginalFileSize();
			}
		}

		return bsComput;
	}

	/**
	 * Does nothing
	 *
	 * @param sBackupJob the backup job
	 */
	public final void beginJob(String sBackupJob) {

	}

	/**
	 * Does nothing
	 *
	 * @param sBackupJob the backup job
	 */
	public final void endJob(String sBackupJob) {

	}
}
