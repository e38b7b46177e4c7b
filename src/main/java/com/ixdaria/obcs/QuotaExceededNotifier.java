/*
 * Turns a cloud quota failure into a QuotaExceededReason and fires it on the backup set event as a
 * quota interruption. Nothing happens when the event is null. The reason text and end code come
 * from the exception's type, and the types are checked in a fixed order.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.cloud.CloudCodedException;
import com.ixdaria.afc.cloud.CloudDetailedException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudUserQuotaException;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.util.Locale;

public class QuotaExceededNotifier
{
    public static void reportQuotaExceeded(BackupSetEvent backupSetEvent, CloudException ce, Locale locale)
    {
        if (backupSetEvent == null)
        {
            return;
        }
        String reason = "";
        String endCode = "BS_STOP_BY_QUOTA_EXCEEDED";
        // This is the only branch that changes the end code. It is checked first, so it is chosen
        // even when a coded exception is also a detailed or quota-exceeded exception.
        if (ce instanceof CloudCodedException && !(ce instanceof CloudUserQuotaException))
        {
            String msgKey = "CLOUD_SHARED_STORAGE_QUOTA_EXCEEDED";
            reason = ErrorMessages.instance.getMessage(msgKey, locale);
            endCode = "BS_STOP_BY_GROUP_QUOTA_EXCEEDED";
        }
        else if (ce instanceof CloudDetailedException)
        {
            CloudDetailedException cde = (CloudDetailedException)ce;
            reason = reason + cde.getMessage();
            reason = reason + " (possibly exceeded the daily upload limit)";
        }
        else if (ce instanceof QuotaExceededException)
        {
            QuotaExceededException qee = (QuotaExceededException)ce;
            String msgKey = "CLOUD_STORAGE_QUOTA_EXCEEDED";
            reason = ErrorMessages.instance.getMessage(msgKey, locale);
            String used = qee != null ? qee.getUsed() : "";
            String total = qee != null ? qee.getTotal() : "";
            // Usage is appended only when both parts are non-empty; for example, used "5 GB" and
            // total "10 GB" add " (5 GB / 10 GB)".
            if ((!"".equals(used)) && (!"".equals(total))) {
                reason = reason + " (" + used + " / " + total + ")";
            }
        }
        // When no branch matches, the reason stays empty and the end code stays the default.
        QuotaExceededReason qer = new QuotaExceededReason(reason, endCode);
        backupSetEvent.fireInterruptedByQuotaEvent(qer);
    }
}
