package com.ixdaria.obx.core.profile;

/**
 * The Java VM settings of a restore, as the action factory hands them to the actions.
 */
public class JvProfile
{
}
