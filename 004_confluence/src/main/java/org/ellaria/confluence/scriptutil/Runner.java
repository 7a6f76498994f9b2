package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for executing a command given a set of arguments specified as
 * an array of string values. It can accept input as content that is either text (an embedded string),
 * a file, or binary data (byte array, input stream). The output can be one of a series of
 * text strings; output can be also produced in binary and read as a byte array or a
 * instance of a BufferedImage directly.
 *
 */
public class Runner {

    protected final Logger log;
    protected String[] args;

    protected int exitCode;
    protected boolean cannotRunError = false;
    protected boolean deleteContentFileAfterRun = false;

    protected Object content; // can be String text, byte array, InputStream or File
    private File outputFile;
    protected String outputString; // same as output list, but in one string

    protected RunnableStreamReader.Type outputType = RunnableStreamReader.Type.TEXT;
    protected RunnableStreamReader stdoutRunnable;
    protected RunnableStreamReader stderrRunnable;

    /**
     * Our constructor - initialize the log instance;
     */
    public Runner() {
        log = LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Set arguments array
     */
    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * Set the content to File, String, byte array or input stream
     */
    public void setContent(Object content) {
        this.content = content;
    }

    /**
     * Set the output type of the output stream (listed in {@link RunnableStreamReader}
     */
    public void setOutputType(RunnableStreamReader.Type type) {
        this.outputType = type;
    }

    /**
     * Return the exit code from the external process
     */
    public int getExitCode() {
        return exitCode;
    }


    /**
     * Check if an error occur calling the binary attached to this instance
     */
    public boolean isCannotRunError() {
        return cannotRunError;
    }

    /**
     * When the output of the command is an image create an instance of
     * {@link BufferedImage}
     */
    public BufferedImage getImage() {
        return stdoutRunnable != null ? stdoutRunnable.getImage() : null;
    }

    /**
     * Returns the output of the command as a list of string values
     */
    public List<String> getOutput() {
        return stdoutRunnable != null ? stdoutRunnable.getList() : null;
    }

    /**
     * Returns the output of the command as a byte array
     */
    public byte[] getBytes() {
        return stdoutRunnable != null ? stdoutRunnable.getBytes() : null;
    }

    /**
     * Returns the output of the command as one string
     */
    public String getOutputString() {
        if (outputString == null) {
            outputString = ScriptUtils.toSeparatedString(getOutput(), "\n");
        }
        return outputString;
    }

    /**
     * Returns the error output (stderr) of the command as list of string records
     */
    public List<String> getErrorList() {
        return stderrRunnable != null ? stderrRunnable.getList() : null;
    }

    /**
     * Returns the content passed to the command as a File object
     */
    public File getContentAsFile() {
        return content instanceof File ? (File) content : null;
    }

    /**
     * Start executing the command.
     *
     * @throws MacroExecutionException is thrown when something goes wrong with the
     *                                 command execution - usually it happens when the binary
     *                                 cannot be run (is not in the PATH or not executable) or
     *                                 when any other unexpected exception is thrown by the code
     *                                 down the stack.
     */
    public void run() throws MacroExecutionException {

        Process process = null;

        try {

            // build the command and execute it
            process = Runtime.getRuntime().exec(args);

            // create two readers that create the stdout, stderr streams in
            // separate threads.
            stdoutRunnable = new RunnableStreamReader(process.getInputStream(), this.outputType);
            stderrRunnable = new RunnableStreamReader(process.getErrorStream(), RunnableStreamReader.Type.TEXT);

            Thread outThread = new Thread(stdoutRunnable, "Script utility stdout reader");
            Thread errThread = new Thread(stderrRunnable, "Script utility stderr reader");

            // read stdout and stderr while the content goes to stdin, then wait until external application finishes
            outThread.start();
            errThread.start();

            if (this.content != null) {

                log.debug("content found: " + this.content.getClass().getName());

                int copied = -1;
                OutputStream outStream = process.getOutputStream();

                if (this.content instanceof String) {

                    outStream.write(((String) this.content).getBytes());
                    copied = ((String) this.content).length();

                } else if (this.content instanceof byte[]) {

                    outStream.write(((byte[]) this.content));
                    copied = ((byte[]) this.content).length;

                } else if (this.content instanceof InputStream) {

                    copied = IOUtils.copy(
                        (InputStream) this.content,
                        outStream);
                }

                IOUtils.closeQuietly(outStream);

                log.debug("bytes copied to stdin: {}", copied);
            }

            while (true) {
                try {
                    outThread.join();
                    errThread.join();
                    exitCode = process.waitFor();

                    break;

                } catch (InterruptedException e) {

                    // keep waiting for the process to finish

                }
            }

            addFileToOutputList();

            log.debug("Exit code: {}", this.exitCode);

        } catch (IOException ex) {

            cannotRunError = true;

            log.error("Could not run '{}', exception was: {}", getExecutableName(), ex.toString());

            throw new MacroExecutionException(
                "Requested service not available on this server. " +
                "Contact your administrator if it is suppose to be available. " +
                "A common error is that it is not on the PATH for the Confluence server. " +
                "Exception is: " + ex.getMessage(),
                ex);

        } catch (Exception ex) {

            log.debug("Unexpected exception", ex);

            throw new MacroExecutionException("Unexpected exception: " + ex.getMessage(), ex);

        } finally {

            // release the process streams and delete the temporary content file if one was created
            if (process != null) {
                destroyProcess(process);
            }

            if (deleteContentFileAfterRun && getContentAsFile() != null) {

                log.debug("delete file: {}", getContentAsFile());

                getContentAsFile().delete();

            }
        }
    }

    protected void addFileToOutputList() {

        if (outputFile != null) {

            InputStream is = null;

            log.debug("get output from file: {}, list size: {}", outputFile, this.stdoutRunnable.getList().size());

            try {

                is = new FileInputStream(outputFile);

                stdoutRunnable.getList().addAll(IOUtils.readLines(is));

                log.debug("list size: {}", this.stdoutRunnable.getList().size());

            } catch (FileNotFoundException e) {

                throw new UncheckedIOException(e);

            } catch (IOException e) {

                throw new UncheckedIOException(e);

            } finally {

                IOUtils.closeQuietly(is);
                outputFile.delete();
            }
        }
    }


    /**
     * Get the name (really the path) of executable to run
     *
     * @return executable command path from the arguments
     */
    protected String getExecutableName() {
        return this.args[0];

    }

    /**
     * Close all streams attached to the process that runs the external binary
     * and frees usual resources.
     */
    protected void destroyProcess(Process p) {

        if (p != null) {
            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
            p.destroy();
        }
    }


    /**
     * Create a temporary file and store the content into it. If the content is
     * already a file it will return it, if it is not it will create a file, save the
     * content (an input stream, a string or a byte array) into it, and set the deleteContentFileAfterRun
     * flag to true so the file will be deleted after the process execution.
     */
    protected File contentToFile(final String prefix, final String suffix) throws MacroExecutionException {

        if (!(content instanceof File)) {

            deleteContentFileAfterRun = true;

            log.debug("content class: {}", content.getClass().getName());

            try {

                final File fileContent = File.createTempFile(prefix, suffix);
                fileContent.deleteOnExit();

                int copied = 0;

                if (content instanceof InputStream) {
                    OutputStream fileStream = new FileOutputStream(fileContent);
                    try {
                        copied = IOUtils.copy((InputStream) content, fileStream);
                    } finally {
                        IOUtils.closeQuietly(fileStream);
                    }
                } else if (content instanceof String || content instanceof byte[]) {
                    byte[] bytes = content instanceof String ? ((String) content).getBytes() : (byte[]) content;
                    FileUtils.writeByteArrayToFile(fileContent, bytes);
                    copied = bytes.length;
                }

                log.debug("bytes copied to temp file: {}", copied);

                content = fileContent;

            } catch (IOException ex) {

                log.debug("Unexpected exception", ex);

                throw new MacroExecutionException("Unexpected exception: " + ex.getMessage(), ex);
            }
        }

        log.debug("file: {}", getContentAsFile());

        return getContentAsFile();
    }


    /**
     * Create a temporary file to receive the output of the command.
     */
    protected File createFileForOutput(final String prefix, final String suffix)
        throws MacroExecutionException {

        try {

            outputFile = File.createTempFile(prefix, suffix);

        } catch (IOException ex) {

            throw new MacroExecutionException("Unexpected exception creating a temporary file: " + ex.getMessage(), ex);
        }

        outputFile.deleteOnExit();

        return outputFile;
    }

    /**
     * Return true if running in a Windows system
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

}
