/*
 * Holds one titled purchase option for a yearly subscription buy panel, with a state code read by
 * isDisabled and isPending; every option starts in the normal state with an empty tooltip.
 */
package com.ixdaria.cloudbackogo.ui.buy;

public class BuyOption
{
    private String title;
    private String description;
    // 0: disabled, 1: normal, 2: pending
    int state;
    String tooltip;
    final JYearlySubscriptionBuyPanel panel;

    protected BuyOption(JYearlySubscriptionBuyPanel panel, String title, String description)
    {
        this.panel = panel;

        this.state = 1;
        this.tooltip = "";

        this.title = title;
        this.description = description;
    }

    protected String getTitle()
    {
        return title;
    }

    protected String getDescription()
    {
        return description;
    }

    protected boolean isDisabled()
    {
        return (0 == state);
    }

    /**
     * Any state other than 0 or 2, such as the starting 1, makes both this and isDisabled return
     * false.
     */
    protected boolean isPending()
    {
        return (2 == state);
    }

    protected String getTooltip()
    {
        return tooltip;
    }
}
