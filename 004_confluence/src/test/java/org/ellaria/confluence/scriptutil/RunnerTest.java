/*
 * Tests Runner, which starts an external program from its args, writes its content to the
 * program's stdin and collects stdout as text lines, raw bytes or an image, along with stderr
 * lines and the exit code. The tests call /bin/cat and /bin/sh, so they need a POSIX system. The
 * run helper sets args, content and output type before calling run, then returns the runner so the
 * test can inspect its results.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import com.atlassian.confluence.macro.MacroExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunnerTest {

    /**
     * Arguments, content and output type must all be set before run, because run reads them.
     */
    static Runner run(Object content, RunnableStreamReader.Type type, String... args) throws MacroExecutionException {
        Runner runner = new Runner();
        runner.setArgs(args);
        runner.setContent(content);
        runner.setOutputType(type);
        runner.run();
        return runner;
    }

    @Test
    void runsACommandWithTextOnStdin() throws Exception {
        Runner runner = run("one\ntwo\n", RunnableStreamReader.Type.TEXT, "/bin/cat");
        assertEquals(List.of("one", "two"), runner.getOutput());
        // The output string joins the lines with "\n" and has no trailing newline.
        assertEquals("one\ntwo", runner.getOutputString());
        assertEquals(List.of(), runner.getErrorList());
        assertEquals(0, runner.getExitCode());

        String large = "line\n".repeat(200_000); // more than the pipes hold while stdin is still being written
        // assertTimeoutPreemptively aborts after 30 s, so a deadlock between writing stdin and
        // reading stdout fails the test instead of hanging it.
        assertEquals(200_000, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> run(large, RunnableStreamReader.Type.TEXT, "/bin/cat")).getOutput().size());
    }

    @Test
    void writesTextOrBytesContentToAFile() throws Exception {
        Runner runner = new Runner();
        runner.setContent("one\ntwo\n");
        // contentToFile writes the text content to a file, which the program then reads by its
        // path.
        File file = runner.contentToFile("content", ".txt");
        runner.setArgs(new String[] {"/bin/cat", file.getPath()});
        runner.setOutputType(RunnableStreamReader.Type.TEXT);
        runner.run();
        assertEquals(List.of("one", "two"), runner.getOutput());
        // The file no longer exists after run, so run removes it.
        assertFalse(file.exists());

        runner.setContent(new byte[] {1, 2});
        // Byte-array content is written to the file byte for byte.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(runner.contentToFile("content", ".bin").toPath()));
    }

    @Test
    void givesBytesImagesErrorsAndExitCodes(@TempDir Path dir) throws Exception {
        byte[] bytes = {1, 0, 2, (byte) 255};
        assertArrayEquals(bytes, run(bytes, RunnableStreamReader.Type.BYTES, "/bin/cat").getBytes());

        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // A 3x2 image with one red pixel is sent through cat as PNG bytes and decoded again. The
        // mask on the read side drops the alpha bits that getRGB returns.
        image.setRGB(1, 1, 0xff0000);
        Path png = dir.resolve("i.png");
        ImageIO.write(image, "png", png.toFile());
        try (FileInputStream in = new FileInputStream(png.toFile())) {
            BufferedImage read = run(in, RunnableStreamReader.Type.IMAGE, "/bin/cat").getImage();
            assertEquals(0xff0000, read.getRGB(1, 1) & 0xffffff);
        }

        // With null content, stdout and stderr are kept apart, exit status 3 is reported, and the
        // run does not count as a cannot-run error.
        Runner failing = run(null, RunnableStreamReader.Type.TEXT, "/bin/sh", "-c", "echo out; echo oops >&2; exit 3");
        assertEquals(List.of("out"), failing.getOutput());
        assertEquals(List.of("oops"), failing.getErrorList());
        assertEquals(3, failing.getExitCode());
        assertFalse(failing.isCannotRunError());
    }

    @Test
    void reportsAProgramThatCannotRun() {
        Runner runner = new Runner();
        runner.setArgs(new String[] {"/no/such/program"});
        // A missing program makes run throw with a fixed message prefix and sets the cannot-run
        // flag.
        MacroExecutionException e = assertThrows(MacroExecutionException.class, runner::run);
        assertTrue(e.getMessage().startsWith("Requested service not available on this server."));
        assertTrue(runner.isCannotRunError());
    }
}
