/*
 * Replaces System.out and System.err with PrintStream subclasses that send print calls to a log4j
 * logger, at DEBUG level for standard output and at ERROR level for standard error. println
 * reaches these overrides through print, so ordinary console output ends up in the log. Only the
 * print overloads are replaced, so calls that bypass print, such as write, still go to the wrapped
 * stream.
 */
package com.valtarel.desktop.utils;

import com.valtarel.desktop.Main;

import java.io.PrintStream;

import org.apache.log4j.Logger;

public class StdOutErrRedirect {
    /**
     * The logger is named after Main's class, so the log4j configuration for that logger decides
     * whether the DEBUG output from System.out is recorded.
     */
    static Logger logger = Logger.getLogger(Main.class);

    /**
     * Call once; each call wraps the current System.out and System.err again.
     */
    public static void redirectSystemOutAndErrToLog() {

        // Both wrappers are built before either stream is swapped, so each one wraps the original
        // console stream.
        PrintStream printStreamForOut = createLoggingWrapper(System.out, false);
        PrintStream printStreamForErr = createLoggingWrapper(System.err, true);

        System.setOut(printStreamForOut);
        System.setErr(printStreamForErr);
    }

    public static PrintStream createLoggingWrapper(PrintStream printStream, final boolean isErr) {
        return new PrintStream(printStream) {
            @Override
            public void print(String string) {
                // isErr is fixed for each wrapper when it is created, picking ERROR for standard
                // error and DEBUG for the other stream.
                if (!isErr) {
                    logger.debug(string);
                } else {
                    logger.error(string);
                }
            }

            @Override
            public void print(boolean b) {
                if (!isErr) {
                    logger.debug(b);
                } else {
                    logger.error(b);
                }
            }

            @Override
            public void print(char c) {
                if (!isErr) {
                    logger.debug(c);
                } else {
                    logger.error(c);
                }
            }

            @Override
            public void print(int i) {
                if (!isErr) {
                    logger.debug(String.valueOf(i));
                } else {
                    logger.error(String.valueOf(i));
                }
            }

            @Override
            public void print(long l) {
                if (!isErr) {
                    logger.debug(String.valueOf(l));
                } else {
                    logger.error(String.valueOf(l));
                }
            }

            @Override
            public void print(float f) {
                if (!isErr) {
                    logger.debug(String.valueOf(f));
                } else {
                    logger.error(String.valueOf(f));
                }
            }

            @Override
            public void print(double d) {
                if (!isErr) {
                    logger.debug(String.valueOf(d));
                } else {
                    logger.error(String.valueOf(d));
                }
            }

            @Override
            public void print(char[] x) {
                if (!isErr) {
                    // A null array is logged as null instead of throwing.
                    logger.debug(x == null ? null : (new String(x)));
                } else {
                    logger.error(x == null ? null : (new String(x)));
                }
            }

            @Override
            public void print(Object obj) {
                if (!isErr) {
                    logger.debug(obj);
                } else {
                    logger.error(obj);
                }
            }

        };
    }


}
