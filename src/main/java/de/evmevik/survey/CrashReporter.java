/*
 * Handles any uncaught exception by building a text report of the exception, its stack trace and
 * up to ten nested causes with their own traces. The same report goes first to
 * XmlFileWriter.logReport at global scope, then to CommonUtils.logWarning, and the process then
 * ends with exit status 2.
 */
package de.evmevik.survey;

public class CrashReporter implements Thread.UncaughtExceptionHandler  {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {

        Throwable cause = null;
        try { cause = e.getCause(); } catch (Exception x) {}

        final StackTraceElement[] trace = e.getStackTrace();
        final StringBuilder message = new StringBuilder(e.toString());
        message.append("\n\n");

        message.append("--------- Stack trace ---------\n");


        // Only the top exception's frames are listed here; each cause's frames are added in the
        // loop below.
        for (StackTraceElement tr : trace) {
            message
                    .append(tr.toString())
                    .append("\n");
        }
        message.append("\n\n");

        // loop through all our causes
        int count = 0;
        while (cause != null)
        {
            // do we have an infinite loop?
            if (++count > 10) {
                // Ten causes are printed before this marker, so a chain of twelve shows causes one
                // to ten and drops the rest.
                message.append("......... more than 10 looped causes .........\n\n");
                break;
            }

            message.append("--------- Cause ---------\n");
            message.append(cause.toString()).append("\n\n");

            if (cause.getMessage() != null) {
                message.append(cause.getMessage()).append("\n\n");
            }

            for (StackTraceElement tr: cause.getStackTrace()) {
                message
                        .append(tr.toString())
                        .append("\n");
            }

            message.append("\n\n");

            cause = cause.getCause();
        }

        // write the crash report with the global level
        XmlFileWriter.logReport(VariableScope.global, message.toString());

        CommonUtils.logWarning(message.toString());

		// A non-zero status lets whatever started the process see that it failed.
		System.exit(2);
	}

}
