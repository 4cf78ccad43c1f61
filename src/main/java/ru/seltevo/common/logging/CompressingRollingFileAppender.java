package ru.seltevo.common.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Size-based rolling appender whose backups are gzip files named fileName.1.gz up to
 * fileName.N.gz, where N is maxBackupIndex.
 */
public class CompressingRollingFileAppender extends FileAppender {
    protected long maxFileSize = 10*1024*1024;
    protected int maxBackupIndex = 1;

    public int getMaxBackupIndex() {
        return this.maxBackupIndex;
    }

    public long getMaximumFileSize() {
        return this.maxFileSize;
    }

    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    public void setMaxFileSize(String value) {
        // An unparseable size falls back to the current limit plus one byte; with the default that
        // is 10485761.
        this.maxFileSize = OptionConverter.toFileSize(value, this.maxFileSize + 1L);
    }

    /**
     * The default constructor does nothing.
     */

    public CompressingRollingFileAppender() {
    }

    /**
     * Instantiate a <code>CompressingRollingFileAppender</code> and open the file designated by
     * <code>filename</code>. The opened filename will become the output destination for this appender.
     */
    public CompressingRollingFileAppender(Layout layout, String filename,
                                          boolean append) throws IOException {
        super(layout, filename, append);
    }

    /**
     * Prepares the appender for use.
     */
    @Override
    public void activateOptions() {
        fileAppend = false; // Rolling appender does not support append!
        super.activateOptions();
    }

    /**
     * Overridden so any configured Append value is ignored and only a warning is logged; rollOver
     * reopens with append false unless compression failed and left the live file in place.
     */
    public void setAppend(boolean append) {
        LogLog.warn("Compression rolling appender doesn't support append option(always set to false)");
    }

    /**
     * Implements the roll over behaviour.
     * <p/>
     * <p>If <code>MaxBackupIndex</code> is positive, then the oldest backup is deleted, the backups
     * <code>File.1.gz</code>, ... are shifted to <code>File.2.gz</code>, ... and <code>File</code> is closed
     * and compressed to <code>File.1.gz</code>. A new <code>File</code> is created to receive further log output.
     * <p/>
     * <p>If <code>MaxBackupIndex</code> is equal to zero, then the <code>File</code> is truncated with no backup files created.
     */
    protected void rollOver() {
        boolean append = false;
        if (this.maxBackupIndex > 0) {
            // Delete the oldest file.
            File file = new File(this.fileName + '.' + this.maxBackupIndex + ".gz");
            if (file.exists()) {
                file.delete();
            }

            // Shifts from the highest index down so each rename lands on a slot already freed.
            // With 3 backups: .3.gz is deleted, then .2 goes to .3, then .1 goes to .2.
            for (int i = this.maxBackupIndex - 1; i >= 1; i--) {

                file = new File(this.fileName + "." + i + ".gz");

                if (file.exists()) {
                    final File tfile = new File(this.fileName + '.' + (i + 1) + ".gz");
                    LogLog.debug("Renaming file " + file + " to " + tfile);
                    file.renameTo(tfile);
                }
            }

            file = new File(this.fileName + ".1.gz");

            // The live file must be closed before its bytes are read for compression and before it
            // is deleted.
            this.closeFile();

            final File target = new File(this.fileName);

            LogLog.debug("Renaming file " + target + " to " + file);

            compressFile(target, file);
            append = target.exists();
        }

        // Also runs when maxBackupIndex is 0. Reopening truncates the file unless compression failed
        // and left it in place, and installs a fresh counting writer, so the byte count starts again at zero.
        try {
            this.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        } catch (IOException e) {
            LogLog.error("setFile(" + this.fileName + ", " + append + ") call failed.", e);
        }
    }

    /**
     * Counting writer lets subAppend compare bytes written with maxFileSize.
     */
    protected void setQWForFiles(Writer writer) {
        this.qw = new CountingQuietWriter(writer, this.errorHandler);
    }

    /**
     * Appends the event and rolls over once the file reaches the maximum size.
     */
    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);

        // Checked after writing, so a file may exceed the limit by the last event. The cast relies
        // on setQWForFiles having installed the writer.
        if ((this.fileName != null) && ((CountingQuietWriter) this.qw).getCount() >= this.maxFileSize) {
            this.rollOver();
        }
    }

    private void compressFile(File sourceFile, File targetGzFile) {
        FileInputStream in = null;
        FileOutputStream fos = null;
        try {
            in = new FileInputStream(sourceFile);

            byte[] contents = new byte[in.available()];
            in.read(contents);
            in.close();

            fos = new FileOutputStream(targetGzFile);
            GZIPOutputStream out = new GZIPOutputStream(fos);

            out.write(contents, 0, contents.length);
            out.finish();
            out.flush();
            out.close();

            // The source is removed only after the gzip is fully written. On IOException it is
            // kept.
            sourceFile.delete();
        } catch (IOException e) {
            LogLog.error("Error compress log file [" + sourceFile + "] to zip file [" + targetGzFile + "]", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
    }
}
