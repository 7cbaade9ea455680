/*
 * Runnable that turns a timeout into an ordinary failure by calling onRuleDownloadFailure with a
 * fixed message.
 */
package au.com.melmeren.point.net.engine;

class RuleDownloadTimeoutTask implements Runnable {
    final LocationEngine engine;

    RuleDownloadTimeoutTask(LocationEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.onRuleDownloadFailure("Rule download timeout");
    }
}
