package com.ixdaria.afc.cxp;

/** A node of the settings tree: a key or one of its values. */
public interface Node
{
}
