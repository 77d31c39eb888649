// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): timeout, backoff and retry count of a request.
package ads;

public final class DefaultRequestPolicy {

    private final int timeout;
    private final int backoff;
    private final int retryCount;

    private DefaultRequestPolicy(Builder builder) {
        this.timeout = builder.timeout;
        this.backoff = builder.backoff;
        this.retryCount = builder.retryCount;
    }

    /** connect/read timeout in ms */
    public int getTimeout() {
        return timeout;
    }

    /** first retry delay in ms, doubled on each further retry */
    public int getBackoff() {
        return backoff;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public static final class Builder {
        private int timeout = 10000;
        private int backoff = 0;
        private int retryCount = 0;

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder backoff(int backoff) {
            this.backoff = backoff;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public DefaultRequestPolicy build() {
            return new DefaultRequestPolicy(this);
        }
    }
}
