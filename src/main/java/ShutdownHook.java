/** Stops the scheduler service when the JVM shuts down (e.g. on SIGTERM). */
final class ShutdownHook extends Thread
{
  private final cbs service;

  ShutdownHook(cbs service, String name)
  {
    super(name);
    this.service = service;
  }

  public void run()
  {
    // Called on the hook thread while the JVM shuts down, so the service is stopped from there.
    service.stop();
  }
}
