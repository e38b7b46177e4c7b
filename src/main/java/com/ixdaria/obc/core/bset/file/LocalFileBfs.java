/*
 * An AbstractBfs whose superclass constructor receives null and true.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.AbstractBfs;

public final class LocalFileBfs extends AbstractBfs
{
   public LocalFileBfs()
   {
      super(null, true);
   }
}
