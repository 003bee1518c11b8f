/*
 * Stand-in for the board vendor's JNI library native-xrd-lib (com.zenmetor.serialport.XrdSerialPort),
 * which can't be had here. It opens a serial device with raw termios at the given baud rate and
 * returns its java.io.FileDescriptor. The RS-485 direction switches have no hardware here and do
 * nothing.
 */
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include "com_zenmetor_serialport_XrdSerialPort.h"

static speed_t to_speed(jint baud)
{
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B9600;
	}
}

JNIEXPORT jobject JNICALL Java_com_zenmetor_serialport_XrdSerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(p, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd < 0)
		return NULL;
	struct termios t;
	if (tcgetattr(fd, &t) == 0) {
		cfmakeraw(&t);
		cfsetispeed(&t, to_speed(baudrate));
		cfsetospeed(&t, to_speed(baudrate));
		tcsetattr(fd, TCSANOW, &t);
	}
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID ctor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
	jobject result = (*env)->NewObject(env, fdClass, ctor);
	(*env)->SetIntField(env, result, field, fd);
	return result;
}

JNIEXPORT void JNICALL Java_com_zenmetor_serialport_XrdSerialPort_setRS485ttyS0(JNIEnv *env, jclass cls, jint onoff) {}
JNIEXPORT void JNICALL Java_com_zenmetor_serialport_XrdSerialPort_setRS485ttyS2(JNIEnv *env, jclass cls, jint onoff) {}
JNIEXPORT void JNICALL Java_com_zenmetor_serialport_XrdSerialPort_setRS485ttyS3(JNIEnv *env, jclass cls, jint onoff) {}
JNIEXPORT void JNICALL Java_com_zenmetor_serialport_XrdSerialPort_setRS485ttyS4(JNIEnv *env, jclass cls, jint onoff) {}
