// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): reports an SDK signal; the stand-in logs it.
package ads;

import com.greedygame.commons.utils.Logger;
import com.greedygame.core.signals.AdInvalidSignal;

public final class SignalDispatcher {

    private final Object signal;

    public SignalDispatcher(Object signal) {
        this.signal = signal;
    }

    public void send() {
        String detail = signal instanceof AdInvalidSignal ? ((AdInvalidSignal) signal).getReason() : String.valueOf(signal);
        Logger.warn("SignalDispatcher", signal.getClass().getSimpleName() + ": " + detail);
    }
}
