/*
 * Merges a list of delta files by opening, or taking from the caller, one BufferedRandomAccessFile
 * per file in list order and building a FileMergeStep for each that links to the step before it;
 * merge is then called on the last step only. Subclasses provide writeTo and seek and may override
 * onFinish, which process calls before any stream is closed. While process runs, an
 * InterruptListener registered with the TaskMonitor can set the interrupted flag, which the setup
 * loop checks before each file. run wraps execute with the monitor's start, error and end events,
 * while direct callers of process receive its exceptions.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.obcs.InterruptEvent;

import java.io.IOException;
import java.util.ArrayList;

/*
 * Merges a chain of delta files, each step built on top of the previous one.
 */
public abstract class DeltaFileMerger implements DeltaConstants, Runnable
{
    /**
     * Bound to this merger; added to the monitor at the start of process and removed in its last
     * finally block.
     */
    private TaskListener listener = new InterruptListener( this );

    private TaskMonitor monitor;

    /**
     * Tail of the step chain, set just before merge is called on it.
     */
    private FileMergeStep lastStep;
    
    private ArrayList<DeltaFileInfo> deltaFiles;

    /**
     * Written by InterruptListener; read only in the loop that builds the steps.
     */
    boolean interrupted = false;
    private ArrayList inputStreams ;
    private boolean ownsStreams;

    /**
     * If inputStreams is non-null, it must hold a BufferedRandomAccessFile at every index of
     * deltaFiles, in the same order; they are closed at the end only when ownsStreams is true.
     */
    public DeltaFileMerger( TaskMonitor monitor, ArrayList<DeltaFileInfo> deltaFiles, ArrayList inputStreams, boolean ownsStreams )
    {
        this.monitor = monitor;
        this.deltaFiles = deltaFiles;
        this.inputStreams = inputStreams;
        this.ownsStreams = ownsStreams;
    }

    @Override
    public void run()
    {
        // Exceptions from execute are reported through fireErrorEvent rather than thrown, and the
        // end event follows either way.
        monitor.fireStartEvent( "" );
        try
        {
            execute();
        }
        catch ( Exception e )
        {
            if ( DEBUG ) e.printStackTrace();
            monitor.fireErrorEvent( e );
        }
        monitor.fireEndEvent( "" );
    }

    public void execute()
    {
        process();
    }

    public abstract void writeTo( DeltaOutput output ) throws IOException;

    public abstract void seek( long pos ) throws IOException;
    
    protected void onFinish()
    {
    }

    public void process()
    {
        try
        {
            monitor.addListener( listener );

            int iSize = deltaFiles.size();
            BufferedRandomAccessFile[] streams = new BufferedRandomAccessFile[ iSize ];
            try
            {
                FileMergeStep[] steps = new FileMergeStep[ iSize ];
                FileMergeStep prevStep = null;
                FileMergeStep currentStep;

                for ( int i = 0; i < iSize; i++ )
                {
                    // Interruption is checked only before each file is set up; once lastStep.merge
                    // begins, this method no longer looks at the flag.
                    if ( interrupted ) throw new CancelledException( "" );

                    DeltaFileInfo deltaFile = deltaFiles.get( i );

                    if ( DEBUG ) System.out.println( "[DeltaFileMerger.process] DeltaFile" + i + "=" + deltaFile.getFile().getAbsolutePath() );

                    if( inputStreams != null )
                    {
                        streams[ i ] = ( BufferedRandomAccessFile ) inputStreams.get( i );
                    }else
                    {
                        streams[ i ] = new BufferedRandomAccessFile( deltaFile.getFile(), "r", 12, 32 * 1024 * 1024, 20, 0, true, 0 );
                    }

                    // The first step gets a null previous step; each later one is linked to the
                    // step built just before it.
                    currentStep = new FileMergeStep( this, streams[ i ], deltaFile.getFile(), prevStep, deltaFile.getSize() );

                    steps[ i ] = currentStep;
                    prevStep = currentStep;
                }

                // An empty deltaFiles leaves prevStep null, so the merge call throws
                // NullPointerException, which the outer catch rethrows unchanged.
                lastStep = prevStep;
                lastStep.merge();

            }
            catch ( DeltaProcessException e )
            {
                // Rewraps with this method's prefix, keeping the original as cause.
                throw new DeltaProcessException( "[DeltaFileMerger.process] Error=" + e.getMessage(), e );
            }
            catch ( IOException e )
            {
                if ( DEBUG ) e.printStackTrace();
                // NonFatalIOException and the NotInGZipFormat message pass through unwrapped;
                // every other IOException becomes a DeltaProcessException.
                if ( e instanceof NonFatalIOException )
                {
                    throw e;
                }

                // check to see if it's a compressed file only problem!
                if ( "NotInGZipFormat".equals( e.getMessage() ) )
                {
                    throw e;
                }
                throw new DeltaProcessException( "[DeltaFileMerger.process] IOException=" + e.getMessage(), e );
            }
            finally
            {
                // onFinish runs before any stream is closed. The streams it opened, or the
                // caller's when it owns them, are then closed.
                onFinish();
                try
                {
                    for ( int i = 0; i < iSize; i++ )
                    {
                        // Closes only streams this method opened, or caller streams when
                        // ownsStreams is set; slots stay null when setup stopped early.
                        if ( streams[ i ] != null && ( inputStreams == null || ownsStreams ) )
                        {
                            streams[ i ].close();
                        }
                    }
                }
                catch ( IOException e )
                {
                    if ( DEBUG ) e.printStackTrace();
                    // The first failing close ends the loop, and this IOException, thrown from a
                    // finally block, replaces any exception the try block was already throwing.
                    IOException ioe = new IOException( "[DeltaFileMerger.process] Fail to close file" );
                    ioe.initCause( e );
                    throw ioe;
                }
                finally
                {
                    // Runs whether or not closing succeeds, so the listener is removed either way.
                    monitor.removeListener( listener );
                }
            }
        }
        catch ( Throwable t )
        {
            // Catches Throwable, Errors included, and rethrows it as it is, so checked
            // IOExceptions leave this method even though it declares none.
            throw sneakyThrow( t );
        }
    }

	public boolean isInterrupted() {
		return interrupted;
	}

	public boolean isOwnsStreams() {
		return ownsStreams;
	}

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // T is erased at runtime, so the cast checks nothing and the original throwable is thrown;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw ( T ) thrown;
    }

    /**
     * Turns the monitor's interrupt event into the merger's interrupted flag.
     */
    static class InterruptListener extends TaskListenerAdapter
    {
        final DeltaFileMerger merger;

        InterruptListener( DeltaFileMerger merger )
        {
            this.merger = merger;
        }

        @Override
        public void doInterruptedByUser( InterruptEvent e )
        {
            merger.interrupted = true;
        }
    }

}
