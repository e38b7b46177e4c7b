package com.ixdaria.wui;

/**
 * The web UI's report job slot (ActionFactory.reportJob): a login is refused while it runs. No
 * action of this part starts one.
 */
public class ReportJob extends Thread
{
}
