package io.embrace.android.embracesdk;

/**
 * Exception handler responsible for catching and reporting uncaught exceptions.
 */
class EmbraceExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * Installs this handler as the default uncaught exception handler, wrapping the current one.
     */
    static void enable() {
        // The previous default handler is captured so it still runs after reporting. Calling
        // enable twice wraps twice, and crashes are reported twice.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler embraceHandler = new EmbraceExceptionHandler(currentHandler);
        Thread.setDefaultUncaughtExceptionHandler(embraceHandler);
    }

    /**
     * Creates a new handler instance.
     * @param originalHandler the previous default handler
     */
    EmbraceExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    /**
     * Called when an uncaught exception occurs.
     * @param t the thread with the uncaught exception
     * @param e the exception
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (EmbraceManager.getInstance().shouldRecordEvents()) {
            try {
                // Reported before delegating, because the previous handler may end the process.
                EmbraceManager.getInstance().processAndSendCrash(e);
            } catch (EmbraceSdkException sdkException) {
                EmbraceLogger.logError("Error sending crash event", sdkException);
            }
        }

        if (originalHandler != null) {
            originalHandler.uncaughtException(t, e);
        } else {
            // With no previous handler, only the thread name is logged; the exception is not
            // rethrown.
            EmbraceLogger.logError(String.format("Exception in thread \"%s\" ", t.getName()));
        }
    }
}
