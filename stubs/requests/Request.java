// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): a request to the ad server.
package requests;

public interface Request<T, R> {

    void execute();

    void cancel();
}
