/*
 * Tests SerialPort and SerialPortExecutor against a stub panel process on comport 9. Before each
 * test, the config file is rewritten and the stub is started. Tests then wait for the device node
 * and for the stub's "starting data transfer loop" message. Each test closes the port, then reads
 * the stub's stdout, where received bytes appear as hex text. After each test, the stub must exit,
 * which shows that closing the port ended its read.
 */
package com.ralvalor.serialport;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.RuntimeUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs against stubs/panel.sh on comport 9 (/dev/ttyS8); needs root and socat.
 */
public class SerialPortTest {
    private static final File CONFIG = new File("/usr/local/fso_ows/etc/ComOpt.json");

    @Rule
    public Timeout timeout = Timeout.seconds(10);

    private Process panel;

    @BeforeClass
    public static void removeStaleLib() {
        FileUtil.del("/usr/local/fso_ows/lib");
    }

    @Before
    public void startPanel() throws Exception {
        FileUtil.writeUtf8String("{\"comport\":9,\"bits\":8,\"even\":0,\"speed\":19200,\"stop\":2}", CONFIG);
        panel = new ProcessBuilder("sh", "stubs/panel.sh", "9").start();
        // Polls every 10 ms until the stub has created /dev/ttyS8, the device for comport 9.
        while (!new File("/dev/ttyS8").exists()) {
            Thread.sleep(10);
        }
    }

    /** Opens the port and waits until the panel has seen it opened. */
    private SerialPort open() throws Exception {
        SerialPort serialPort = new SerialPort();
        BufferedReader panelLog = new BufferedReader(new InputStreamReader(panel.getErrorStream()));
        // Consumes stub stderr lines until the loop message, so a test does not write before the
        // stub is reading.
        while (!panelLog.readLine().contains("starting data transfer loop")) {
            continue;
        }
        return serialPort;
    }

    @After
    public void panelEnded() throws Exception {
        assertTrue("panel still reading", panel.waitFor(5, TimeUnit.SECONDS));
    }

    /** What the panel received, in hex, once the port is closed. */
    private String received() {
        // Reads until end of stream, so it only returns once the stub has exited; whitespace is
        // collapsed so multi-line hex compares as single-spaced.
        return IoUtil.read(panel.getInputStream(), StandardCharsets.US_ASCII).trim().replaceAll("\\s+", " ");
    }

    @Test
    public void openAppliesConfig() throws Exception {
        try (SerialPort serialPort = open()) {
            String stty = RuntimeUtil.execForStr("stty", "-F", "/dev/ttyS8", "-a");
            // Splits on spaces and semicolons; the config above is expected to give 19200 baud,
            // odd parity from even 0, and two stop bits (cstopb).
            assertTrue(stty, Arrays.asList(stty.split("[\\s;]+")).containsAll(Arrays.asList("19200", "parodd", "cstopb")));
        }
    }

    @Test
    public void openWritesDefaultConfig() throws Exception {
        CONFIG.delete();
        open().close();
        // With no config file, open writes this default config.
        assertEquals("{\"comport\":9,\"bits\":8,\"even\":2,\"speed\":115200,\"stop\":1}", FileUtil.readUtf8String(CONFIG));
    }

    @Test
    public void sendNumber() throws Exception {
        try (SerialPort serialPort = open()) {
            serialPort.send(SerialPortConst.OPTICAL_MODULE_FLOW, 0x01020304);
        }
        // Expected frame: command byte 09, length 04, then the int big-endian, 0x01020304 giving
        // 01 02 03 04.
        assertEquals("09 04 01 02 03 04", received());
    }

    @Test
    public void sendText() throws Exception {
        try (SerialPort serialPort = open()) {
            serialPort.send(SerialPortConst.SYSTEM_VERSION, "V1.2.3");
        }
        // Length 06 for "V1.2.3", followed by its six ASCII bytes.
        assertEquals("12 06 56 31 2e 32 2e 33", received());
    }

    @Test
    public void closeEndsPanelRead() throws Exception {
        open().close();
        assertEquals("", received());
    }

    @Test
    public void echoWritesDebugLog() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (SerialPort serialPort = open()) {
            // Stderr is redirected only after open, so just echo's output is captured; the finally
            // restores it even if echo throws.
            System.setErr(new PrintStream(log, true));
            serialPort.echo("panel ready");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("DEBUG com.ralvalor.serialport.SerialPort - panel ready"));
    }

    @Test
    public void errorsGiveMinusOne() throws Exception {
        SerialPortExecutor spe = new SerialPortExecutor();
        try (SerialPort serialPort = open()) {
            int fd = spe.openComPort(0, 9);
            assertEquals(-1, spe.setComOption(fd, 12345, 8, 'N', 1));
            assertEquals(-1, spe.setComOption(fd, 9600, 6, 'N', 1));
            char[] tooLong = new char[256];
            Arrays.fill(tooLong, 'x');
            // A 256-character text is rejected with -1 and nothing is written.
            assertEquals(-1, spe.sendText(fd, SerialPortConst.SYSTEM_SERIAL_NUMBER, new String(tooLong), 256));
            spe.close(fd);

            // Comport 0 has no device, so open returns -1, and send calls on that descriptor also
            // return -1.
            int noDevice = spe.openComPort(0, 0);
            assertEquals(-1, noDevice);
            assertEquals(-1, spe.sendData(noDevice, SerialPortConst.TASK_TOTAL, 1));
            assertEquals(-1, spe.sendText(noDevice, SerialPortConst.SYSTEM_VERSION, "V1.0.0", 6));
        }
        // None of the rejected calls reached the stub, so it received nothing.
        assertEquals("", received());
    }
}
