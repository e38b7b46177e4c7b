/*
 * HotUploadTask's uploader thread calls upload for each recorded file; an exception from it stops
 * the walk.
 */
package com.ixdaria.obx.core.backup.hotUpload;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.IOException;

/** Where a hot upload sends each file its walk records, while the walk goes on. */
public interface HotUploadContext
{
	void upload(BackupFileLocal file) throws IOException;
}
