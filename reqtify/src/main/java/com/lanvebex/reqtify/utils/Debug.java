/*
 * Keeps per-user trace and error logs in temporary files and appends text lines to them. One
 * static synchronized map holds both kinds: the debug file under the bare user name and the errors
 * log under Error_ plus the user name. Tracing is on exactly while a non-null debug entry exists
 * for the user. Each write reopens the file in UTF-8 append mode. Each read returns the whole
 * content, deletes the file and drops its entry, and reading the debug file re-arms tracing with a
 * fresh empty file. Instances add a stack of timed start and end messages on top of the static
 * writers.
 */
package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;

import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class Debug {

    /**
     * A synchronized map shared by every caller.
     */
    public static Map<String, File> debugAndErrorFiles = Collections.synchronizedMap(new HashMap<>());
    /**
     * Created lazily on the first start message; start and end calls must be made on the same
     * instance and are matched last-in, first-out.
     */
    List<DebugTrace> debugStack = null;

    public static File startErrorsLog(String user) throws ReqtifyReqCentralConnectorException {
        File errorsLogFile = null;
        try {
            // The empty file is created at once so later appends have a target; the Error_ prefix
            // keeps it apart from the debug entry stored under the bare user name.
            errorsLogFile = File.createTempFile("ErrorsLog", ".txt");
            FileOutputStream foutput = new FileOutputStream(errorsLogFile);
            foutput.close();
            debugAndErrorFiles.put("Error_" + user, errorsLogFile);
        } catch(IOException e) {
            throw new ReqtifyReqCentralConnectorException(e, "startErrorsLog:" + e.getMessage());
        }
        return errorsLogFile;
    }

    private static File getErrorsLog(String user) {
        return debugAndErrorFiles.get("Error_" + user);
    }

    private static File getDebugFile(String user) {
        return debugAndErrorFiles.get(user);
    }

    public static boolean isDebugActivated(Context context) {
        return getDebugFile(context.getUser()) != null;
    }

    /**
     * Deletes the previous file from disk before replacing it; storing a null file leaves a null
     * value in the map, which isDebugActivated reads as tracing off.
     */
    private static void setDebugFile(String user, File debugContentFile) {
        File oldDebugContentFile = getDebugFile(user);
        if ((oldDebugContentFile != null) && (oldDebugContentFile.exists()))
            oldDebugContentFile.delete();
        debugAndErrorFiles.put(user, debugContentFile);
    }

    public static void setDebug(Context context, boolean activate) throws ReqtifyReqCentralConnectorException {
        try {
            // A temporary file is created in both cases; when deactivating it is deleted at once
            // and null is stored, so setDebugFile still removes the old file.
            File debugContentFile = File.createTempFile("debug", ".txt");
            if (activate) {
                FileOutputStream output = new FileOutputStream(debugContentFile);
                output.close();
            } else {
                if (debugContentFile.exists())
                    debugContentFile.delete();
                debugContentFile = null;
            }
            setDebugFile(context.getUser(), debugContentFile);
        } catch (IOException e) {
            throw new ReqtifyReqCentralConnectorException(e, "setDebug:" + e.getMessage());
        }
    }

    /**
     * Logs the exception's toString as the label, with its message and the stack frames joined one
     * per line as two parameters; a trace over 1024 chars is shortened like any other parameter.
     */
    public static void debugException(Context context, Exception e) throws ReqtifyReqCentralConnectorException {
        StringBuilder stackTrace = new StringBuilder();
        StackTraceElement[] stackA = e.getStackTrace();
        for (StackTraceElement stackTraceElement : stackA) {
            stackTrace.append(stackTraceElement.toString()).append("\n");
        }
        String exStackTrace = stackTrace.toString();
        Debug.debugMessage(context, e.toString(), e.getMessage(), exStackTrace);
    }

    // Do not call Any Context related instruction inside Debug method (In order to avoid possible ThreadLocal Exception at Context creation/duplication)
    public static void debugMessageSpecificUser(String user, String value, String... params) throws ReqtifyReqCentralConnectorException {
        // Nothing is written when the user has no debug file, so callers need not check
        // isDebugActivated first.
        File debugfile = getDebugFile(user);
        ///////////////
        // For Debug TRACER
        if (debugfile != null) {
            try {
                Writer output = new FileWriter(debugfile, StandardCharsets.UTF_8, true);
                output.write(value);
                output.write("(");
                // Output takes the form value(p1,p2) followed by a newline; with no parameters it
                // is value(), and a null parameter is written as the text null.
                boolean first = true;
                for (String s : params) {
                    if (first) {
                        first = false;
                    } else {
                        output.append(",");
                    }
                    // Longer parameters keep their first and last 512 chars around an ellipsis: a
                    // 2000-char value becomes 512 + 3 + 512 = 1027 chars.
                    if (s != null && s.length() > 1024) {
                        // To be avoid too long parameters (ends with ...)
                        output.append(s.substring(0, 512));
                        output.append("...");
                        output.append(s.substring(s.length() - 512, s.length()));
                    } else {
                        output.append(s);
                    }
                }
                output.append(")\n");
                output.close();
            } catch (IOException e) {
                throw new ReqtifyReqCentralConnectorException(e, "debugMessage:" + e.getMessage());
            }

        }
    }

    // Do not call Any Context related instruction inside Debug method (In order to avoid possible ThreadLocal Exception at Context creation/duplication)
    public static void errorMessageSpecificUser(String user, String value) throws ReqtifyReqCentralConnectorException {
        // The message goes to both the errors log and the debug file, so errors also appear in an
        // active trace; a null entry is skipped.
        ArrayList<File> debugfiles = new ArrayList<>();
        debugfiles.add(getErrorsLog(user));
        debugfiles.add(getDebugFile(user));

        ///////////////
        // For Debug TRACER
        for (File iterationDebugfile : debugfiles) {
            if (iterationDebugfile != null) {
                try {
                    Writer output = new FileWriter(iterationDebugfile, StandardCharsets.UTF_8, true);
                    output.write(value);
                    output.append("\n");
                    output.close();
                } catch (IOException e) {
                    // An IO error on the errors log stops the loop, so the debug file is then not
                    // written.
                    throw new ReqtifyReqCentralConnectorException(e, "errorMessageSpecificUser:" + e.getMessage());
                }
            }
        }

    }


    public static void debugMessage(Context context, Class<?> cls, String operation, String... params) throws ReqtifyReqCentralConnectorException {
        // The label is the class's simple name, a dot and the operation, e.g. class Foo and
        // operation load give Foo.load.
        String operationName = cls.getSimpleName() + "." + operation;
        debugMessage(context, operationName, params);
    }

    public static void errorMessage(Context context, String value) throws ReqtifyReqCentralConnectorException {
        errorMessageSpecificUser(context.getUser(), value);
    }

    public static void debugMessage(Context context, String value, String... params) throws ReqtifyReqCentralConnectorException {
        debugMessageSpecificUser(context.getUser(), value, params);
    }

    /**
     * Does nothing while tracing is off, so no trace is pushed and a later end call finds nothing
     * to pop.
     */
    public void debugMessageStart(Context context, String value, String... params) throws ReqtifyReqCentralConnectorException {
        if (isDebugActivated(context)) {
            if (debugStack == null) {
                debugStack = new ArrayList<DebugTrace>();
            }
            debugStack.add(new DebugTrace(value, params));
            // The null start selects the Instant overload, which writes the start line without a
            // duration.
            debugMessage(context, value, null, params);
        }
    }

    /**
     * Uses only the most recent trace; its label is logged with the elapsed time and without the
     * original parameters, e.g. func -> PT0.25S().
     */
    public void debugMessageEnd(Context context) throws ReqtifyReqCentralConnectorException {
        if ((isDebugActivated(context)) && (debugStack != null) && (debugStack.size() > 0)) {
            DebugTrace endTrace = debugStack.get(debugStack.size() - 1);
            debugMessage(context, endTrace.getFunc(), endTrace.getStart());
            // DebugTrace does not override equals, so remove drops exactly the instance just read.
            debugStack.remove(endTrace);
        }
    }

    public static void debugMessage(Context context, String value, Instant start, String... params) throws ReqtifyReqCentralConnectorException {
        if (isDebugActivated(context)) {
            StringBuilder traceBuilder = new StringBuilder();
            traceBuilder.append(value);
            if (start != null) {
                // Duration.toString gives the ISO-8601 form, such as PT1.5S for one and a half
                // seconds.
                traceBuilder.append(" -> ").append(Duration.between(start, (Instant.now())));
            }
            debugMessage(context, traceBuilder.toString(), params);
        }
    }

    /**
     * Writes the value as a bare line without parentheses; unlike the other writers it throws
     * nothing and prints IO errors instead.
     */
    public static void debugSimpleMessage(Context context, String value) {
        File debugfile = getDebugFile(context.getUser());
        ///////////////
        // For Debug TRACER
        if (debugfile != null) {
            Writer output = null;
            try {
                output = new FileWriter(debugfile, StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                output.write(value);
                output.append("\n");
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Written and read in UTF-8; the file is deleted once read.
     */
    private static String getFileContents(File debugFile) {
        // A null file reads as empty; on an IO error the text read so far is returned and the file
        // is not deleted.
        if (debugFile == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        try {
            Reader input = new FileReader(debugFile, StandardCharsets.UTF_8);
            int i = input.read();
            while (i != -1) {
                result.append((char) i);
                i = input.read();
            }
            input.close();
            debugFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static String getDebugInformation(Context context) throws Exception {
        File debugFile = getDebugFile(context.getUser());
        if (debugFile == null) {
            return "";
        }
        String result = getFileContents(debugFile);
        // The entry is removed before setDebug, so setDebugFile finds no old file to delete and
        // the new empty file re-arms tracing.
        debugAndErrorFiles.remove(context.getUser());
        setDebug(context, true);
        return result;
    }

    public static String getErrorsLog(Context context) throws Exception {
        File errorsLog = getErrorsLog(context.getUser());
        if (errorsLog == null) {
            return "";
        }
        String result = getFileContents(errorsLog);
        // Unlike the debug file, the errors log is not recreated; errors go only to the debug file
        // until startErrorsLog runs again.
        debugAndErrorFiles.remove("Error_" + context.getUser());
        return result;
    }

}
