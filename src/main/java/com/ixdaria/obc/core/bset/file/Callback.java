/*
 * A single action with no arguments and no result, run through execute.
 */
package com.ixdaria.obc.core.bset.file;

public interface Callback {

   public void execute();
}
