/*
 * Extends the running JVM's system class loader with the jars found under a home folder and a
 * library base folder. On class initialisation it also installs a custom default SSL socket
 * factory for every HttpsURLConnection in the process. addHomeLibraries walks each folder through
 * addJarsFromDir, which hands every file to addUrlToClasspath, and that method reaches
 * URLClassLoader.addURL by reflection. A failure on one file is printed and skipped, so one bad
 * entry never stops the rest from loading.
 */
import com.ixdaria.obc.core.DebugLog;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.CustomSSLSocketFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

abstract class ClasspathLoader
{
  /**
   * Static fields initialise in textual order, so this array is built first and fills urlClass
   * through loadClass. urlClass has no initializer of its own, so the value assigned here is not
   * reset afterwards.
   */
  private static final Class[] urlParamTypes =
  {
    ClasspathLoader.urlClass == null ? ((ClasspathLoader.urlClass = loadClass("java.net.URL"))) : ClasspathLoader.urlClass
  };
  private static Class urlClass;
  private static Class urlClassLoaderClass;

  static
  {
    try
    {
      // Runs once when the class is first initialised, so subclasses such as cbs get the factory
      // before any of their own code runs. A failure is wrapped in a RuntimeException, which class
      // initialisation then reports as an ExceptionInInitializerError.
      HttpsURLConnection.setDefaultSSLSocketFactory(new CustomSSLSocketFactory(null, null));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException("[ObmCallInterface.init] NoSuchAlgorithmException", e);
    }
    catch (KeyManagementException e)
    {
      throw new RuntimeException("[ObmCallInterface.init] KeyManagementException", e);
    }
  }

  /** Adds the contents of the CB_HOME/bin folder, the platform specific bin/[X86|X64] folder
   * and the lib folder onto the system classloader.
   */
  protected static void addHomeLibraries(String CB_HOME)
  {
    File fHome = new File(CB_HOME);

    File fBin = new File(fHome, "bin");
    addJarsFromDir(fBin, false);

    if (AppConfig.IS_WINDOWS)
    {
      String platform = AppConfig.IS_64BIT ? "X64" : "X86";
      // Only the platform folder is walked recursively, and AppConfig.IS_64BIT picks X64 or X86.
      addJarsFromDir(new File(fBin, platform), true);
    }

    // The lib folder is resolved against AppConfig.LIB_BASE_DIR, not against CB_HOME.
    addJarsFromDir(new File(AppConfig.LIB_BASE_DIR, "lib"), false);
  }

  private static void addJarsFromDir(File dir, boolean recursive)
  {
    File[] files = dir.listFiles(new LibraryFileFilter(recursive));

    // listFiles returns null when the folder is missing or unreadable, so absent folders are
    // skipped silently.
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      try
      {
        if (file.isDirectory())
        {
          addJarsFromDir(file, recursive);
        }
        else
        {
          URL url = file.toURI().toURL();
          addUrlToClasspath(url);
        }
      }
      catch (Throwable t)
      {
        System.out.println(new StringBuffer("Error adding ").append(file).
          append(" to system classloader").toString());
        t.printStackTrace();
      }
    }
  }

  private static void addUrlToClasspath(URL url) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException
  {
    if (DebugLog.debugEnabled)
    {
      System.out.print(new StringBuffer("Adding ").append(url.toExternalForm()).
          append(" to classpath ... ").toString());
    }

    if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader))
    {
      // Java 9+: the system class loader takes no URLs; the jars come with -cp instead
      return;
    }

    try
    {
      URLClassLoader ucl = (URLClassLoader) ClassLoader.getSystemClassLoader();

      Class classUrlCLASS = urlClassLoaderClass !=  null ? urlClassLoaderClass :
        (urlClassLoaderClass = loadClass("java.net.URLClassLoader"));

      // addURL is protected on URLClassLoader, so it is looked up by reflection and made
      // accessible before it is invoked on the system loader.
      Method methodAddURL = classUrlCLASS.getDeclaredMethod("addURL", urlParamTypes);

      methodAddURL.setAccessible(true);
      methodAddURL.invoke(ucl, new Object[] { url });

      if (DebugLog.debugEnabled)
      {
        System.out.println("OK");
      }
    }
    catch (NoSuchMethodException e)
    {
      // Each failure is printed only in debug mode and is then rethrown, and addJarsFromDir
      // catches it per file.
      if (DebugLog.debugEnabled)
      {
        System.out.println(new StringBuffer("Failed. Error=").append(e.getMessage()).toString());
      }
      throw e;
    }
    catch (SecurityException e)
    {
      if (DebugLog.debugEnabled)
      {
        System.out.println(new StringBuffer("Failed. Error=").append(e.getMessage()).toString());
      }
      throw e;
    }
    catch (IllegalAccessException e)
    {
      if (DebugLog.debugEnabled)
      {
        System.out.println(new StringBuffer("Failed. Error=").append(e.getMessage()).toString());
      }
      throw e;
    }
    catch (IllegalArgumentException e)
    {
      if (DebugLog.debugEnabled)
      {
        System.out.println(new StringBuffer("Failed. Error=").append(e.getMessage()).toString());
      }
      throw e;
    }
    catch (InvocationTargetException e)
    {
      if (DebugLog.debugEnabled)
      {
        System.out.println(new StringBuffer("Failed. Error=").append(e.getMessage()).toString());
      }
      throw e;
    }
  }

  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException t)
    {
      // Turns the checked ClassNotFoundException into an unchecked error with its cause kept, so
      // this can be called from a static field initializer.
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(t);
      throw ncdfe;
    }
  }
}
