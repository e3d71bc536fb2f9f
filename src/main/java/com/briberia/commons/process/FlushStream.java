package com.briberia.commons.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a process stream line by line until its end and forwards each line to the log, prefixed
 * with a friendly name: at error level for the error stream, at info level for the standard one.
 */
public class FlushStream implements Runnable {
    private static final Log log = LogFactory.getLog(FlushStream.class);

    private final InputStream stream;
    private final boolean isError;
    private final String friendlyName;

    public FlushStream(InputStream stream, boolean isError, String friendlyName) {
        this.stream = stream;
        this.isError = isError;
        this.friendlyName = friendlyName;
    }

    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (isError) {
                    log.error(friendlyName + ": " + line);
                } else {
                    log.info(friendlyName + ": " + line);
                }
            }
            reader.close();
        } catch (IOException e) {
            log.error("Cannot read the output of " + friendlyName, e);
        }
    }
}
