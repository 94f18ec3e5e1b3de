/*
 * Holds the integer type codes for task, hardware, optical-module, service, port, system and
 * receive values. There are 22 codes, numbered consecutively from 0x00 to 0x15 with no gaps or
 * duplicates. Each is a plain int, the same kind as the type argument that SerialPort.send
 * forwards to the native send calls, so a code can be passed there directly.
 */
package com.ralvalor.serialport;

/**
 * The class contains only static constants and holds no state or behaviour.
 */
public class SerialPortConst {
    /**
     * 任务总量
     */
    public static final int TASK_TOTAL = 0x00;


    /**
     * 运行中
     */
    public static final int TASK_ON = 0x01;

    /**
     * 执行中
     */
    public static final int TASK_RUNNING = 0x02;

    /**
     * 出错
     */
    public static final int TASK_ERROR = 0x03;

    /**
     * 平均传输速率
     */
    public static final int TASK_AVERAGE_RATE = 0x04;

    /**
     * 硬件CPU使用
     */
    public static final int HARDWARE_CPU_PERCENTAGE_OF_USE = 0x05;

    /**
     * 硬件内存使用
     */
    public static final int HARDWARE_MEM_PERCENTAGE_OF_USE = 0x06;

    /**
     * 硬件磁盘使用
     */
    public static final int HARDWARE_DISK_PERCENTAGE_OF_USE = 0x07;

    /**
     * 光模块接收速率
     */
    public static final int OPTICAL_MODULE_RATE = 0x08;

    /**
     * 光模块流量
     */
    public static final int OPTICAL_MODULE_FLOW = 0x09;

    /**
     * 数据摆渡服务
     */
    public static final int SERVICE_DATA_FERRY = 0x0A;

    /**
     * 病毒查杀服务
     */
    public static final int SERVICE_VIRUS_KILL = 0x0B;

    /**
     * 日志审计服务
     */
    public static final int SERVICE_LOG_AUDIT = 0x0C;

    /**
     * 光模块状态
     */
    public static final int OPTICAL_MODULE_STATUS = 0x0D;

    /**
     * 管理端口状态
     */
    public static final int MANAGE_PORT_STATUS = 0x0E;

    /**
     * 业务端口1状态
     */
    public static final int BUSINESS_PORT_1_STATUS = 0x0F;

    /**
     * 业务端口2状态
     */
    public static final int BUSINESS_PORT_2_STATUS = 0x10;

    /**
     * 高可用端口状态
     */
    public static final int HA_PORT_STATUS = 0x11;

    /**
     * 版本号
     */
    public static final int SYSTEM_VERSION = 0x12;

    /**
     * 序列号
     */
    public static final int SYSTEM_SERIAL_NUMBER = 0x13;

    /**
     * 接收数据(接收到的数据包总个数)
     */
    public static final int RECV_PKG = 0x14;

    /**
     * 接收数据(接收到的数据秒数)
     */
    public static final int RECV_TIME = 0x15;

    /**
     * The constructor is private so the holder is never instantiated; callers use the codes
     * statically, for example SerialPortConst.TASK_ON.
     */
    private SerialPortConst() {

    }
}
