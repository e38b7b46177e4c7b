package com.alrero.backupcmd;

import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.ani.util.WinProcess;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Starts external processes and either passes their output and error lines to a LineListener or
 * collects them into a CommandResult.
 */
public final class LineCommand
{
    static
    {
        // The returned value is discarded.
        System.getProperty("os.name");
    }

	/**
	 * Executes an external command given as one line, arguments separated by space(s).
	 * The environment is not passed on to the process.
	 *
	 * @param command command name and arguments
	 * @param environment not used
	 * @param directory working directory, can be null
	 * @param listener receives the output lines and the exit code, can be null
	 * @return the exit code of the command
	 */
	public static int runCommand(String command, String[] environment, File directory, LineListener listener) throws java.io.IOException, java.lang.InterruptedException
	{
		return run(splitCommand(command), null, directory, listener, true, null);
	}

    /**
     * Runs a sequence of arguments instead of a command line.
     * The environment is not passed on to the process.
     */
    public static int runArgs(String[] aArgs, String[] environment, File directory, LineListener listener) throws java.io.IOException, InterruptedException
    {
        return run(aArgs, null, directory, listener, true, null);
    }

    public static int runDetached(String aArgs[], String aEnvironment[], File directory, LineListener listener, boolean reportExit) throws java.io.IOException, InterruptedException
    {
        // Passes false whatever reportExit says, so the call returns 0 at once and the exit code
        // reaches the listener from the output reader thread.
        return run(aArgs, aEnvironment, directory, listener, false, null, null, null, null);
    }

    private static int run(String aArgs[], String aEnvironment[], File directory, LineListener listener, boolean reportExit, String aInput) throws java.io.IOException, InterruptedException
    {
        return run(aArgs, aEnvironment, directory, listener, reportExit, null, null, null, aInput);
    }

	public static int runAsUser(String aArgs[], String aEnvironment[], File directory, LineListener listener, boolean reportExit, String userName, String domainName, String password) throws IOException, InterruptedException
    {
		// Like runDetached, it never waits, and the exit code is reported by the output reader
		// thread.
		return run(aArgs, aEnvironment, directory, listener, false, userName, domainName, password, null);
    }

    private static int run(String aArgs[], String aEnvironment[], File directory, LineListener listener, boolean reportExit, String userName, String domainName, String password, String aInput) throws java.io.IOException, InterruptedException
    {
        Process p;

        // Null or empty arguments return -1 without starting a process.
        if(aArgs == null || aArgs.length == 0)
            return -1;

        p = createProcess(aArgs, aEnvironment, directory, userName, domainName, password);
        
        return awaitProcess(p, listener, reportExit, aInput);
    }

    /**
     * Both reader threads start before any input is written, so output and error are drained while
     * the process runs.
     */
    private static int awaitProcess(Process p, LineListener listener, boolean reportExit, String aInput) throws java.io.IOException, InterruptedException
    {
        int iExit;
        Thread tErrorReader, tOutputReader;
        Sleeper sleeper = new Sleeper();

        sleeper.sleep(125);
        tErrorReader = new Thread(new ErrorStreamReader(p, listener), "[LineCommand.execute][ReadErrorStream][1]");
        tErrorReader.start();
        tOutputReader = new Thread(new OutputStreamReader(p, listener, reportExit), "[LineCommand.execute][ReadOutputStream][1]");
        tOutputReader.start();
        sleeper.sleep(125);
        writeToConsole(p, aInput);
        // Returns 0 without waiting. OutputStreamReader then reports the exit and closes
        // WinProcess handles.
        if(!reportExit)
            return 0;
        // The reader wait after this has no limit except on Win9x, where 31 rounds of 500 ms give
        // about 15.5 s.
        iExit = p.waitFor();
        // wait until the reader threads are finished (at most 31 rounds on Win9x)
        for(int iCount = 0; (tErrorReader.isAlive() || tOutputReader.isAlive()) && (!AppConfig.isWin9x || iCount <= 30); iCount++)
            sleeper.sleep(500);

        // Called after the readers finish, or after the Win9x limit, so the listener normally gets
        // all lines before the exit code.
        if(listener != null )
            listener.onExit(new Integer(iExit));

        // explicitly close the handles of a WinProcess
        try
        {
        	// Handle close failures go to the listener as an output line and are not thrown.
        	if (p instanceof WinProcess)
        	{
        		((WinProcess)p).closeHandles();
        	}
        }
        catch (IOException ex)
        {
            if( listener != null )
                listener.onOutput("[" + ex.toString() + "] " + ex.getMessage());
        }
        
        return iExit;
    }

	/**
	 * Windows only. Always returns 0, because the exit code goes to the listener from the reader
	 * thread.
	 */
	public static int runAsSession(String aArgs[], String aEnvironment[], File directory, LineListener listener, boolean reportExit, long aSession) throws java.io.IOException, InterruptedException
    {
        Process p;
    	long session = aSession;

        if (aArgs == null || aArgs.length == 0)
            return -1;

        if (!RegistryReader.isSupported)
            throw new IOException("[LineCommand.createProcess] WindowsUtil not supported for ExecuteAs operation");

        // A missing directory becomes an empty working directory string.
        if (directory != null && !directory.exists())
            directory = null;

        RegistryReader util;
        StringBuffer cmd;
        String workingDir;

        workingDir = (directory == null) ? "" : directory.getAbsolutePath();

        cmd = new StringBuffer();
        for(int i=0; i<aArgs.length; i++)
        {
            String arg = aArgs[i];

            // Arguments with a space are quoted and their quotes escaped: a "b" c becomes "a \"b\"
            // c". Every argument is followed by a space, so the line ends with one.
            if(arg.indexOf(' ') == -1)
            {
                cmd.append(arg).append(' ');
            }
            else
            {
                if(arg.indexOf('"') != -1)
                    arg = StringSplitter.replace(arg, "\"", "\\\"");

                cmd.append('"').append(arg).append("\" ");
            }
        }

        util = new RegistryReader();
        p = util.createProcessAsUserSession(null, cmd.toString(), aEnvironment, workingDir, session);

        return awaitProcess(p, listener, false, null);
    }

    /**********************************************************
	 CAPTURE process output
	 **********************************************************/

	/**
	 * Captures the output of an external command given as one line.
	 * The environment and the directory are not passed on to the process.
     *
	 * @param command The command line to execute.
	 * @param environment not used
     * @param directory not used
     * @return CommandResult object holding output of the executed command
	 */
    public static CommandResult runCapture(String command, String[] environment, File directory) throws IOException, InterruptedException
    {
    	return runCapture(splitCommand(command), null, null, true, null);
    }

    public static CommandResult runCaptureArgs(String[] arguments, String[] environment, File directory) throws IOException, InterruptedException
    {
    	// Passes the directory but never the environment.
    	return runCapture(arguments, null, directory, null, null, null, true, null);
    }

    /**
     * Captures the output of an external command given as one line and waits until it is completed.
     * The environment, the directory and the flag are not used.
     *
     * @param command - String containing the command line to be executed.
     * @return CommandResult - which contains the resulting output and error messages of the process executed.
	*/
	public static CommandResult runCaptureOpt(String command, String[] environment, File directory, boolean reportExit) throws IOException, InterruptedException
    {
    	return runCapture(splitCommand(command), null, null, true, null);
    }

    public static CommandResult runCaptureFlag(String[] aArgs, String[] environment, File directory, boolean reportExit) throws IOException, InterruptedException
    {
    	return runCapture(aArgs, environment, directory, null, null, null, reportExit, null);
    }

    private static CommandResult runCapture(String[] aArgs, String[] environment, File directory, boolean reportExit, String aInput) throws IOException, InterruptedException
    {
    	return runCapture(aArgs, environment, directory, null, null, null, reportExit, aInput);
    }

    private static CommandResult runCapture(String[] aArgs, String[] environment, File directory, String userName, String domainName, String password, boolean reportExit, String aInput) throws IOException, InterruptedException
    {
    	CommandResult result = new CommandResult();
    	// User name, domain and password are not passed on, so the process never uses the logon
    	// helper.
    	Process p = createProcess(aArgs, environment, directory, null, null, null);
    	Sleeper sleeper = new Sleeper();
    	Thread tErrorReader;
    	Thread tOutputReader;

        sleeper.sleep(125);

        tErrorReader = new ErrorLineReader("[LineCommand.execute][ReadErrorStream][3]", p, result);
        tOutputReader = new OutputLineReader("[LineCommand.execute][ReadOutputStream][3]", p, result);
        // The readers always start so the output and error streams are drained. The short pause
        // follows only when reportExit is set.
        tErrorReader.start();
        tOutputReader.start();
        if( reportExit )
        {
            sleeper.sleep(125);
        }
        writeToConsole(p, aInput);
        // Waits for the exit whatever reportExit says.
        int iExit = p.waitFor();
        // wait until the reader threads are finished (at most 31 rounds on Win9x)
        for(int iCount = 0; (tErrorReader.isAlive() || tOutputReader.isAlive()) && (!AppConfig.isWin9x || iCount <= 30); iCount++)
            sleeper.sleep(500);

        result.setExitCode(iExit);

        return result;
    }

    private static void writeToConsole(Process p, String aInput) throws IOException
    {
        // Null or empty input writes nothing and leaves stdin open.
        if(aInput == null || "".equals(aInput))
            return;

        // Console input is not supported for a WinProcess.
        if(p instanceof WinProcess)
            throw new IOException("[LineCommand.writeToConsole] Failed to write to console with p as instance of WinProcess");

        PrintWriter ps = new PrintWriter(p.getOutputStream());

        try
        {
            // The input goes out as one line and is echoed to this program's standard output.
            // Closing the writer then gives the process end of input.
            ps.println(aInput);
            System.out.println(aInput);
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Null arrays count as empty. For example {"sh"} plus {"x.sh","a"} gives {"sh","x.sh","a"}.
     */
    private static String[] concatArgs(String[] args1, String[] args2)
    {
        int len;
        String[] concat;

        len = (args1 == null ? 0 : args1.length) + (args2 == null ? 0 : args2.length);

        if(len == 0)
            return new String[0];

        concat = new String[len];

        len = 0;
        for(int i=0; args1 != null && i<args1.length; i++)
            concat[len++] = args1[i];

        for(int i=0; args2 != null && i<args2.length; i++)
            concat[len++] = args2[i];

        return concat;
    }

    /**
     * It accepts a command name "ls" followed by arguments (could be quoted, if have any spaces),
     * and splits and converts it into an array called "args," which is suitable to be passed to various
     * different exec calls in runtime such as below.
     * <pre>Runtime.getRuntime().exec(args, null, null)</pre>
     */
    private static String[] splitCommand(String command)
    {
        ArrayList result;
        int iPos, iNextPos, iNextSpace, iNextQuote;
        String tmp;

        // A null command yields no arguments, so run returns -1.
        if(command == null)
            return new String[0];

        // Check for any quotes ... if not, then just split it.
        if(command.indexOf("\"") == -1)
            return StringSplitter.split(command, " ");

        // Quoted text becomes one token without its quotes, and an unclosed quote takes the rest
        // of the line. Once no quote remains, the rest of the line is split at spaces.
        result = new ArrayList(10);
        for(iPos=0; ;)
        {
            iNextPos = -1;
            iNextSpace = command.indexOf(" ", iPos);
            iNextQuote = command.indexOf("\"", iPos);

            if(iNextSpace != -1 && iNextSpace < iNextQuote)
            {
                tmp = command.substring(iPos, iNextSpace);
                if(!"".equals( tmp.trim() ))
                    result.add(tmp);
                iNextPos = iNextSpace + 1;
            }
            else if(iNextQuote == -1)
            {
                String[] rest = StringSplitter.split(command.substring(iPos), " ");
                for(int i=0; i<rest.length; i++)
                    if(!"".equals( rest[i].trim() ))
                        result.add(rest[i]);
                break;
            }
            else
            {
                iPos = iNextQuote;
                iNextQuote = command.indexOf("\"", iPos+1);
                if(iNextQuote == -1)
                {
                    result.add(command.substring(iPos+1));
                    break;
                }
                else
                {
                    result.add(command.substring(iPos+1, iNextQuote));
                    iNextPos = iNextQuote + 1;
                }
            }
            iPos = iNextPos;
        }

        String[] args = new String[result.size()];
        for(int i=0; i<result.size(); i++)
            args[i] = (String)result.get(i);

        return args;
    }

    private static Process createProcess(String[] pArgs, String[] pEnvironment, File pDir, String pUserName, String pDomainName, String pPassword) throws IOException
    {
        String CommandArgs, args[];
        Process p;
        boolean useLogonHelper;

        // The logon helper is used only when all three credentials are non-null, and it needs
        // Windows support.
        if (pUserName != null && pDomainName != null && pPassword != null)
        {
            if (!RegistryReader.isSupported)
                throw new IOException("[LineCommand.createProcess] WindowsUtil not supported for ExecuteAs operation");
            useLogonHelper = true;
        } else
        {
            useLogonHelper = false;
        }
        
        // A missing directory becomes null, so exec uses the current working directory.
        if (pDir != null && !pDir.exists())
            pDir = null;

        if (useLogonHelper)
        {
            RegistryReader util;
            StringBuffer cmd;
            String workingDir;
            
            workingDir = (pDir == null) ? "" : pDir.getAbsolutePath();
            
            cmd = new StringBuffer();
            for(int i=0; i<pArgs.length; i++)
            {
                String arg = pArgs[i];
                
                if(arg.indexOf(' ') == -1)
                {
                    cmd.append(arg);
                    cmd.append(' ');
                } else
                {
                    if(arg.indexOf('\"') != -1)
                        arg = StringSplitter.replace(arg, "\"", "\\\"");
                    cmd.append('\"');
                    cmd.append(arg);
                    cmd.append("\" ");
                }
            }
            
            try
            {
                util = new RegistryReader();
                p = util.createProcessAsUser(null, cmd.toString(), pEnvironment, workingDir, pUserName, pDomainName, pPassword);
            }
            catch(IOException ex)
            {
                String msg = ex.getMessage();
                // A logon failure is recognised only by its message text. Other IOExceptions are
                // rethrown unchanged.
                if (msg != null && msg.indexOf("Failed to LogonUser") != -1)
                {
                    throw new LogonFailedException(msg);
                }
                else
                {
                    throw ex;
                }
            }
        }
        else
        {
	        args = pArgs;
	        // pArgs must be non-empty with a non-null first entry.
	        CommandArgs = pArgs[0];
	
	        if (AppConfig.isWindows)
	        {
	            // The extension test ignores case. Anything else runs through the command
	            // interpreter: {"job.bat","x"} becomes {"cmd.exe","/C","job.bat","x"}.
	            if (!CommandArgs.toLowerCase().endsWith(".exe") && !CommandArgs.toLowerCase().endsWith(".com"))
	            {
	                if (AppConfig.isWin9x)
	                    args = concatArgs(new String[] {"command.com", "/C"}, pArgs);
	                else
	                    args = concatArgs(new String[] {"cmd.exe", "/C"}, pArgs);
	            }
	        }
	        else if (AppConfig.isLinux)
	        {
	            // Scripts ending in .sh run through sh, so they need no execute permission.
	            if (CommandArgs.toLowerCase().endsWith(".sh"))
	            {
	                args = concatArgs(new String[] { "sh" }, pArgs);
	            }
	        }
	        else if (AppConfig.isMacOs)
	        {
	            if (CommandArgs.toLowerCase().endsWith(".sh"))
	            {
	                args = concatArgs(new String[] { "sh" }, pArgs);
	            }
	        }
	        else
	        {
	            boolean stopping = AppConfig.isStopping;
	        }
	        
	        p = Runtime.getRuntime().exec(args, pEnvironment, pDir);
        
        }
        
        return p;
    }
}
