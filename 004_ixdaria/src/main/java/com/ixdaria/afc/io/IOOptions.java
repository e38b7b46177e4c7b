package com.ixdaria.afc.io;

/** Named I/O settings of a storage manager ({@link com.ixdaria.afc.util.Options}). */
public class IOOptions extends com.ixdaria.afc.util.Options
{
}
