package com.ixdaria.afc.db.bdb2;

/**
 * Made once when TableCache is loaded; it holds nothing.
 */
class TableCache$1
{
}
