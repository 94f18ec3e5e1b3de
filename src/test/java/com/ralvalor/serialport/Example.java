/*
 * Sends a CPU usage figure and a version string to the panel, then logs a debug line;
 * try-with-resources closes the port.
 */
package com.ralvalor.serialport;

/**
 * 示例: 向面板发送 CPU 使用率和版本号
 */
public class Example {
    public static void main(String[] args) {
        try (SerialPort serialPort = new SerialPort()) {
            serialPort.send(SerialPortConst.HARDWARE_CPU_PERCENTAGE_OF_USE, 42);
            serialPort.send(SerialPortConst.SYSTEM_VERSION, "V1.0.0");
            serialPort.echo("Example sent CPU use and version");
        }
    }
}
