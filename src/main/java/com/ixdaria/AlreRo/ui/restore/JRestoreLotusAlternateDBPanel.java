/*
 * Provides a restore panel where the user chooses a notes.ini path and then sees one row per
 * restore file, each with an editable file name and a target directory under a data directory
 * derived from that notes.ini. The constructor checks the restore location and builds the fixed
 * widgets; refresh(), or the refresh handler on the notes.ini item, calls loadDatabases.
 * loadDatabases computes destinationDirectory, fills the per-file arrays and rebuilds the rows
 * through layoutPathRows. getDatabasePathMap later reads those arrays back and checks them. The
 * arrays are parallel by restore-file index, and the rows panel is shown only after a load has
 * filled them.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.IRestorePanel;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.AlreRo.uicomponent.ErrorHandler;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.alrero.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JNotesIniPathItem;
import com.ixdaria.alrero.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.uicomponent.IIxdariaComponent;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.LotusUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class JRestoreLotusAlternateDBPanel extends JPanel implements IRestorePanel, IIxdariaComponent
{
	/**
	 * Must wrap a LotusRestoreLocation, as the constructor enforces; getBackupSet().getType()
	 * chooses between the two LotusBackupManager factories used for the default notes.ini path and
	 * for the data directory.
	 */
	private RestoreSettings restoreLocation = null;
	/**
	 * The four widget arrays and the three String arrays below share one index per element of
	 * restoreFiles; loadDatabases reallocates them, and they stay null until a load reaches that
	 * point.
	 */
	private JPanel[] originalNamePanels;
	private JPanel[] newLocationPanels;
	private JIxdariaTextField[] filenameFields;
	private JFilePathItem[] directoryPathItems;
	
	/**
	 * Parent paths that start with this prefix are mapped below destinationDirectory after the
	 * prefix is trimmed off; an empty value makes loadDatabases return before building any rows.
	 */
	private String backupRootPath = "";     // /Lotus
	/**
	 * Stays "" until a load sets it from the manager's getDataDir(); every chosen physical
	 * directory must start with this string.
	 */
	private String destinationDirectory = "";   // C:\Lotus\Domino\Data 
	
	private String[] parentPaths;    // [C:/Lotus/Domino/Data, C:/Lotus/Domino/Data/Hello/World/a]
	private String[] fileNames;      // [names.nsf           , log.nsf                ]
	/**
	 * Taken from the last dot of the original name, or "" when there is none; the edited file name
	 * must keep this ending.
	 */
	private String[] fileExtensions; // [.nsf                , .nsf                   ]
	private ErrorHandler errorHandler;
	private ArrayList<RestoreFile> restoreFiles;

    private JPanel jAllDataPathPanel;
    private JSectionTitleLabel sectionTitleLabel;
    private JIxdariaScrollablePanel scrollablePanel;
    private JIxdariaScrollPane scrollPane;
    private JFixedWidthPanel fixedWidthPanel;
    private JNotesIniPathItem notesIniPathItem;
    private JIxdariaTextLabel notesIniPathLabel;
    private JPanel jLotusPathPanel;
    private JPanel jNewLocationHeaderPanel;
    private JIxdariaTextLabel physicalDirectoryLabel;
    private JPanel jOriginalNameHeaderPanel;
    private JIxdariaTextLabel filenameLabel;

	
	public JRestoreLotusAlternateDBPanel(ErrorHandler errorHandler, RestoreSettings restoreLocation, ArrayList<RestoreFile> restoreFiles, String backupRootPath)
	{
		// Rejects every other location type with an unchecked exception before any field is
		// assigned, so no partly set up panel is returned.
		if (!(restoreLocation.getRestoreLocation() instanceof LotusRestoreLocation))
			throw new RuntimeException("[JOracleTreeRestorer] RestoreLocation.Lotus is required.");

		this.errorHandler = errorHandler;
		this.restoreLocation = restoreLocation;
		this.backupRootPath = backupRootPath;
		this.restoreFiles = restoreFiles;

		// A failure while building the widgets is only printed, so the panel may come back partly
		// built.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds the fixed widget tree. The title goes north and a scroll pane goes in the center; the
	 * scroll pane holds a fixed-width panel with the notes.ini picker above a grid of two header
	 * cells. The grid stays hidden until database rows exist.
	 */
	private void jbInit() throws Exception
	{
	    sectionTitleLabel = new JSectionTitleLabel();
        scrollPane = new JIxdariaScrollPane();
	    scrollablePanel = new JIxdariaScrollablePanel();
	    fixedWidthPanel = new JFixedWidthPanel();
	    jLotusPathPanel = new JPanel();
	    notesIniPathLabel = new JIxdariaTextLabel();
        notesIniPathItem = new JNotesIniPathItem();
	    jAllDataPathPanel = new JPanel();
	    jOriginalNameHeaderPanel = new JPanel();
	    filenameLabel = new JIxdariaTextLabel();
	    jNewLocationHeaderPanel = new JPanel();
	    physicalDirectoryLabel = new JIxdariaTextLabel();
	    
	    setOpaque(false);
	    setLayout(new BorderLayout());
	    
	    sectionTitleLabel.setForeground(RESTORE_SECTION_COLOR);
	    sectionTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
	    // These literal texts are replaced by the localized messages set further down in this
	    // method.
	    sectionTitleLabel.setText("Alternate Database");
	    add(sectionTitleLabel, BorderLayout.NORTH);
	    
	    scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
	    // With horizontal scrolling off, the fixed-width panel decides the content width rather
	    // than a scroll bar.
	    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    
	    scrollablePanel.setLayout(new GridBagLayout());
	    
	    fixedWidthPanel.setLayout(new BorderLayout(0, 15));
	    
	    jLotusPathPanel.setOpaque(false);
	    jLotusPathPanel.setLayout(new BorderLayout(0, 4));
	    
	    notesIniPathLabel.setText("Path to notes.ini");
	    jLotusPathPanel.add(notesIniPathLabel, BorderLayout.NORTH);
	    jLotusPathPanel.add(notesIniPathItem, BorderLayout.CENTER);
	    
	    fixedWidthPanel.add(jLotusPathPanel, BorderLayout.NORTH);
	    
	    jAllDataPathPanel.setOpaque(false);
	    jAllDataPathPanel.setLayout(new GridBagLayout());
	    
	    jOriginalNameHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
	    jOriginalNameHeaderPanel.setOpaque(false);
	    jOriginalNameHeaderPanel.setLayout(new BorderLayout());
	    
	    filenameLabel.setText("Filename");
	    jOriginalNameHeaderPanel.add(filenameLabel, BorderLayout.CENTER);
	    
	    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        jAllDataPathPanel.add(jOriginalNameHeaderPanel, gridBagConstraints1);
        
        jNewLocationHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        jNewLocationHeaderPanel.setOpaque(false);
        jNewLocationHeaderPanel.setLayout(new BorderLayout());
        
        physicalDirectoryLabel.setText("Physical directory");
        jNewLocationHeaderPanel.add(physicalDirectoryLabel, BorderLayout.CENTER);
        
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        // Column 1 never gets a component, so it takes no width, and this header sits directly
        // right of the filename column, taking all extra width through weightx.
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints2.weightx = 1.0;
        jAllDataPathPanel.add(jNewLocationHeaderPanel, gridBagConstraints2);
	    
	    fixedWidthPanel.add(jAllDataPathPanel, BorderLayout.CENTER);
	    
	    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	    gridBagConstraints3.gridx = 0;
	    gridBagConstraints3.gridy = 0;
	    // Vertical fill with both weights at 1 stretches the content to the viewport height, while
	    // its width comes from the fixed-width panel, which is centered.
	    gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
	    gridBagConstraints3.weightx = 1.0;
	    gridBagConstraints3.weighty = 1.0;
	    scrollablePanel.add(fixedWidthPanel, gridBagConstraints3);
	    
	    scrollPane.setViewportView(scrollablePanel);
	    add(scrollPane, BorderLayout.CENTER);
	    
	    // Hidden until loadDatabases builds the rows; getDatabasePathMap treats a hidden grid as
	    // "no databases loaded".
	    setDataPathVisible(false);
	    
	    sectionTitleLabel.setText(UiMessages.messages.getMessage("ALTERNATE_DATABASE"));
	    notesIniPathLabel.setText(UiMessages.messages.getMessage("PATH_TO_NOTES_INI"));
	    filenameLabel.setText(UiMessages.messages.getMessage("FILENAME"));
	    physicalDirectoryLabel.setText(UiMessages.messages.getMessage("PHYSICAL_DIRECTORY"));
	    
	    // add listener
	    notesIniPathItem.setRefreshHandler(
                new JFilePathItem.IRefreshHandler()
                {
                    public void refresh()
                    {
                    	// Editing the notes.ini path reloads the rows, and failures reach the
                    	// error handler instead of only being printed as in refresh().
                    	loadDatabasesOrReportError(JRestoreLotusAlternateDBPanel.this);
                    }
                }
	            );
	}
	
	/**
	 * Any path the user typed is replaced by the default before the rows are rebuilt; exceptions
	 * are only printed.
	 */
	public final void refresh()
	{
	    try
	    {
	        notesIniPathItem.setPath(getDefaultNotesIniPath());
	    	loadDatabases();
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}
	
	public final String getNotesIniPath()
	{
		return notesIniPathItem.getPath();
	}
	
	/**
	 * Holds the value from the last load that got as far as reading the data directory, or ""
	 * before that.
	 */
	public final String getDestinationDirectory()
	{
		return destinationDirectory;
	}
	
	/**
	 * Get database path map
	 * 
	 * @return database path map (key is original path; value is new path)
	 * @throws Exception
	 */
	public final Map<String, String> getDatabasePathMap() throws Exception
	{
    	// Checks run in a fixed order and the first failure throws a localized message. First
    	// notes.ini must be non-blank and the rows must be visible. Then, per row, the name must
    	// be non-blank, longer than its extension and end with it, and the directory must be
    	// non-blank and start with destinationDirectory.
    	if (notesIniPathItem == null || notesIniPathItem.getPath().trim().length() <= 0)
    	{
    		throw new Exception(UiMessages.messages.getMessage("NOTES_INI_PATH_CANNOT_BE_LEFT_BLANK"));
    	}
    
    	if (!jAllDataPathPanel.isVisible())
    	{
    		throw new Exception(UiMessages.messages.getMessage("DATABASE_FILENAME_ERROR_MSG"));
    	}
        
        // fileNames and the widget arrays were allocated together with the same length, so one
        // index covers all of them.
        for (int i = 0; i < fileNames.length; i++)
        {
    		if (filenameFields[i] == null || "".equals(filenameFields[i].getValue().trim()))
            {
                throw new Exception(UiMessages.messages.getMessage("FILENAME_CANNOT_BE_LEFT_BLANK"));
            }
            
    		String filename = filenameFields[i].getValue().trim();
    		// With extension ".nsf", the name ".nsf" has length 4 <= 4 and is rejected, while
    		// "a.nsf" has length 5 and passes; a name without a dot has extension "", so any
    		// non-blank name passes both checks.
    		if (filename.length() <= fileExtensions[i].length())
            {
                throw new Exception(UiMessages.messages.getMessage("FILENAME_ERROR_MSG", filename));
            }
            if (!filename.endsWith(fileExtensions[i]))
            {
                throw new Exception(UiMessages.messages.getMessage("FILENAME_EXTENSION_ERROR_MSG", filename));
            }
    		
    		if (directoryPathItems[i] == null || "".equals(directoryPathItems[i].getPath().trim()))
            {
                throw new Exception(UiMessages.messages.getMessage("PHYSICAL_DIRECTORY_CANNOT_BE_LEFT_BLANK"));
            }
    		
    		String phrysicalDirectoryPath = directoryPathItems[i].getPath();
            // This is a plain, case-sensitive string prefix test, so "C:\data2" passes when
            // destinationDirectory is "C:\data".
            if (!phrysicalDirectoryPath.startsWith(destinationDirectory))
            {
                throw new Exception(UiMessages.messages.getMessage("PHYSICAL_DIRECTORY_ERROR_MSG", phrysicalDirectoryPath) + "\n"
                        + UiMessages.messages.getMessage("FILE_MUST_BE_UNDER_DIRECTORY_MSG", destinationDirectory));
            }
        }
    	
        // Keys are original full paths and values are new full paths; containsValue scans every
        // value, so each duplicate check costs time linear in the rows already added.
        Map<String, String> databasePathMap = new HashMap<String, String>();
        
        for (int i = 0; i < filenameFields.length; i++)
        {
        	File srcpath = new File(parentPaths[i], fileNames[i]);
        	File destpath = new File(directoryPathItems[i].getPath(), filenameFields[i].getValue());
        	
        	// Two rows that resolve to the same destination path string are rejected; the
        	// comparison is on File.getPath() text, so different case or separators count as
        	// different.
        	if (databasePathMap.containsValue(destpath.getPath()))
        	{
        	    throw new Exception(UiMessages.messages.getMessage("DUPLICATED_DB_PATH_EXISTS_MSG", destpath.getPath()));
        	}
        	
            databasePathMap.put(srcpath.getPath(), destpath.getPath());
        }
        
    	return databasePathMap;
	}
	
    private void setDataPathVisible(boolean visible)
    {
    	jAllDataPathPanel.setVisible(visible);
    }
    
	/**
	 * Get default notes.ini path.
	 * @return default notes.ini path, e.g. C:/Lotus/Domino/Data/notes.ini
	 */
	private String getDefaultNotesIniPath()
	{
        // Stays "" when the manager call throws, because the exception is swallowed.
        String notesIniPath = "";
        try
        {
            // The backup-set type string picks which manager supplies the default notes.ini; any
            // other type uses getNotesDefaultNotesIniPath.
            if ("Lotus Domino".equals(restoreLocation.getBackupSet().getType()))
            {
                notesIniPath = LotusBackupManager.getDominoDefaultNotesIniPath(true); 
            }
            else
            {
                notesIniPath = LotusBackupManager.getNotesDefaultNotesIniPath(true);
            }
        }
        catch (Exception ex)
        {
        }
        return notesIniPath;
	}
	
	
	/**
	 * Rebuilds the rows from notes.ini, backupRootPath and restoreFiles. Any missing input makes
	 * it return early with the grid hidden. The arrays from an earlier load are then left in place
	 * but unused.
	 */
	private void loadDatabases()
    {
        // Hiding first means every early return below leaves getDatabasePathMap refusing to build
        // a map.
        setDataPathVisible(false);
        
        // get notes.ini path
        if (notesIniPathItem == null || notesIniPathItem.getPath().length() <= 0)
        {
            return;
        }
        
        if (backupRootPath == null || "".equals(backupRootPath))
        {
        	return;
        }
        
        // get restore file list
        if (restoreFiles == null || restoreFiles.size() <= 0)
        {
        	return;
        }
        
        // get Restore Destination (e.g. C:/Lotus/Domino/Data)
        if ("Lotus Domino".equals(restoreLocation.getBackupSet().getType()))
        {
            LotusBackupManager dominoManager = null;
            String npath = notesIniPathItem.getPath();
            if (npath != null && !"".equals(npath))
            {
                // The second argument is the negation of BackupOptions.customDataDir, passed
                // through as it stands; the returned manager's getDataDir() becomes the root for
                // all suggested paths.
                dominoManager = LotusBackupManager.getDominoManager(npath, !BackupOptions.customDataDir);
                destinationDirectory = dominoManager.getDataDir();
            }
            else
            {
                destinationDirectory = null;
            }
        }
        else
        {
            LotusBackupManager notesManager = null;
            String npath = notesIniPathItem.getPath();
            if (npath != null && !"".equals(npath))
            {
                notesManager = LotusBackupManager.getNotesManager(npath, !BackupOptions.customDataDir);
                destinationDirectory = notesManager.getDataDir();
            }
            else
            {
                destinationDirectory = null;
            }
        }
        
        // An empty or null data directory stops the load here, after the directory field was
        // already overwritten.
        if (destinationDirectory == null || "".equals(destinationDirectory))
        {
            return;
        }
        
        // fill the required info for each database
        fileNames = new String[restoreFiles.size()];
		fileExtensions = new String[restoreFiles.size()];
		parentPaths = new String[restoreFiles.size()];
        filenameFields = new JIxdariaTextField[restoreFiles.size()];
        originalNamePanels = new JPanel[restoreFiles.size()];
        newLocationPanels = new JPanel[restoreFiles.size()];
        directoryPathItems = new JFilePathItem[restoreFiles.size()];
        
        // Every path chosen so far in this load is handed to findAvailablePath, so each file's
        // suggestion is made with the earlier picks in view.
        ArrayList<String> unavailablePaths = null;
        unavailablePaths = new ArrayList<String>();
        
        for (int i = 0; i < restoreFiles.size(); i ++)
        {
            String parentPath = restoreFiles.get(i).getParent();
            String fileName   = restoreFiles.get(i).getName();
            
            String relativePath = parentPath;
            // Parents outside backupRootPath are re-rooted under destinationDirectory. Colons
            // become underscores, a leading pair of backslashes becomes "__" plus a separator, and
            // a leading separator is ensured. With separator "\" and destination "C:\data\",
            // parent "D:\mail" becomes "C:\data\D_\mail", and "\\srv\share" becomes
            // "C:\data\__\srv\share".
            if (!relativePath.startsWith(backupRootPath))
            {
            	relativePath = StringUtil.replaceAll(relativePath, ":", "_");
                if (relativePath.startsWith("\\\\"))
                {
                    relativePath = "__" + File.separator + relativePath.substring(2);
                }
                if (!relativePath.startsWith(File.separator))
                {
                	relativePath = File.separator + relativePath;
                }
                if (destinationDirectory != null && !"".equals(destinationDirectory))
                {
                	relativePath =  StringUtil.trimTrailing(destinationDirectory, File.separator) + relativePath;
                }
            }
            else
            {
            	// An empty remainder means the parent was the backup root itself, so the file goes
            	// straight into destinationDirectory.
            	relativePath = StringUtil.trimLeading(relativePath, backupRootPath);
                if ("".equals(relativePath))
                {
                	relativePath = destinationDirectory;
                }
                else if (destinationDirectory.endsWith(File.separator))
                {
                	if (relativePath.startsWith(File.separator))
                		relativePath = destinationDirectory + relativePath.substring(1);
                	else
                		relativePath = destinationDirectory + relativePath;
                }
                else
                {
                	if (relativePath.startsWith(File.separator))
                		relativePath = destinationDirectory + relativePath;
                	else
                		relativePath = destinationDirectory + File.separator + relativePath;
                }
            }
            
            String parentPathTO = relativePath;
            String aFilePath = new File(parentPathTO, fileName).getAbsolutePath();
            String availableFilePath = LotusUtils.findAvailablePath(aFilePath, unavailablePaths);
            
            // The suggested path is split so that its directory seeds the path item and its file
            // name seeds the text field; the extension is still taken from the original name, so
            // renaming cannot change it.
            String destinationParentPath = PathUtil.getParentPath(availableFilePath);
            String destinationFSS = PathUtil.getFileName(availableFilePath);
            
            // Recorded before the next file is handled, so later suggestions see this one.
            unavailablePaths.add(availableFilePath);
            
            parentPaths[i] = parentPath;
            fileNames[i] = fileName;
			fileExtensions[i] = getExtension(fileName);
			// filenameFields
			filenameFields[i] = new JIxdariaTextField();
	        filenameFields[i].setValue(destinationFSS);
	        filenameFields[i].setPreferredSize(new Dimension(200, 32));
	        originalNamePanels[i] = new JPanel();
			originalNamePanels[i].setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
	        originalNamePanels[i].setLayout(new BorderLayout());
			originalNamePanels[i].setOpaque(false);
	        originalNamePanels[i].add(filenameFields[i]);
			// path
			directoryPathItems[i] = new JFilePathItem(UiMessages.messages.getMessage("FILE_CHOOSER_TITLE", destinationFSS));
	        directoryPathItems[i].setBrowseButtonText(UiMessages.messages.getMessage("BROWSE"));
	        directoryPathItems[i].setPath(destinationParentPath);
	        newLocationPanels[i] = new JPanel();
	        newLocationPanels[i].setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
	        newLocationPanels[i].setLayout(new BorderLayout());
	        newLocationPanels[i].setOpaque(false);
	        newLocationPanels[i].add(directoryPathItems[i]);
        }
        // Rows are laid out only after every array slot is filled, because layoutPathRows reads
        // all of them by index.
        layoutPathRows();
        
        setDataPathVisible(true);
    }
    
	/**
	 * Returns the text from the last dot on, for example "a.b.nsf" gives ".nsf" and "README" gives
	 * "".
	 */
	private static String getExtension(String filename)
	{
		String fileExtension = "";

		if (filename.contains("."))
		{
			fileExtension = filename.substring(filename.lastIndexOf("."));
		}
		return fileExtension;
	}
	
    private void layoutPathRows()
    {
        // Removing everything and re-adding both headers lets a reload replace all earlier rows
        // rather than append to them.
        jAllDataPathPanel.removeAll();
        
        // One Insets object is reused and changed between adds; this works because GridBagLayout
        // stores a clone of each constraints object, including its insets.
        Insets inset = new Insets(4, 0, 0, 4);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = inset;
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        jAllDataPathPanel.add(jOriginalNameHeaderPanel, gridBagConstraints1);
        
        inset.set(4, 0, 0, 0);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.insets = inset;
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints2.weightx = 1.0;
        jAllDataPathPanel.add(jNewLocationHeaderPanel, gridBagConstraints2);
        
        for (int i = 0; i < newLocationPanels.length; i ++)
        {
            inset.set(4, 0, 0, 4);
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.insets = inset;
            gridBagConstraints3.gridx = 0;
            // Rows use even grid rows 2, 4, 6, and so on (i = 0 gives 2, i = 2 gives 6); the odd
            // rows hold no component and take no height.
            gridBagConstraints3.gridy = (i + 1) << 1;
            gridBagConstraints3.anchor = GridBagConstraints.WEST;
            jAllDataPathPanel.add(originalNamePanels[i], gridBagConstraints3);
            inset.set(4, 0, 0, 0);
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.insets = inset;
            gridBagConstraints4.gridx = 2;
            gridBagConstraints4.gridy = (i + 1) << 1;
            gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints4.anchor = GridBagConstraints.FIRST_LINE_START;
            gridBagConstraints4.weightx = 1.0;
            jAllDataPathPanel.add(newLocationPanels[i], gridBagConstraints4);
        }
        
        // Re-applying the UI delegate revalidates and repaints the panel after its children
        // changed.
        updateUI();
    }
    
    /**
     * Loads the databases of the restore destination; any failure is reported through the error handler.
     */
	static void loadDatabasesOrReportError(JRestoreLotusAlternateDBPanel jRestoreLotusAlternateDBPanel)
	{
	    try
	    {
	    	jRestoreLotusAlternateDBPanel.loadDatabases();
	    }
	    catch (Exception ex)
	    {
	    	// Always reports code 0 with the exception message, which may be null for exceptions
	    	// created without one.
	    	jRestoreLotusAlternateDBPanel.errorHandler.handleError(
	    	        0,
	    	        ex.getMessage()
	    	        );
	    }
	}
}
