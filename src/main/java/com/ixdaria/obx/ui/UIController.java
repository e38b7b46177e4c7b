package com.ixdaria.obx.ui;

/**
 * The user interface a restore action reports to, as the action factory hands it to the VMware
 * restore.
 */
public class UIController
{
}
