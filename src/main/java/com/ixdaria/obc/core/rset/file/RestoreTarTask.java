/*
 * Restores a file set delivered as a tar stream. openOutputStream returns a FileTransfer whose
 * input side a ListeningFileStream reads on its own thread, extracting under the root directory of
 * localFile. restoreEntry stops that extractor, and it does nothing unless openOutputStream has
 * run first.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.DestinationInfo;
import com.alrero.backupcmd.FileTransfer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final
class RestoreTarTask
	extends RestoreFileSet
	implements RestoreTask
{
	private ListeningFileStream extractor;

	public RestoreTarTask(RestoreContext context, DownloadFileSet task, File localFile, String backupJob)
	{
		super(context, task, localFile, backupJob);			
	}			
	
    public final void restoreEntry()
    {
    	if (extractor != null)
			extractor.stop();
    }

    public final OutputStream openOutputStream()
    	throws IOException
    {
		FileTransfer ft = new FileTransfer(65536, 2, true);
		
		File fileSystemPath = DestinationInfo.getRootDir(localFile);
		// Without a root directory for localFile no thread is started, and an IOException with the
		// localized message and the task name is thrown.
		if (fileSystemPath == null)
		{
			StringBuffer errMsgBuf = new StringBuffer();
			errMsgBuf.append(context.res.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION")).append("\n").append(getTaskName());
			
			throw new IOException(errMsgBuf.toString());
		}
        
		// extract the tar stream in its own thread
		extractor = new ListeningFileStream(ft.getInputStream(), fileSystemPath, context);
        Thread listener = new Thread(extractor, "[TarExtractor]" + backupJobName);
		
        listener.start();
        
        return ft;
    }		
}
