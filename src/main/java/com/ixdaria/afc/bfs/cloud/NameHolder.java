/*
 * Keeps one name string given at construction and returns it unchanged.
 */
package com.ixdaria.afc.bfs.cloud;

public final class NameHolder
   {
   private String name;

   public NameHolder(String name, String fullPath)
      {
      this.name = name;
      }

   public final String getName()
      {
      return name;
      }
   }
