/*
 * Joins a text field and a browse button in one panel and reports path changes through a single
 * refresh callback. Enter, loss of focus and an approved file chooser all lead to pathEntered. It
 * compares the field with the last reported path, so the handler fires once for each real change.
 * setPath also updates that remembered path, so a path set from code never triggers a refresh.
 * Subclasses choose what the chooser picks by overriding getSelectionMode.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A path field with a browse button. A path typed in (on Enter or when the field loses focus)
 * or chosen in the file chooser is handed to the refresh handler.
 */
public class JFilePathItem extends JPanel
{
	public interface IRefreshHandler
	{
		void refresh();
	}

	private final String chooserTitle;
	protected final JIxdariaTextField pathField = new JIxdariaTextField();
	private final JIxdariaButton browseButton = new JIxdariaButton("...")
	{
		protected void onButtonClick(MouseEvent evt)
		{
			browse();
		}
	};
	private IRefreshHandler refreshHandler;
	/**
	 * Starts empty, so leaving a field that is still empty does not call the handler.
	 */
	private String lastPath = "";

	public JFilePathItem(String chooserTitle)
	{
		this.chooserTitle = chooserTitle;
		setOpaque(false);
		setLayout(new BorderLayout(4, 0));
		add(pathField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);

		pathField.addActionListener(e -> pathEntered());
		pathField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				pathEntered();
			}
		});
	}

	/** What the file chooser picks: folders here. */
	protected int getSelectionMode()
	{
		return JFileChooser.DIRECTORIES_ONLY;
	}

	private void browse()
	{
		JFileChooser chooser = new JFileChooser(getPath());
		chooser.setDialogTitle(chooserTitle);
		chooser.setFileSelectionMode(getSelectionMode());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			// The chosen path goes into the field first, because pathEntered reads it back through
			// getPath.
			pathField.setText(chooser.getSelectedFile().getPath());
			pathEntered();
		}
	}

	/** The handler is told only when the path differs from the one it was last told of. */
	private void pathEntered()
	{
		String path = getPath();
		if (path.equals(lastPath))
		{
			return;
		}
		lastPath = path;
		// Without a handler the new path is still remembered, so a handler set later hears only of
		// changes made after that.
		if (refreshHandler != null)
		{
			refreshHandler.refresh();
		}
	}

	public final void setRefreshHandler(IRefreshHandler refreshHandler)
	{
		this.refreshHandler = refreshHandler;
	}

	public final void setBrowseButtonText(String text)
	{
		browseButton.setButtonText(text);
	}

	public final String getPath()
	{
		return pathField.getText();
	}

	public final void setPath(String path)
	{
		pathField.setText(path == null ? "" : path);
		// Read back from the field rather than taken from the argument, so a null path is
		// remembered as "", the same as the field shows.
		lastPath = getPath();
	}
}
