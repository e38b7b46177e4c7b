/*
 * Hosts the application's main window as a JLayeredPane stack. The main panel sits on the lowest
 * layer, and help, wizards, popups and message panels are added above it at fixed layer numbers,
 * each sized to cover the whole pane. launch builds the frame, checks the platform, loads and
 * applies the licence state and may check for updates; it then shows an exiting message, a sign-in
 * or a login log entry before making the frame visible. Closing goes through requestClose, which
 * checks open backup and restore wizards before asking for confirmation. It then goes through
 * closeFrame, which logs off, stops the main panel's services and releases resources before
 * disposing, hiding or exiting.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.alrero.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.ui.backupsets.JQuickStartWizard;
import com.ixdaria.alrero.ui.restore.JRestoreWizardPanel;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.MainPanelContext;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;
import com.ixdaria.alrero.uicomponent.JMessagePanel;
import com.ixdaria.obc.ui.JLoginPanel;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.WebConstantKey;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.AppInfo;
import com.alrero.backup.AppMessage;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.CbUtil;
import com.alrero.backup.ConfirmMessage;
import com.alrero.backup.DetailMessage;
import com.alrero.backup.ErrorMessage;
import com.alrero.backup.ExpiryMessage;
import com.alrero.backup.FatalMessage;
import com.alrero.backup.InfoMessage;
import com.alrero.backup.NoticeMessage;
import com.alrero.backup.UpdateData;
import com.alrero.backup.WarningMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.applet.AppletContext;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

/**
 * This is the main frame of the GUI.
 */
@SuppressWarnings("removal")
public class JMainFrame extends AppFrame
{
    //	  Layered pane layers
    private static final Integer LAYER_DEFAULT = new Integer( 0);
    /**
     * Higher layer numbers paint above lower ones in a JLayeredPane. The derived values work out
     * to 110 for LAYER_SYSTEM and 310 for LAYER_OFFSET_BASE, so offsets 0 to 89 stay below
     * LAYER_HELP at 400.
     */
    private static final Integer LAYER_POPUP = new Integer( 100);
    private static final Integer LAYER_SYSTEM = new Integer( LAYER_POPUP.intValue() + 10);
    private static final Integer LAYER_WIZARD = new Integer( 300);
    private static final Integer LAYER_OFFSET_BASE = new Integer( LAYER_POPUP.intValue() + 210);
    private static final Integer LAYER_HELP = new Integer( 400);
    private static final Integer LAYER_BOTTOM = new Integer( 500);

    //	  Some ui components

    private JHelpPanel helpPanel = null;
    /**
     * Created while fields initialize, before the constructor body runs. Error, warning and fatal
     * messages go here, and its confirm button exits the application.
     */
    private JExitMessagePanel exitMessagePanel = new JExitMessagePanel(this);

    /**
     * Asks whether to exit; its YES button calls exit(), as set up in the constructor.
     */
    private JBasicConfirmPanel confirmPanel;

    //	  The layered pane
    private JLayeredPane layeredPane;

    //	  The main panel
    protected JMainPanel mainPanel;

    /**
     * Default constructor.
     */
    public JMainFrame()
    {
        this(null);
    }

    /**
     * Constructor for applet use
     * 
     * @param appletContext the context passed on to the applet main panel
     */
    public JMainFrame(AppletContext appletContext)
    {
        new JMessagePanel(this)
        {
            @Override
            protected final void onConfirm()
            {
                // Confirming opens the download page for the help locale and then exits the
                // application.
                CbUtil.openUrl(ProjectInfo.getWebConstant().getUrl(WebConstantKey.DOWNLOAD_PAGE, CbUtil.getHelpLocale()));
                JMainFrame.this.exit();
            }

            @Override
            public final void showMessage(int optionToDisplay, String errorMsg, boolean bgMaskOn)
            {
                super.confirmButton.setButtonText(UiMessages.resource.getMessage("OK"));
                super.cancelButton.setButtonText(UiMessages.resource.getMessage("CANCEL"));

                super.showMessage(optionToDisplay, errorMsg, bgMaskOn);
            }
        };

        // Button texts are set from the localized YES and NO on every three-argument showMessage,
        // so they follow the current message resource.
        confirmPanel = new JBasicConfirmPanel(this)
        {

            @Override
            protected final void onConfirm()
            {
                JMainFrame.this.exit();
            }

            @Override
            public final void showMessage(int optionToDisplay, String confirmMsg, boolean bgMaskOn)
            {
                super.confirmButton.setButtonText(UiMessages.resource.getMessage("YES"));
                super.cancelButton.setButtonText(UiMessages.resource.getMessage("NO"));

                super.showMessage(optionToDisplay, confirmMsg, bgMaskOn);
            }
        };

        // Any exception in this block is printed and the constructor still returns, so fields set
        // after the failing step, such as mainPanel, may stay null.
        try
        {
            layeredPane = layers;
            // In applet mode the applet main panel receives the applet context; otherwise
            // buildMainPanel runs, which subclasses may override. Because it runs inside the
            // constructor, an override executes before the subclass's own field initializers.
            mainPanel = (BackupOptions.isApplet ? new JAppletMainPanel(this, appletContext) : buildMainPanel(new MainPanelContext(this, ProjectContext.getProjectInfo())));
            // The window close button does nothing by itself; the listener added below routes it
            // to requestClose so the wizard check and confirmation run first.
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            this.setResizable(true);
            this.setIconImage(AppInfo.getIcon());
            this.setTitle(AppInfo.getTitle());

            // The main panel goes on layer 0, below every overlay added by the show methods.
            this.addToLayer(this.mainPanel, JMainFrame.LAYER_DEFAULT);

            this.addWindowListener(new WindowAdapter()
            {
                @Override
                public final void windowClosing(WindowEvent e)
                {
                    requestClose();
                }
            });

            layeredPane.addComponentListener(new ComponentListener()
            {
                public void componentResized(ComponentEvent event)
                {}

                public void componentHidden(ComponentEvent event)
                {}

                public void componentMoved(ComponentEvent event)
                {}

                public void componentShown(ComponentEvent event)
                {}
            });
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /***
     * Call to force close the frame
     ***/

    public final void exit()
    {
        // Type 3 makes closeFrame end the JVM with status 0 after logging off and stopping
        // services.
        closeFrame(3);
    }

    /***
     * Call to close the frame. 2 disposes the frame, 3 exits the system, any other value hides the frame.
     ***/
    public final void closeFrame(int type)
    {
        // The logoff line is logged only when a ProjectInfo and profile are loaded.
        ProjectInfo projectInfo = ProjectContext.getProjectInfo();
        ObcRes obcRes = ProjectInfo.getResources();

        // With no project info or no profile the logoff message is skipped, but services are still
        // stopped and the close still happens.
        UserProfile profile = (projectInfo != null ? projectInfo.getProfile() : null);
        if (profile != null)
        {
            String msg = obcRes.getMessage("LOGOFF_SUCCESS", profile.getLoginName());
            projectInfo.getSystemLogger().log("JMainFrame.close", "Login Logout", msg);
        }

        // Stop services that runs behind
        mainPanel.stopServices();
        // Services are stopped and resources released before the switch, so this happens for
        // dispose, exit and hide alike.
        mainPanel.releaseResources();
        AppInfo.clearSession();

        // Example: closeFrame(2) disposes the window, closeFrame(3) calls System.exit(0), and
        // closeFrame(1) or any other value only hides it.
        switch (type)
        {
            case 2:
                dispose();
                break;

            case 3:
                System.exit(0);
                break;

            default:
                setVisible(false);
                break;
        }

    }

    /***
     * Call to request closing the frame. Very similar as close frame. However, it will check with the user before closing.
     ***/
    protected final void requestClose()
    {
        // The check runs on a new thread so windowClosing returns at once; nothing is closed here,
        // and at most the confirmation is shown.
        new Thread()
        {
            public void run()
            {
                JMainFrame.this.checkWizardsAndConfirmExit();
            }
        }.start();
    }

    /***
     * Shows the exit confirmation unless an open backup or restore wizard does not allow exiting.
     ***/
    private synchronized void checkWizardsAndConfirmExit()
    {
        // Only direct children of the layered pane are examined. The first backup wizard whose
        // canClose is false, or restore wizard whose canExit is false, stops the scan and
        // suppresses the confirmation without any message. The method is synchronized on the
        // frame, so overlapping close requests run one after the other.
        boolean enableExit = true;
        Component[] list = layeredPane.getComponents();
        for (Component c : list)
        {
            if (c instanceof JBackupWizardPanel)
            {
                JBackupWizardPanel w = (JBackupWizardPanel)c;
                if (!w.canClose())
                {
                    enableExit = false;
                    break;
                }
            } else if (c instanceof JRestoreWizardPanel)
            {
                JRestoreWizardPanel w = (JRestoreWizardPanel)c;
                if (!w.canExit())
                {
                    enableExit = false;
                    break;
                }
            }
        }

        // The confirm panel's onConfirm calls exit(); declining leaves the frame open.
        if (enableExit == true)
            confirmPanel.showMessage(3, 
                           UiMessages.resource.getMessage("CONFIRM_EXIT_APPLICATION_QUESTION", AppInfo.getTitle()));
    }

    //	  Primary accessors
    public final JLayeredPane getLayers()
    {
        return layeredPane;
    }

    /**
     * Creates the main frame and launches the application.
     * 
     */
    public static void launch()
    {
        // The constructor builds the main panel but shows nothing; the frame becomes visible only
        // at the end of launch.
        JMainFrame frame = new JMainFrame();

        // Test for supported platform
        boolean supportedPlatform = false;
        ProjectInfo projectInfo = ProjectContext.getProjectInfo();
        if (projectInfo != null)
        {
            // A null ProjectInfo counts as unsupported; otherwise the platform passes if either
            // the product check or the platform check succeeds.
            if (ProjectInfo.isCbpProduct() || projectInfo.isSupportedPlatform())
            { // Running on supported platform
                supportedPlatform = true;

            }
        }

        if (supportedPlatform == true)
        {
            JSplashScreen.show(UiMessages.resource.getMessage("CHECKING_LICENSE_MSG"));
            // The licence state is loaded with true here, while showMain passes false; the state
            // is applied to the main panel before any update check.
            CbUtil st = frame.mainPanel.loadState(true);
            frame.mainPanel.applyState(st.getState());

            // check if there is a new version
            if (!BackupOptions.disableUpdateCheck)
            {
                // The update check needs all four conditions: checks enabled, a licensed state, a
                // loaded profile and a valid licence. Failing any one skips it silently.
                if (st.isLicensed())
                {
                    projectInfo = ProjectContext.getProjectInfo();
                    UserProfile profile = (projectInfo != null ? projectInfo.getProfile() : null);

                    if (profile != null)
                    {
                        if (profile.getLicense().isValid())
                        {
                            JSplashScreen.show(UiMessages.resource.getMessage("CHECKING_FOR_UPDATES_MSG"));
                            try
                            {
                                // The profile's server URL, turned into text, identifies the
                                // remote profile for the update check; a null URL becomes the text
                                // null.
                                String remoteProfileId = String.valueOf(profile.getServerUrl());
                                UpdateData updateData = ProjectContext.getProjectInfo()
                                                                         .getUpdateManager()
                                                                         .checkForUpdate(remoteProfileId);
                                // A null result means no update dialog. Any exception from the
                                // check is shown in a dialog and launch continues.
                                if (updateData != null)
                                {
                                    frame.mainPanel.showUpdateDialog(frame, updateData);
                                }
                            } catch (Exception ex)
                            {
                                JMainPanel.showDialog(frame, 0, ex.getMessage());
                            }
                        }
                    }
                }
            }
        } else
        {
            // Show not-supported dialog
            JMainPanel.showDialog(frame, UiMessages.resource.getMessage("NOT_SUPPORTED_PLATFORM_MSG",
                                                                      AppInfo.getProductName(),
                                                                      AppInfo.getEdition()));
        }

        // The splash is hidden after both branches, so it never stays over the frame.
        JSplashScreen.hide();

        Component exitDialog = null;
        if (frame.layeredPane != null)
        {
            // JLayeredPane keeps its children ordered from the front, highest layer first, so
            // index 0 is the topmost component. When that component is the exit message's mask,
            // the sign-in steps below are skipped.
            exitDialog = frame.layeredPane.getComponent(0);
        }

        if ((exitDialog == null) || !(exitDialog instanceof JExitMessagePanel.JExitMessageMaskPanel))
        {
            projectInfo = ProjectContext.getProjectInfo();
            UserProfile profile = (projectInfo != null ? projectInfo.getProfile() : null);

            if (profile != null)
            {
                // When root is required, any login name other than root, compared without case,
                // gets an exit message instead of the sign-in; confirming it exits the
                // application.
                if (BackupOptions.requireRoot && !"root".equalsIgnoreCase(profile.getLoginName()))
                {
                    ProjectInfo.getResources();
                    String msg = UiMessages.resource.getMessage("COMPUTER_INFO_ERROR_REQUIRED_ROOT_TO_RUN");
                    frame.exitMessagePanel.showMessage(0, msg);
                } else
                {
                    String loginToken = profile.getLoginToken();
                    // A non-empty login token leads to the login panel; without one, only a login
                    // entry is logged.
                    if ((loginToken != null) && !"".equals(loginToken))
                    {
                        JLoginPanel loginPanel = new JLoginPanel(frame, loginToken);
                        loginPanel.display();
                    } else
                    {
                        String msg = ProjectInfo.getResources().getMessage("LOGIN_SUCCESS", profile.getLoginName());
                        projectInfo.getSystemLogger()
                                   .log("JMainFrame.login", "Login Logout", msg);
                    }
                }
            }
        }

        // The frame is shown in every case, including after the not-supported and root-required
        // messages.
        frame.setVisible(true);
    }

    /**
     * Removes a component from the frame.
     */
    public final void removeFromLayer(Component compRemove)
    {
        if ((layeredPane == null) || (compRemove == null))
            return;

        // Hiding first leaves a removed component invisible; addToLayer makes it visible again if
        // it is re-added.
        compRemove.setVisible(false);
        layeredPane.remove(compRemove);
    }

    /***
     * Adds a component to the given layer and sizes it to the layered pane.
     ***/
    protected void addToLayer(Component c, Integer layer)
    {
        // Nulls make this a no-op. Index 0 puts the component in front of others on the same
        // layer, and its bounds are copied from the layered pane so an overlay covers the whole
        // pane at the time it is added.
        if ((layeredPane == null) || (c == null) || (layer == null))
            return;

        c.setVisible(true);
        layeredPane.add(c, layer, 0);
        c.setBounds(layeredPane.getBounds());
        c.validate();
    }

    /***
     * Displays the help panel for the specific help certain resource path or helpID
     ***/
    public final void showHelpPanel(String href)
    {

        // The trimmed href is kept; null, empty or blank input does nothing.
        if ((href == null) || "".equals(href = href.trim()))
            return;

        // create the actual resource path
        href = new StringBuffer("/help/").append(CbUtil.getHelpLocale())
                                         .append("/")
                                         .append(href)
                                         .toString();

        // get the resource URL
        URL url = this.getClass().getResource(href);

        // Example: href " start.html " with help locale en becomes /help/en/start.html, looked up
        // as an absolute classpath resource. When it is missing, only a console line is printed
        // and no panel is shown.
        if (url == null)
        {
            System.out.println(new StringBuffer("[JMainFrame][showHelpPanel] Resource not found: ").append(href)
                                                                                                    .toString());
            return;
        }

        // One help panel is created lazily and reused; later calls reset it before adding it again
        // at layer 400.
        if (helpPanel == null)
            helpPanel = new JHelpPanel(this);
        else
            helpPanel.reset();

        this.addToLayer(helpPanel, LAYER_HELP);
        // The panel is added before the page loads, so a page failure leaves it on screen with
        // only a printed stack trace.
        try
        {
            helpPanel.showPage(url.toString());
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /***
     * Shows the quick start wizard if no wizard exists yet.
     ***/
    public final void showQuickStartIfNeeded()
    {
        // The quick start wizard starts only when the wizard list is null or empty; any existing
        // wizard skips it.
        ArrayList wizardList = CbUtil.listWizards();
        if (wizardList == null || wizardList.isEmpty())
        {
            JQuickStartWizard wizard = new JQuickStartWizard(this);
            wizard.start();
        }
    }

    /**
     * Shows a message in the given host using the default color.
     * 
     * @param host the host to show the message in
     * @param msg the message to show
     */
    public static void showMessage(AppFrame host, AppMessage msg)
    {
        // The application's default color is used only by the fallback dialogs in
        // showColoredMessage.
        showColoredMessage(host, AppInfo.getDefaultColor(), msg);
    }

    /**
     * Method showColoredMessage.
     * 
     * @param host AppFrame
     * @param complementColor
     * @param msg AppMessage
     */
    public static void showColoredMessage(AppFrame host, Color complementColor, AppMessage msg)
    {
        JMainFrame frame = null;
        JMainPanel mainPanel = null;
        if (host instanceof JMainFrame)
        {
            frame = (JMainFrame)host;
            mainPanel = ((JMainFrame)host).getMainPanel();
        }

        // A host that is not a JMainFrame, or one without a main panel, gets a plain dialog with
        // the message text, whatever the message type.
        if ((frame == null) || (mainPanel == null))
        {
            JMainPanel.showDialog(host, complementColor, 0, msg.getMessage());
            return;
        }

        // The first matching type decides. Error, warning and fatal messages all go to the exit
        // message panel, so confirming any of them exits the application.
        if (msg instanceof InfoMessage)
        {
            mainPanel.showInformation(host, msg.getMessage());
        } else if (msg instanceof NoticeMessage)
        {
            mainPanel.showNotice(host);
        } else if (msg instanceof DetailMessage)
        {
            mainPanel.showDetailedInformation(host, msg.getDetails());
        } else if (msg instanceof ErrorMessage)
        {
            frame.exitMessagePanel.showMessage(0, msg.getMessage());
        } else if (msg instanceof WarningMessage)
        {
            frame.exitMessagePanel.showMessage(0, msg.getMessage());
        } else if (msg instanceof FatalMessage)
        {
            frame.exitMessagePanel.showMessage(0, msg.getMessage());
        } else if (msg instanceof ExpiryMessage)
        {
            UserProfile profile = null;
            ProjectInfo projectInfo = ProjectContext.getProjectInfo();
            if (projectInfo != null)
            {
                profile = projectInfo.getProfile();
            }

            // An expiry message without a loaded profile raises an exception rather than being
            // skipped.
            if (profile == null)
                throw new RuntimeException("[JMainFrame.handleLicenseExpt] UserProfile cannot be null.");

            // Show the expiry message at most once a day
            long now = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. Example: a last check
            // 90,000,000 ms ago shows the message; one 3,600,000 ms ago skips it.
            if (now - profile.getLastLicenseCheckTime() > 24 * 60 * 60 * 1000)
            {
                ExpiryMessage m = (ExpiryMessage)msg;
                String message = m.getMessage();
                m.getDetails();

                mainPanel.showExpiryMessage(host, message, m.getOption());

                // The check time is updated before saving; a failed save is ignored, so the new
                // time then holds only in the in-memory profile.
                profile.setLastLicenseCheckTime(now);
                try
                {
                    profile.save();
                } catch (Exception ex)
                {
                }
            }
        } else if (msg instanceof ConfirmMessage)
        {
            ConfirmMessage m = (ConfirmMessage)msg;
            // Messages needing confirmation get the confirmation view; the others get a
            // notification.
            if (m.isConfirmRequired() == true)
            {
                mainPanel.showConfirmation(host);
            } else
            {
                mainPanel.showNotification(host);
            }
        } else
        { // Unknown
            // Any other message type falls back to a dialog with its text in the given color.
            JMainPanel.showDialog(host, complementColor, 0, msg.getMessage());
        }
    }

    /***
     * To show a panel at top most level.
     ***/
    public final void showInLiveLayer(Component c)
    {
        // Layer 500 is the highest used here, so the component paints above help and every other
        // overlay.
        this.addToLayer(c, LAYER_BOTTOM);
    }

    public final void showInPopupLayer(Component c)
    {
        // Layer 100, above the main panel and below the other overlays.
        this.addToLayer(c, LAYER_POPUP);
    }

    /***
     * To show a panel at middle level
     ***/
    public final void showInWizardLayer(Component c)
    {
        // Adds at layer 110, the value of LAYER_SYSTEM.
        this.addToLayer(c, new Integer(LAYER_SYSTEM.intValue()));
    }

    public final void showInSystemLayer(Component c)
    {
        // Adds at layer 300, the value of LAYER_WIZARD.
        this.addToLayer(c, LAYER_WIZARD);
    }

    public final void showInDefaultLayer(Component c)
    {
        // Offset 0 places the component at layer 310, above layer 300 and below help at 400.
        this.showInLayerOffset(c, 0);
    }

    /***
     * To show a panel at different layer with offset, suppose if any offset.
     ***/
    public final void showInLayerOffset(Component c, int offset)
    {
        // Example: offset 5 gives layer 315. An offset of 90 or more reaches or passes the help
        // layer at 400, and an offset of -11 or less falls below layer 300.
        this.addToLayer(c, new Integer(LAYER_OFFSET_BASE.intValue() + offset));
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Sizing and centering are reapplied each time the frame is made visible; hiding skips
        // them.
        if (visible)
        {
            // SET SIZE
            if (BackupOptions.isApplet)
            {
                // In applet mode the content pane asks for 770 by 700 and pack fits the frame
                // around it; otherwise CbUtil sizes the frame to 1024 by 768.
                getContentPane().setPreferredSize(new Dimension(770, 700));
                this.pack();
            } else
            {
                CbUtil.setFrameSize(this, 1024, 768);
            }

            CbUtil.centerOnScreen(this);
        }
        super.setVisible(visible);
    }

    public JMainPanel getMainPanel()
    {
        return mainPanel;
    }

    /** The main screen now shown by this frame. */
    public JMainPanel currentMainPanel()
    {
        // Returns the same panel as getMainPanel; getCloudMainPanel delegates here too.
        return getMainPanel();
    }

    public JMainPanel getCloudMainPanel()
    {
        return currentMainPanel();
    }

    /**
     * Builds the frame's main screen; called once by the constructor. Frames of an edition build
     * their own.
     */
    protected JMainPanel buildMainPanel(MainPanelContext context)
    {
        // Called from the constructor on the non-applet path; this default ignores the context
        // argument.
        return new JMainPanel(this);
    }

    protected JMainPanel createCloudMainPanel(MainPanelContext context)
    {
        // Delegates to buildMainPanel with the same context.
        return buildMainPanel(context);
    }

    /** Shows the sign-in; the main screen follows once it succeeds. */
    protected void showLoginPanel()
    {
        // A new login panel is created on each call.
        new JLoginPanel(this).showPanel();
    }

    protected void openLogin()
    {
        showLoginPanel();
    }

    /**
     * Shows the main screen without a sign-in (the profile is already loaded): the licence state
     * is loaded and applied first.
     */
    public void showMain()
    {
        // Unlike launch, the state is loaded with false, and no platform check, update check or
        // login step runs before the frame is shown.
        CbUtil st = mainPanel.loadState(false);
        mainPanel.applyState(st.getState());
        setVisible(true);
    }

    protected void initFrame()
    {
        // Initialization is the same as showMain.
        showMain();
    }

    /** The quick start after a sign-in, for a profile without backup sets. */
    public void showQuickStart()
    {
        // Delegates to showQuickStartIfNeeded, so nothing starts when wizards already exist.
        showQuickStartIfNeeded();
    }

    /**
     * Message panel that exits the application once the user confirms it.
     */
    public class JExitMessagePanel extends JMessagePanel
    {

        /**
         * Construct a message panel with the specified frame host
         * 
         * @param frameHost the frame host reference
         */
        public JExitMessagePanel(AppFrame frameHost)
        {
            super(frameHost);
        }

        /**
         * Creates a new mask panel instance
         */
        @Override
        protected final JMaskPanel createMaskPanel()
        {
            // launch looks for this mask type at the front of the layered pane to tell that an
            // exit message is showing.
            return new JExitMessageMaskPanel();
        }

        /***
         * Exits the application.
         ***/
        @Override
        protected final void onConfirm()
        {
            // Confirming ends the JVM through closeFrame(3).
            JMainFrame.this.exit();
        }

        @Override
        public final void showMessage(int optionToDisplay, String errorMsg, boolean bgMaskOn)
        {
            // OK and CANCEL labels are set on each show so they follow the current message
            // resource.
            super.confirmButton.setButtonText(UiMessages.resource.getMessage("OK"));
            super.cancelButton.setButtonText(UiMessages.resource.getMessage("CANCEL"));

            super.showMessage(optionToDisplay, errorMsg, bgMaskOn);
        }

        /**
         * A mask panel used to mask the {@link JMainFrame}.
         */
        public class JExitMessageMaskPanel extends JMaskPanel
        {

            /**
             * Basic constructor
             */
            public JExitMessageMaskPanel()
            {
                super();
            }
        }
    }
}
