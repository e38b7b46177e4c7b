package com.ixdaria.obx.ui;

/**
 * The confirmation of a restore action (whether to go on, what to do after the application's
 * restore, whether to overwrite system files): a confirmation with its answer (OPTION).
 */
public class AdvancedConfirmController extends BasicConfirmController
{
}
