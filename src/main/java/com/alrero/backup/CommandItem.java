/*
 * Shows a command as a list row with a fixed 32px icon. Its name and its "working directory,
 * command" description are both read from the wrapped `Command`.
 */
package com.alrero.backup;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.Command;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CommandItem extends ListItem
{
	private static final Icon item_cmdLineToolIcon = new ImageIcon(CommandItem.class.getResource("/images/item_cmdLineTool_32.png"));
	
	public CommandItem(Command cmd)
	{
		super(cmd.getName(), describeCommand(cmd), cmd);
		this.setIcon(item_cmdLineToolIcon);
	}
	
	public final Command getCommand()
	{
		return (Command)object;
	}
	
	public final String getName()
	{
		Command cmd = (Command)object;
		return cmd.getName();
	}
	
	public final String getDescription()
	{
		// The description is rebuilt on each call, so edits to the command's working directory or
		// command text show at once.
		return describeCommand((Command)this.object);
	}
	
	private static String describeCommand(Command cmd)
	{
		// Produces "<WORKING_DIRECTORY message>: dir, <COMMAND message>: cmd", with both labels
		// taken from the UI message bundle.
		return new StringBuffer().append(UiMessages.bundle.getMessage("WORKING_DIRECTORY"))
		.append(": ")
		.append(cmd.getWorkingDir())
		.append(", ")
		.append(UiMessages.bundle.getMessage("COMMAND"))
		.append(": ")
		.append(cmd.getCommand())
		.toString();
	}
}
