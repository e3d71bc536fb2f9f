/*
 * Runs on its own thread and copies a process stream as text into a StringWriter, 4096 characters
 * at a time, until the end of the stream. The writer holds the whole output only once run has
 * returned.
 */
package com.briberia.commons.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies a whole process stream into a writer.
 */
public class CopyThread extends Thread {
    private static final Log log = LogFactory.getLog(CopyThread.class);

    private final InputStream stream;
    private final StringWriter writer;

    public CopyThread(InputStream stream, StringWriter writer) {
        this.stream = stream;
        this.writer = writer;
    }

    @Override
    public void run() {
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader(stream);
        char[] buffer = new char[4096];
        try {
            int length;
            while ((length = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, length);
            }
            // On an IOException the error is logged, and the text already copied stays in the
            // writer.
            reader.close();
        } catch (IOException e) {
            log.error("Cannot copy the process output", e);
        }
    }
}
