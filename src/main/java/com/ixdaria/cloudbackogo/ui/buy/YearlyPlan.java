/*
 * Wraps one term of a package as a plan list item, copying the package's code, storage, account
 * count and recommended flag alongside the term code and price. The constructor resolves a
 * localized title and discount label for ONE_YEAR, TWO_YEAR or THREE_YEAR and throws for any other
 * code, so an unknown term in the price map aborts refreshPlans.
 */
package com.ixdaria.cloudbackogo.ui.buy;

import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.cloudbackogo.uicomponent.AbstractListItem;

import java.text.NumberFormat;
import java.util.Locale;

public class YearlyPlan extends AbstractListItem
{
    private String packageCode;
    private int m365AccountNum;
    private int storageGb;
    private boolean recommended;

    private String planCode;
    private int price;
    private String planTitle;
    private String discountLabel;

    protected YearlyPlan(ResponseCbkGoPlanInfo.Package p, String planCode, int price)
    {
        super(planCode);

        this.packageCode = p.getPackageCode();
        this.m365AccountNum = p.getM365AccountNum();
        this.storageGb = p.getStorageGb();
        this.recommended = p.isRecommended();

        this.planCode = planCode;
        this.price = price;

        if ("ONE_YEAR".equals(planCode))
        {
            this.planTitle = UiMessages.INSTANCE.getMessage("CBK_GO_ONE_YEAR_PLAN");
            // The one-year term carries an empty discount label rather than null.
            this.discountLabel = "";
        }
        else if ("TWO_YEAR".equals(planCode))
        {
            this.planTitle = UiMessages.INSTANCE.getMessage("CBK_GO_TWO_YEAR_PLAN");
            this.discountLabel = UiMessages.INSTANCE.getMessage("CBK_GO_15_PERCENT_OFF");
        }
        else if ("THREE_YEAR".equals(planCode))
        {
            this.planTitle = UiMessages.INSTANCE.getMessage("CBK_GO_THREE_YEAR_PLAN");
            this.discountLabel = UiMessages.INSTANCE.getMessage("CBK_GO_30_PERCENT_OFF");
        }
        else
            throw new RuntimeException("[JYearlySubscriptionSelectionPanel.Plan] Unknown code: " + planCode);
    }

    public String getPackageCode()
    {
        return packageCode;
    }

    public int getM365AccountNum()
    {
        return m365AccountNum;
    }

    public int getStorageGb()
    {
        return storageGb;
    }

    public boolean isRecommended()
    {
        return recommended;
    }

    public String getPlanCode()
    {
        return planCode;
    }

    public int getPrice()
    {
        return price;
    }

    public String getPlanTitle()
    {
        return planTitle;
    }

    public String getDiscountLabel()
    {
        return discountLabel;
    }

    /**
     * Locale.ENGLISH makes the grouping separator a comma whatever the default locale, so 2000
     * becomes "2,000" and 500 stays "500".
     */
    public static String formatWithCommas(int num) {
        return NumberFormat.getNumberInstance(Locale.ENGLISH).format(num);
    }
}
