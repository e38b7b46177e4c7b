/*
 * An empty, non-final class with no members; DefaultProfile extends it.
 */
package com.ixdaria.obc.core.profile;

public class ProfileBase 
{

}
