// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): timeout, backoff and retry count of a request. The stand-in's requests are made once
// with InitRequest's own timeout, so the values are taken and not used.
package ads;

public final class DefaultRequestPolicy {

    private DefaultRequestPolicy() {
    }

    public static final class Builder {

        public Builder timeout(int timeout) {
            return this;
        }

        public Builder backoff(int backoff) {
            return this;
        }

        public Builder retryCount(int retryCount) {
            return this;
        }
    }
}
