/*
 * The handler attaches itself to the notifier's logger in its constructor and turns off parent
 * handlers, so captured records are not printed as well; it stores each record's raw, unformatted
 * message.
 */
package biz.fenrevo.profiler.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects the messages of the {@link LogStacktraceNotifier} logger from its creation until it is closed.
 */
public class LogCapture extends Handler {

    private static final Logger LOGGER = Logger.getLogger(LogStacktraceNotifier.class.getName());

    /**
     * Copy-on-write lets notifier threads append while a test iterates.
     */
    private final List<String> messages = new CopyOnWriteArrayList<String>();

    public LogCapture() {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(this);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void publish(final LogRecord record) {
        messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // This re-enables parent handlers unconditionally rather than restoring their earlier
        // setting.
        LOGGER.removeHandler(this);
        LOGGER.setUseParentHandlers(true);
    }
}
