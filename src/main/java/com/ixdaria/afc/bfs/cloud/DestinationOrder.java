/*
 * Names two ends of an ordering: FIRST and LAST.
 */
package com.ixdaria.afc.bfs.cloud;

public enum DestinationOrder
   {
   FIRST,
   LAST
   }
