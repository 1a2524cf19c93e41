/*
 * Stand-in for JSR-135's Player, with only the members the tuner calls, so that the device
 * stand-ins in Manager need no more.
 */
package javax.microedition.media;

public interface Player {
  void realize() throws MediaException;

  Control getControl(String name);

  void setLoopCount(int count);

  void start() throws MediaException;

  void close();
}
