/*
 * Puts a crash recorder in front of whatever default uncaught-exception handler was installed,
 * then passes each crash on to that earlier handler.
 */
package io.embrace.android.embracesdk;

class EmbExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;

    static void enable() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Each call wraps the handler that is current at that moment, including one installed by
        // an earlier call.
        Thread.setDefaultUncaughtExceptionHandler(new EmbExceptionHandler(currentHandler));
    }

    EmbExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The crash is recorded before delegating, since the delegated handler may end the
        // process. A send failure is logged so that delegation still happens.
        if (EmbManager.getInstance().shouldRecordEvents()) {
            try {
                EmbManager.getInstance().processAndSendCrash(e);
            } catch (EmbraceSdkException e1) {
                EmbLogger.logError("Error sending crash event", e1);
            }
        }

        if (originalHandler != null) {
            originalHandler.uncaughtException(t, e);
        } else {
            // With no earlier handler, only the thread name is logged and nothing further happens
            // to the crash.
            EmbLogger.logError(String.format("Exception in thread \"%s\" ", t.getName()));
        }
    }
}
