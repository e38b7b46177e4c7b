/*
 * A FileFilter that lets directories through only when built as recursive, so a listing can
 * descend into them.
 */
import java.io.File;
import java.io.FileFilter;

/** Accepts the library files (.jar, .zip) of a folder and, when recursive, its sub-folders. */
final class LibraryFileFilter implements FileFilter
{
  private final boolean recursive;

  LibraryFileFilter(boolean recursive)
  {
    this.recursive = recursive;
  }

  public boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return recursive;
    }
    // Lower-casing first makes a name such as "LIB.JAR" match too.
    String name = f.getName().toLowerCase();
    return name.endsWith(".jar") || name.endsWith(".zip");
  }
}
