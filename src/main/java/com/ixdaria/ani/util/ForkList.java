package com.ixdaria.ani.util;

/** The forks of a file as the native helper lists them. */
public class ForkList extends NativeResultList
{
}
