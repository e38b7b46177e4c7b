/*
 * Exercises DropboxAuthCodePanel without any frame, firing its confirm action from the action map
 * the way Enter would and then reading the resulting option and code.
 */
package com.ixdaria.alrero.ui.backupsets;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obx.ui.BasicConfirmController.OPTION;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** The Dropbox authorization code: Enter confirms a code, never a blank one; reset and cancel. */
class DropboxAuthCodePanelTest
{
    @Test
    void enterConfirmsOnlyAGivenCode()
    {
        // A null owner and a colour are enough here, because the panel is never shown.
        DropboxAuthCodePanel panel = new DropboxAuthCodePanel(null, Color.BLUE);
        Runnable enter = () -> panel.getActionMap().get("confirm").actionPerformed(null);

        // A whitespace-only code counts as blank, so the option stays UNKNOWN; the next code,
        // padded with spaces, is confirmed and comes back trimmed.
        panel.setAuthCode("   ");
        enter.run();
        assertEquals(OPTION.UNKNOWN, panel.getConfirmOption(), "a blank code is refused");

        panel.setAuthCode(" code-123 ");
        enter.run();
        assertEquals(OPTION.YES, panel.getConfirmOption());
        assertEquals("code-123", panel.getAuthCode());

        // reset clears both the option and the code; cancel then sets NO.
        panel.reset();
        assertEquals(OPTION.UNKNOWN, panel.getConfirmOption());
        assertEquals("", panel.getAuthCode());
        panel.cancel();
        assertEquals(OPTION.NO, panel.getConfirmOption());
    }
}
