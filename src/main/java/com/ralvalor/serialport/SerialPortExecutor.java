/*
 * Declares the native methods that open, configure, write to and close a serial port by its
 * integer descriptor.
 */
package com.ralvalor.serialport;

public class SerialPortExecutor {

    public native int openComPort(int fd, int comport);

    public native int setComOption(int fd, int speed, int bits, char parity, int stop);

    public native int sendData(int fd, int type, int data);

    public native int sendText(int fd, int type, String text, int len);

    public native int close(int fd);
}
