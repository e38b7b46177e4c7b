package com.ixdaria.afc.util;

/** An entry of a restore job's work list (a file worker, a shared entry ...). */
public interface ListItem
{
}
