/*
 * libSerialPort.so: the native methods of com.ralvalor.serialport.SerialPortExecutor.
 * A frame on the wire is: type byte, length byte, payload.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define JNI_METHOD(name) JNIEXPORT jint JNICALL Java_com_ralvalor_serialport_SerialPortExecutor_##name

/* comport N is /dev/ttyS<N-1> */
JNI_METHOD(openComPort)(JNIEnv *env, jobject obj, jint fd, jint comport)
{
    char dev[32];
    snprintf(dev, sizeof(dev), "/dev/ttyS%d", comport - 1);
    fd = open(dev, O_RDWR | O_NOCTTY | O_NDELAY);
    if (fd < 0) {
        return -1;
    }
    fcntl(fd, F_SETFL, 0);
    return fd;
}

static speed_t baud_rate(jint speed)
{
    switch (speed) {
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return B0;
    }
}

JNI_METHOD(setComOption)(JNIEnv *env, jobject obj, jint fd, jint speed, jint bits, jchar parity, jint stop)
{
    struct termios opt;
    speed_t baud = baud_rate(speed);
    if (tcgetattr(fd, &opt) != 0 || baud == B0 || (bits != 7 && bits != 8)
        || (parity != 'O' && parity != 'E' && parity != 'N') || (stop != 1 && stop != 2)) {
        return -1;
    }
    cfmakeraw(&opt);
    opt.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
    opt.c_cflag |= CLOCAL | CREAD | (bits == 7 ? CS7 : CS8);
    if (parity != 'N') {
        opt.c_cflag |= PARENB | (parity == 'O' ? PARODD : 0);
    }
    if (stop == 2) {
        opt.c_cflag |= CSTOPB;
    }
    cfsetispeed(&opt, baud);
    cfsetospeed(&opt, baud);
    tcflush(fd, TCIFLUSH);
    return tcsetattr(fd, TCSANOW, &opt) == 0 ? 0 : -1;
}

static jint send_frame(jint fd, jint type, const void *payload, jint len)
{
    unsigned char frame[2 + 255];
    if (len < 0 || len > 255) {
        return -1;
    }
    frame[0] = (unsigned char) type;
    frame[1] = (unsigned char) len;
    memcpy(frame + 2, payload, len);
    return (jint) write(fd, frame, len + 2);
}

JNI_METHOD(sendData)(JNIEnv *env, jobject obj, jint fd, jint type, jint data)
{
    unsigned char payload[4] = {
        (unsigned char) (data >> 24), (unsigned char) (data >> 16), (unsigned char) (data >> 8), (unsigned char) data
    };
    return send_frame(fd, type, payload, 4);
}

JNI_METHOD(sendText)(JNIEnv *env, jobject obj, jint fd, jint type, jstring text, jint len)
{
    jint size = (*env)->GetStringUTFLength(env, text);
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    jint res = len > size ? -1 : send_frame(fd, type, utf, len);
    (*env)->ReleaseStringUTFChars(env, text, utf);
    return res;
}

JNI_METHOD(close)(JNIEnv *env, jobject obj, jint fd)
{
    return close(fd) == 0 ? 0 : -1;
}
