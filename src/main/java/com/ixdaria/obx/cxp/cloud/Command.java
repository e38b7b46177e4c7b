/*
 * Holds one named command with its working directory and a type string, as a repeatable config
 * key. preWrite and postRead map the five fields to and from the keys id, name, command,
 * working-dir and type, equals compares all five, and copy, copyTo and clone give a separate
 * object with the same values, id included.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class Command extends Key {

    private String id;

    private String name;

    private String command;

	private String workingDir;

    private String type;

    public Command() { this("", "", "", ""); }
    
    public Command(String name, String command, String workingDir, String type) {
        // Without an explicit id, the current time in milliseconds becomes the id as a decimal
        // string; the no-argument constructor also comes through here with empty strings.
        this(Long.toString(System.currentTimeMillis()), name, command, workingDir, type);
    }

    public Command(String id, String name, String command, String workingDir, String type) {

        super("com.ixdaria.obx.cxp.cloud.Command");
        // Set true so the key may appear more than once; copyTo copies the flag.
        setAllowMultiple(true);

        this.id = id;
        this.name = name;
        this.command = command;
        this.workingDir = workingDir;
        this.type = type;
    }

     public final String getId() { return id; }

     public final String getName() { return name; }

     public final String getCommand() { return command; }

     public final String getWorkingDir() { return workingDir; }

     public final String getType() { return type; }

	protected void preWrite() {
	
		// Old values are cleared so that the key holds only the five written below.
		clearValues();
		updateValue("id", id);
		updateValue("name", name);
		updateValue("command", command);
		updateValue("working-dir", workingDir);
		updateValue("type", type);
	}


	protected void postRead() throws ConfigException {

		id = getStringValue("id");
		name = getStringValue("name");
		command = getStringValue("command");
		workingDir = getStringValue("working-dir");
		type = getStringValue("type");
	}

	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof Command))
			return false;

		Command comm = (Command)obj;
		if (!StringSplitter.isEqual(id, comm.id))
			return false;
		if (!StringSplitter.isEqual(name, comm.name))
			return false;
		if (!StringSplitter.isEqual(command, comm.command))
			return false;
		if (!StringSplitter.isEqual(workingDir, comm.workingDir))
			return false;
		if (!StringSplitter.isEqual(type, comm.type))
			return false;

		return true;
	}

	public String toString() {

		return new StringBuffer("Command: ").append("ID = ").append(id).append(", Name = ")
			.append(name).append(", Command = ").append(command).append(", Working Dir = ").append(workingDir)
			.append(", Type = ").append(type).toString();
	}

	public final Command copy() { return copyTo(new Command()); }

    public final Command copyTo(Command dest) {

		// A null destination yields a fresh copy instead of an error.
		if (dest == null)
			return copy();

		dest.setAllowMultiple(this.isAllowMultiple());
		dest.id = this.id;
		dest.name = this.name;
		dest.command = this.command;
		dest.workingDir = this.workingDir;
		dest.type = this.type;

		return dest;
	}

	public Object clone() { return copy(); }
}
