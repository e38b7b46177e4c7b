/*
 * Pairs each destination ID with the CloudManager at the same list position, and looks managers up
 * by position or by ID. The constructor rejects null lists and lists of unequal length, so any
 * index valid for one list is valid for the other. A poolable destination ID of 0 turns pooling
 * off. Several public methods are alternate names that only delegate to the main accessors and
 * return the same results.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;

public final class CloudDestinationSet
   {
   /**
    * Besides switching pooling on or off, a non-zero value stands in for destination ID 0 in
    * getCloudManagerFor.
    */
   private long poolableDestID;
   private ArrayList<Long> destIDs;
   private ArrayList<CloudManager> cloudManagers;

   public CloudDestinationSet(ArrayList<Long> destIDs, ArrayList<CloudManager> cloudManagers, long poolableDestID)
      {
      if (destIDs == null)
         {
         throw new RuntimeException("[IConstant.Dest2Cloud.init] alDestIDs cannot be null");
         }
      if (cloudManagers == null)
         {
         throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs cannot be null");
         }
      if (destIDs.size() != cloudManagers.size())
         {
         throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs and alDestIDs do not have the same size");
         }

      // The lists are kept by reference, so both must keep equal sizes for the life of this set.
      this.destIDs = destIDs;
      this.cloudManagers = cloudManagers;
      this.poolableDestID = poolableDestID;
      }

   public final long getPoolableDestID()
      {
      return poolableDestID;
      }

   public final long getDestID(int i)
      {
      return destIDs.get(i);
      }

   /** The name the integrity check uses for getCloudManager(i). */
   public final CloudManager getManager(int i)
      {
      return cloudManagers.get(i);
      }

   public final CloudManager getCloudManager(int i)
      {
      return cloudManagers.get(i);
      }

   /**
    * With poolableDestID 7 and destIDs [7, 9], ID 0 and ID 7 both return the first manager, 9
    * returns the second and 5 returns null. With poolableDestID 0, every ID returns the first
    * manager.
    */
   public final CloudManager getCloudManagerFor(long destID)
      {
      if (isPoolableDisabled())
         {
         return cloudManagers.get(0);
         }
      else
         {
         if (destID == 0)
            {
            destID = poolableDestID;
            }

         for (int i = 0; i < destIDs.size(); ++i)
            {
            // The Long element is unboxed here, so IDs are compared by value, not by reference.
            if (destID == destIDs.get(i))
               {
               return cloudManagers.get(i);
               }
            }

         return null;
         }
      }

   public final int getDestCount()
      {
      return destIDs.size();
      }

   public final boolean isPoolableDisabled()
      {
      //  a poolable destination ID of 0 means pooling is disabled
      if (poolableDestID == 0)
         {
         return true;
         }
      else
         {
         return false;
         }
      }

   // the names the 001 file index (Dest2Cloud) and the chunk flush task (CloudDestPool) use

   public final long getDestinationId(int i)
      {
      return getDestID(i);
      }

   public final long getDestId(int i)
      {
      return getDestID(i);
      }

   public final CloudManager findCloudManager(long destID)
      {
      return getCloudManagerFor(destID);
      }

   public final boolean isUnpooled()
      {
      return isPoolableDisabled();
      }

   public final long getPrePoolableDestId()
      {
      return getPoolableDestID();
      }

   // the names the 003 cloud index (DestinationCloudMap) uses

   public final CloudManager getCloudManagerById(long destID)
      {
      return getCloudManagerFor(destID);
      }

   public final int size()
      {
      return getDestCount();
      }

   /** Whether the set has one destination only (not a pool of several). */
   public final boolean isSingleDestination()
      {
      return getDestCount() == 1;
      }

   @Override
   public final String toString()
      {
      // Prints both lists comma-joined in position order, for example "alDestIDs=7,9".
      String destIDsText = StringUtil.join(destIDs.toArray(), ",");
      String cloudManagersText = StringUtil.join(cloudManagers.toArray(), ",");

      return "Dest2Cloud{alDestIDs=" + destIDsText + ", alCldMgrs=" + cloudManagersText + ", lPrePoolableDestID=" + poolableDestID + '}';
      }
   }
