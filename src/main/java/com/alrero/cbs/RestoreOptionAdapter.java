/*
 * Forwards each RestoreOption callback to one VssRestorer: selectNode and getRestorePath go to its
 * instance methods, while resolvePath, isSkipped and isAborted go to its static helpers with the
 * restorer passed in. The adapter keeps no state besides that restorer.
 */
package com.alrero.cbs;

import com.ixdaria.afc.vssdatabase.IVSSBasic;

/** The restore callbacks the VSS writer calls, answered by the SQL Server handler. */
final class RestoreOptionAdapter implements IVSSBasic.RestoreOption
{
    private final VssRestorer restorer;

    RestoreOptionAdapter(VssRestorer restorer)
    {
        this.restorer = restorer;
    }

    public boolean selectNode(String componentPath)
    {
        return restorer.selectNode(componentPath);
    }

    public String getRestorePath(String restorePath)
    {
        return restorer.getRestorePath(restorePath);
    }

    public String resolvePath(String componentPath, String fileName)
    {
        return VssRestorer.resolveRestorePath(restorer, componentPath, fileName);
    }

    public boolean isSkipped()
    {
        return VssRestorer.shouldSkip(restorer);
    }

    public boolean isAborted()
    {
        return VssRestorer.isAborted(restorer);
    }
}
