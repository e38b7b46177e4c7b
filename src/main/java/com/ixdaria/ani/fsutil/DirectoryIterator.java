/*
 * Walks a folder's entries through one DirectoryStream opened by open and wraps each Path as a
 * ChildFile. Callers must call close when they are done, to release the stream.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Lists the entries of a folder one by one as {@link ChildFile}s (java.nio directory stream). */
public class DirectoryIterator implements Iterator<ChildFile>
{
    private final DirectoryStream<Path> stream;
    private final Iterator<Path> it;

    protected DirectoryIterator(DirectoryStream<Path> stream)
    {
        this.stream = stream;
        // A DirectoryStream gives out its iterator only once, so it is taken here and kept.
        this.it = stream == null ? null : stream.iterator();
    }

    /** Opens the folder; a missing or unreadable folder lists nothing. */
    public static DirectoryIterator open(String path)
    {
        try
        {
            return new DirectoryIterator(Files.newDirectoryStream(new File(path).toPath()));
        }
        catch (IOException | RuntimeException e)
        {
            return new DirectoryIterator(null);
        }
    }

    public boolean hasNext()
    {
        return it != null && it.hasNext();
    }

    public ChildFile next()
    {
        if (!hasNext())
            throw new NoSuchElementException("[DirectoryIterator.next] No more elements");
        return new ChildFile(it.next().toFile());
    }

    public void close()
    {
        if (stream != null)
        {
            try
            {
                // Errors on close are ignored; an iterator with no stream has nothing to close.
                stream.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
