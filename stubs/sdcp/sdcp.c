/*
 * Stand-in for SDCP_20130702, the native driver of the SD-card RFID reader (a device that is not
 * here). It implements only the natives that com.elbevel.jni.sdcp calls, on the channel file that
 * SdTransceiver names (<sd path>/SDCP.SYS): a write puts the frame at the file's position, and a
 * read returns whatever the reader's side has appended beyond it.
 */
#include <jni.h>
#include <stdio.h>

#define MODE_COUNT 8

static FILE *channel = NULL;
static int controls[MODE_COUNT];
static int messages = 0;

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDOpen(JNIEnv *env, jobject self, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (channel != NULL)
		fclose(channel);
	channel = fopen(path, "r+b");
	(*env)->ReleaseStringUTFChars(env, name, path);
	return channel != NULL ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDClose(JNIEnv *env, jobject self)
{
	if (channel == NULL)
		return -1;
	fclose(channel);
	channel = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDRead(JNIEnv *env, jobject self, jbyteArray rx)
{
	jsize size = (*env)->GetArrayLength(env, rx);
	jbyte buf[0x200];
	size_t n;

	if (channel == NULL)
		return -1;
	if (size > (jsize)sizeof(buf))
		size = sizeof(buf);
	/* a seek between a write and a read, and after end of file, sees what was appended since */
	fseek(channel, 0, SEEK_CUR);
	n = fread(buf, 1, size, channel);
	clearerr(channel);
	(*env)->SetByteArrayRegion(env, rx, 0, (jsize)n, buf);
	return (jint)n;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDWrite(JNIEnv *env, jobject self, jbyteArray tx, jint count)
{
	jbyte *data;
	size_t n;

	if (channel == NULL)
		return -1;
	data = (*env)->GetByteArrayElements(env, tx, NULL);
	fseek(channel, 0, SEEK_CUR);
	n = fwrite(data, 1, count, channel);
	fflush(channel);
	(*env)->ReleaseByteArrayElements(env, tx, data, JNI_ABORT);
	return (jint)n;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDSetControl(JNIEnv *env, jobject self, jbyte mode, jint value)
{
	if (mode < 0 || mode >= MODE_COUNT)
		return -1;
	controls[mode] = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_uSDGetControl(JNIEnv *env, jobject self, jbyte mode)
{
	if (mode < 0 || mode >= MODE_COUNT)
		return -1;
	return controls[mode];
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_messageEnable(JNIEnv *env, jobject self)
{
	messages = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elbevel_jni_sdcp_messageDisable(JNIEnv *env, jobject self)
{
	messages = 0;
	return 0;
}
