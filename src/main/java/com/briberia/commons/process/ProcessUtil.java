package com.briberia.commons.process;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Miscellaneous functions for managing processes
 */
public class ProcessUtil {
    private static final Log log = LogFactory.getLog(ProcessUtil.class);

    public static final String ASYNC_SCRIPT = "/usr/local/k3/bin/async_shell.bash";

    /**
     * Load the called process, wait for it to end, and forward its standard and error output to the log.
     * The exit code of the process is returned.
     *
     * @param command the command to run
     * @param friendlyName a friendly name that will pre-pended to the forwarded log to identify where it's coming from.
     * @return exit code, or 1 if the process could not be started
     */
    public static int loadProcess(String command, String friendlyName) {
        try {
            // exec(String) splits the command on whitespace, so an argument that contains spaces
            // cannot be passed this way. Use the array overload for that.
            Process process = Runtime.getRuntime().exec(command);
            // Both pipes are drained on their own threads so that a process filling its output
            // buffer cannot block. If it blocked, waitFor() would never return.
            new Thread(new FlushStream(process.getInputStream(), false, friendlyName)).start();
            new Thread(new FlushStream(process.getErrorStream(), true, friendlyName)).start();
            // The forwarding threads are not joined, so their log lines can still appear after
            // this method returns.
            return waitFor(process);
        } catch (IOException e) {
            log.error("Cannot execute '" + command + "'", e);
            // A process can also exit with 1 itself; only the error log shows that the process
            // never started.
            return 1;
        }
    }

    /**
     * Load the called process, wait for it to end, and forward its standard and error output to the log.
     * The exit code of the process is returned.
     *
     * @param commandArray the command to run as an array of string with command and its parameters
     * @param friendlyName a friendly name that will pre-pended to the forwarded log to identify where it's coming from
     * @return exit code, or 1 if the process could not be started
     */
    public static int loadProcess(String[] commandArray, String friendlyName) {
        try {
            // Each array element reaches the process as one argument, with no splitting on
            // whitespace.
            Process process = Runtime.getRuntime().exec(commandArray);
            new Thread(new FlushStream(process.getInputStream(), false, friendlyName)).start();
            new Thread(new FlushStream(process.getErrorStream(), true, friendlyName)).start();
            return waitFor(process);
        } catch (IOException e) {
            // ArrayUtils.toString renders the array in braces, e.g. {ls,-l}, for the log message.
            log.error("Cannot execute '" + ArrayUtils.toString(commandArray) + "'", e);
            return 1;
        }
    }

    /**
     * Load the called process, wait for it to end, and copy its standard and error output into the given writers.
     * The exit code of the process is returned.
     * <p/>
     *
     * @param command the command to run
     * @param out     receives the standard output of the process
     * @param err     receives the error output of the process
     * @return exit code
     * @throws IOException in case of problem during process execution
     */
    public static int loadProcess(String command, StringWriter out, StringWriter err) throws IOException {
        // Unlike the logging overloads, a start failure propagates as IOException instead of
        // returning 1.
        Process process = Runtime.getRuntime().exec(command);
        Thread outThread = new CopyThread(process.getInputStream(), out);
        Thread errThread = new CopyThread(process.getErrorStream(), err);

        outThread.start();
        errThread.start();

        // The copy threads are joined after waitFor so that out and err hold the complete
        // output on return. The process can exit while its last bytes are still being copied.
        return waitFor(process, outThread, errThread);
    }

    /**
     * Load the called process, wait for it to end, and copy its standard and error output into the given writers.
     * The exit code of the process is returned.
     * <p/>
     *
     * @param commandArray the command to run as an array of string with command and its parameters
     * @param out          receives the standard output of the process
     * @param err          receives the error output of the process
     * @return exit code
     * @throws IOException in case of problem during process execution
     */
    public static int loadProcess(String[] commandArray, StringWriter out, StringWriter err) throws IOException {
        Process process = Runtime.getRuntime().exec(commandArray);
        Thread outThread = new CopyThread(process.getInputStream(), out);
        Thread errThread = new CopyThread(process.getErrorStream(), err);

        outThread.start();
        errThread.start();

        // Same join order as the String overload: the process first, then both copy threads,
        // before the writers are complete.
        return waitFor(process, outThread, errThread);
    }

    /**
     * Waits for the process to end, then for each thread, and returns the exit code. An interrupt
     * does not cut the wait short, so the exit code and the copied output are complete; the
     * interrupt status is set again before returning.
     */
    private static int waitFor(Process process, Thread... threads) {
        boolean interrupted = false;
        while (true) {
            try {
                process.waitFor();
                for (Thread thread : threads) {
                    thread.join();
                }
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return process.exitValue();
    }
}
