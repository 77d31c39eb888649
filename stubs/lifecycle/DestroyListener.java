// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): told to drop its state when the SDK is destroyed.
package lifecycle;

public interface DestroyListener {

    void reset();
}
