/*
 * Gives callers a handle for sending values to a serial port and closing it, where the port itself
 * is driven through native methods. Constructing SerialPort builds a SerialPortService, which
 * copies the shared library from the classpath to a fixed path, loads it on Linux, reads the port
 * settings from a JSON file and opens the port, keeping the returned descriptor in fd. Every later
 * send or close is forwarded to that service. The service checks isLoaded first and locks on
 * itself, so calls on one instance run one at a time.
 */
package com.ralvalor.serialport;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPort implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(SerialPort.class);

    private final SerialPortService serialPortService;

    /**
     * The port is opened inside the constructor, so creating an instance writes files and calls
     * native code; close() is the matching release.
     */
    public SerialPort() {
        this.serialPortService = new SerialPortService();
        this.serialPortService.init();
    }

    /**
     * The Integer type is unboxed when passed on, so a null type throws NullPointerException.
     */
    public void send(final Integer type, final int data) {
        this.serialPortService.sendData(type, data);
    }

    /**
     * A null type or a null text throws NullPointerException before any native call is made.
     */
    public void send(final Integer type, final String text) {
        this.serialPortService.sendText(type, text);
    }

    public void echo(final String msg) {
        this.serialPortService.echo(msg);
    }

    @Override
    public void close() {
        this.serialPortService.close();
    }

    /**
     * 串口服务
     *
     */
    private static class SerialPortService {

        /**
         * Created in openComport and null until init reaches that step.
         */
        private SerialPortExecutor spe;

        /**
         * Set only at the end of init; while it is false, the send and close methods log an error
         * and return.
         */
        private volatile boolean isLoaded;

        /**
         * Holds the descriptor returned by openComPort and is passed to every later native call;
         * it is still 0 when handed in as openComPort's first argument.
         */
        private int fd;

        String soName = "libSerialPort.so";
        /**
         * initLib writes the library to this path and init loads it from here, so both steps rely
         * on the same value.
         */
        String soAbPath = String.format("/usr/local/fso_ows/lib/%s", soName);

        public void echo(String msg) {
            log.debug(msg);
        }

        /**
         * The order is required: the library file must exist before System.load reads it, and it
         * must be loaded before openComport calls native methods. A failure inside initLib is only
         * logged, so init still goes on.
         */
        public synchronized void init() {
            initLib();
            // On any other OS nothing is loaded here, and calling a native method whose library
            // was never loaded throws UnsatisfiedLinkError.
            if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
                System.load(soAbPath);
            }
            openComport();
            // This is reached whenever openComport returns without throwing; a failing res from
            // setComOption is only logged and does not stop it.
            this.isLoaded = true;
        }

        private void openComport() {
            // Each setting passes through a getter that replaces null with a default. With the
            // file that getComOptJsonObject writes, "even":2 becomes parity 'N' and the other
            // values pass through unchanged.
            final JSONObject jsonObject = this.getComOptJsonObject();
            final int comport = this.getPort(jsonObject.getInt("comport"));
            final Integer bits = this.getBits(jsonObject.getInt("bits"));
            final Character parity = this.getParity(jsonObject.getInt("even"));
            final Integer speed = this.getSpeed(jsonObject.getInt("speed"));
            final Integer stop = this.getStop(jsonObject.getInt("stop"));
            // The descriptor from openComPort replaces fd before setComOption reads it, so this
            // assignment must come first.
            this.spe = new SerialPortExecutor();
            //串口数据初始化
            this.fd = this.spe.openComPort(fd, comport);
            //串口参数设置
            final int res = this.spe.setComOption(fd, speed, bits, parity, stop);
            log.debug("##### init fd: {}", fd);
            log.debug("### comport: {}, speed: {}, bits: {}, event: {}, stop: {}, res: {}", comport, speed, bits, parity, stop, res);
        }

        private Integer getPort(Integer port) {
            if (port == null) {
                return 1;
            }
            return port;
        }

        /**
         * Creates the settings file with defaults on first run and then parses it; I/O exceptions
         * propagate unchecked through SneakyThrows.
         */
        @SneakyThrows
        private JSONObject getComOptJsonObject() {
            File file = FileUtil.file("/usr/local/fso_ows/etc/ComOpt.json");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                // This write runs only when the file is absent, so CREATE without
                // TRUNCATE_EXISTING never overwrites existing settings.
                Files.write(Paths.get(file.getPath()),
                        "{\"comport\":9,\"bits\":8,\"even\":2,\"speed\":115200,\"stop\":1}".getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE);
            }
            return JSONUtil.readJSONObject(file, StandardCharsets.UTF_8);
        }

        /**
         * Copies the library from the classpath to soAbPath in 4096-byte chunks; a file already at
         * that path is reused without comparing its contents.
         */
        private void initLib() {
            if (Paths.get(soAbPath).toFile().exists()) {
                return;
            }
            new File(soAbPath).getParentFile().mkdirs();
            try (InputStream input = SerialPortService.class.getClassLoader().getResourceAsStream(soName);
                 FileOutputStream output = new FileOutputStream(soAbPath)) {
                // A missing classpath resource ends the JVM with status -1 instead of returning to
                // init.
                if (input == null) {
                    System.exit(-1);
                }
                byte[] buffer = new byte[4096];
                int readBytes;
                while ((readBytes = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readBytes);
                }
                log.debug("##### Load {} Success", soName);
            } catch (Exception e) {
                // The exception is not rethrown, so init continues to System.load after a failed
                // copy.
                log.error("Load {} Failed", soName);
            }
        }

        private Integer getStop(Integer stop) {
            if (stop == null) {
                return 1;
            }
            return stop;
        }

        /**
         * Like getPort, getStop and getBits, this only replaces null; values such as 0 or -1 reach
         * the native call unchanged.
         */
        private Integer getSpeed(Integer speed) {
            if (speed == null) {
                return 115200;
            }
            return speed;
        }

        private Integer getBits(Integer bits) {
            if (bits == null) {
                return 8;
            }
            return bits;
        }

        /**
         * 0 gives 'O' and 1 gives 'E'; null or any other value, such as 2 or -1, gives 'N'.
         */
        private Character getParity(Integer parity) {
            if (parity == null) {
                return 'N';
            }
            switch (parity) {
                case 0:
                    return 'O';
                case 1:
                    return 'E';
                default:
                    return 'N';
            }
        }

        /**
         * The native result res is logged but neither checked nor returned.
         */
        public synchronized void sendData(int code, int data) {
            if (!this.isLoaded) {
                log.error("Load {} Failed", soName);
                return;
            }
            int res = this.spe.sendData(this.fd, code, data);
            log.debug("### sendData: fd: {},  type: {}, data: {}, res: {}", this.fd, code, data, res);
        }

        public synchronized void sendText(int code, String info) {
            if (!this.isLoaded) {
                log.error("Load {} Failed", soName);
                return;
            }
            // The length argument is the String's UTF-16 char count from info.length(), and a null
            // info throws NullPointerException here.
            int res = this.spe.sendText(this.fd, code, info, info.length());
            log.debug("### sendText: fd: {},  type: {}, text: {}, len: {}, res: {}", this.fd, code, info, info.length(), res);
        }

        /**
         * isLoaded stays true after closing, so a second close passes the same fd to the native
         * call again.
         */
        public synchronized void close() {
            if (!this.isLoaded) {
                log.error("Load {} Failed", soName);
                return;
            }
            this.spe.close(this.fd);
            log.debug("##### close fd: {}", this.fd);
        }
    }

}
