/*
 * Copies a VM node tree into a backup file database as a hot-upload task. startBackup attaches the
 * task listener and walks the tree depth-first through copyNode. For each copyable node, copyNode
 * logs a start message and, outside a dry run, adds the node's backup file to the database or
 * updates it. It then feeds the node's local files to the inherited processFile and recurses into
 * the children and then the next sibling. An index path list, pushed and popped around every step,
 * gives each entry its position in the tree.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;

public class LocalCopyBackup extends com.ixdaria.obx.core.backup.hotUpload.HotUploadTask
{

    /**
     * Set only when the file handler passed in is a VmBackupFileHandler; copyNode calls it for
     * every non-root node that has a VmNode.
     */
    private VmBackupFileHandler handler;

    private VmNodeTree tree;


    public LocalCopyBackup(ProjectInfo info, com.ixdaria.obx.core.backup.file.BackupFileDB fileDb,
                           com.ixdaria.obx.core.backup.hotUpload.FileHandler fileHandler,
                           BackupSetEvent backupSetEvent, boolean localCopy,
                           VmNodeTree treePara)
            throws com.ixdaria.obx.core.backup.file.BackupFileDBException
    {
        super(info, fileDb, fileHandler,
                backupSetEvent, localCopy);
        if (fileHandler instanceof VmBackupFileHandler){
            this.handler = (VmBackupFileHandler)fileHandler;
        }

        this.tree = treePara;

        backupFileDb.prepare();
    }

    @Override
    public void startBackup(com.ixdaria.obx.core.backup.hotUpload.HotUploadContext context, boolean dryRun)
            throws com.ixdaria.afc.vmware.VmwareException
    {
        // The listener is removed in the finally block, so an exception from the walk does not
        // leave it attached to backupEvent.
        backupEvent.addListener(this.listener);
        try
        {
            ArrayList indexPath = new ArrayList(64);
            copyNode(this.backupFileDb, context, dryRun, this.tree, true, true, indexPath);
        }
        finally
        {
            backupEvent.removeListener(this.listener);
        }
    }

    private void copyNode(com.ixdaria.obx.core.backup.file.BackupFileDB fileDb,
                          com.ixdaria.obx.core.backup.hotUpload.HotUploadContext context,
                          boolean dryRun, VmNodeTree nodeTree, boolean isRoot,
                          boolean checkHidden, java.util.ArrayList<Integer> indexPath)
            throws com.ixdaria.afc.vmware.VmwareException
    {
        if ((fileDb == null) || (nodeTree == null)) {
            return;
        }

        VmNode impl = nodeTree.getNode();
        // The root, or a tree entry with no VmNode, is not recorded itself, but its local files
        // (when it has a node), its children and its next sibling are still walked.
        if (isRoot == true || impl == null)
        {
            // Skip current node
        }
        else if ( handler.isCopyable(nodeTree)) {
            // Returning here, as for excluded and non-copyable nodes, also skips the
            // getNextSibling step at the end of this call.
            if ((checkHidden == true) && (nodeTree.isHidden() == true))
            {
                // Hidden nodes and their children are skipped
                return;
            }
            else if (nodeTree.isExcluded() == true)
            {
                // Excluded nodes and their children are skipped
                return;
            }
            else
            {
                // When this is null the new file is added as a fresh entry below; otherwise the
                // existing entry is updated, and only if it changed.
                BackupFileLocal lastBackupFile = impl.getLocalFile();
                BackupFileLocal backupFile = handler.createFile(nodeTree);

                if (backupFile == null)
                {
                    // No backup file for this node
                }
                else
                {
                    // The message is built and fired even in a dry run; in a local copy it is
                    // wrapped with the BS_LOCAL_COPY text through BS_GENERAL_MSG.
                    String msg = MessageRegistry.messages.getMessage(
                            "BS_GENERAL_MSG_WITH_SYMBOL",
                            ObcRes.messages.getMessage(MessageRegistry.messages.getMessage("BS_START_READ_LOCAL_FILES")));
                    if (localCopy)
                    {
                        msg = MessageRegistry.messages.getMessage(
                                "BS_GENERAL_MSG",
                                MessageRegistry.messages.getMessage("BS_LOCAL_COPY"),
                                msg);
                    }
                    com.ixdaria.afc.event.LogEvent logEvent = new com.ixdaria.afc.event.LogEvent();
                    logEvent.message = msg;
                    logEvent.path = formatter.getDisplayPath(backupFile);
                    logEvent.progress = -1;
                    this.backupEvent.fireLogBackupEvent(logEvent);

                    if (dryRun == false)
                    {
                        boolean yes = nodeTree.isChanged(backupFile, lastBackupFile);

                        if (lastBackupFile != null) {
                            if (yes)
                            {
                                fileDb.update(backupFile, indexPath, lastBackupFile);
                            }
                        }
                        else {
                            // A newly added file also takes the entry with the same full path out
                            // of pendingFiles and removes that entry from the database under its
                            // own directory index.
                            fileDb.add(backupFile, indexPath);
                            String fullPath = backupFile.getFullPath();
                            BackupFileLocal pendingFile = this.pendingFiles.remove(fullPath);
                            if (pendingFile != null) {
                                fileDb.removeEntry(pendingFile, pendingFile.getDirIdx());
                            }
                        }

                    }
                }
            }
        }
        else{
            // Skip blocked node and its children
            return;
        }

        // One running index is shared by local files, children and the next sibling
        int i = 0;
        // Each index is pushed onto indexPath and popped in finally, so the list stays balanced
        // even when a call throws. For example, if A's path is [0] and A has one local file, a
        // child B and a sibling C, the file gets [0,0], B gets [0,1] and C gets [0,2].
        if ( impl != null )
        {
            for (BackupFileLocal localFile : impl.getLocalFiles() )
            {
                indexPath.add(Integer.valueOf(i++));
                try
                {
                    processFile(context, localFile, indexPath, true);
                }
                finally
                {
                    i = indexPath.remove(indexPath.size() - 1).intValue();
                    i++;
                }
            }
        }

        VmNodeTree[] arr = nodeTree.getChildTrees();
        for (int j = 0; (arr != null) && (j < arr.length); j++)
        {
            // A stop request is checked only before each child; local files and the next sibling
            // are processed without this check.
            if (this.stopped)
            {
                return;
            }
            indexPath.add(Integer.valueOf(i++));
            try
            {
                // Children inherit checkHidden, while the sibling call below passes false, so
                // nodes reached through a sibling link, and their subtrees, are not checked for
                // being hidden.
                copyNode(fileDb, context, dryRun, arr[j], false, checkHidden, indexPath);
            }
            finally
            {
                i = indexPath.remove(indexPath.size() - 1).intValue();
                i++;
            }
        }

        VmNodeTree next = nodeTree.getNextSibling();
        if (next != null)
        {
            indexPath.add(Integer.valueOf(i++));
            try
            {
                copyNode(fileDb, context, dryRun, next, false, false, indexPath);
            }
            finally
            {
                i = indexPath.remove(indexPath.size() - 1).intValue();
                i++;
            }
        }
        return;
    }
}
