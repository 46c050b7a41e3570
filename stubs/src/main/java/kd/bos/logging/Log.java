// Stand-in for the host platform: a named logger that writes to stderr.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(Throwable t) {
        System.err.println("ERROR " + name + " - " + t);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }
}
