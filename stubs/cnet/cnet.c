/*
 * Stand-in for the native "cnet" library that cn.com.cydanex.rapid.znet.znet_main loads: a small
 * JNI listener on plain blocking sockets, written for this project. It implements only the native
 * methods znet_main declares and calls back its on_message and on_error.
 *
 * A frame is the 32-byte head, whose first 8 bytes give the body's length in decimal, then the
 * body. Each connection carries one request and one reply: send() writes head and body, then
 * closes the connection.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <sys/eventfd.h>
#include <sys/socket.h>

#define HEAD_LEN 32
#define LEN_DIGITS 8

typedef struct {
	int listen_fd;
	int wake_fd;              /* made readable by shutdown; never drained, so it wakes every worker */
	volatile int stopped;
	pthread_mutex_t lock;     /* keeps accept off a listening socket that shutdown has closed */
} listener;

/* Waits until fd is readable; returns 0 then, -1 once shutdown was called. */
static int wait_readable(listener *l, int fd)
{
	struct pollfd p[2] = { { fd, POLLIN, 0 }, { l->wake_fd, POLLIN, 0 } };
	for (;;) {
		if (l->stopped)
			return -1;
		if (poll(p, 2, -1) < 0) {
			if (errno == EINTR)
				continue;
			return -1;
		}
		if (p[1].revents || l->stopped)
			return -1;
		if (p[0].revents)
			return 0;
	}
}

/* Reads exactly n bytes; returns 0, or -1 on end of stream, an error or shutdown. */
static int read_full(listener *l, int fd, char *buf, size_t n)
{
	while (n > 0) {
		if (wait_readable(l, fd) < 0)
			return -1;
		ssize_t r = recv(fd, buf, n, 0);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		buf += r;
		n -= (size_t) r;
	}
	return 0;
}

static int write_full(int fd, const char *buf, size_t n)
{
	while (n > 0) {
		ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0)
			return -1;
		buf += w;
		n -= (size_t) w;
	}
	return 0;
}

/* The length field: decimal digits, space padding allowed on either side. Returns -1 otherwise. */
static long parse_length(const char *head)
{
	int i = 0, end = LEN_DIGITS, digits = 0;
	long value = 0;
	while (i < end && head[i] == ' ')
		i++;
	while (end > i && head[end - 1] == ' ')
		end--;
	for (; i < end; i++, digits++) {
		if (head[i] < '0' || head[i] > '9')
			return -1;
		value = value * 10 + (head[i] - '0');
	}
	return digits ? value : -1;
}

static void report_error(JNIEnv *env, jobject self, jmethodID on_error, int sock, const char *text)
{
	jsize n = (jsize) strlen(text);
	jbyteArray arr = (*env)->NewByteArray(env, n);
	if (arr != NULL) {
		(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) text);
		(*env)->CallIntMethod(env, self, on_error, (jint) sock, arr);
		(*env)->DeleteLocalRef(env, arr);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Reads one frame from sock and hands it to on_message; a bad frame is reported and closed. */
static void serve(JNIEnv *env, jobject self, jmethodID on_message, jmethodID on_error,
		listener *l, int sock)
{
	char head[HEAD_LEN];
	if (read_full(l, sock, head, HEAD_LEN) < 0) {
		close(sock);
		return;
	}
	long body_len = parse_length(head);
	if (body_len < 0) {
		char text[64];
		snprintf(text, sizeof text, "invalid message length: %.*s", LEN_DIGITS, head);
		report_error(env, self, on_error, sock, text);
		close(sock);
		return;
	}
	size_t frame_len = HEAD_LEN + (size_t) body_len;
	char *frame = malloc(frame_len);
	if (frame == NULL) {
		report_error(env, self, on_error, sock, "out of memory for the message");
		close(sock);
		return;
	}
	memcpy(frame, head, HEAD_LEN);
	if (read_full(l, sock, frame + HEAD_LEN, (size_t) body_len) < 0) {
		free(frame);
		close(sock);
		return;
	}
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) frame_len);
	if (arr != NULL) {
		(*env)->SetByteArrayRegion(env, arr, 0, (jsize) frame_len, (const jbyte *) frame);
		/* The Java side answers through send() or close(), now or later from another thread. */
		(*env)->CallIntMethod(env, self, on_message, (jint) sock, arr, (jint) frame_len);
		(*env)->DeleteLocalRef(env, arr);
	} else {
		close(sock);
	}
	free(frame);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

JNIEXPORT jlong JNICALL Java_cn_com_cydanex_rapid_znet_znet_1main_listen(JNIEnv *env, jobject self, jint port)
{
	struct sockaddr_in addr;
	int one = 1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return 0;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	addr.sin_port = htons((uint16_t) port);
	if (bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 128) < 0) {
		close(fd);
		return 0;
	}
	/* Non-blocking, so a worker that loses the race for a connection goes back to waiting. */
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	listener *l = calloc(1, sizeof *l);
	if (l == NULL || (l->wake_fd = eventfd(0, 0)) < 0) {
		free(l);
		close(fd);
		return 0;
	}
	l->listen_fd = fd;
	pthread_mutex_init(&l->lock, NULL);
	return (jlong) (intptr_t) l;
}

JNIEXPORT jint JNICALL Java_cn_com_cydanex_rapid_znet_znet_1main_accept(JNIEnv *env, jobject self, jlong handle)
{
	listener *l = (listener *) (intptr_t) handle;
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID on_message = (*env)->GetMethodID(env, cls, "on_message", "(I[BI)I");
	jmethodID on_error = (*env)->GetMethodID(env, cls, "on_error", "(I[B)I");
	if (l == NULL || on_message == NULL || on_error == NULL)
		return -1;
	for (;;) {
		pthread_mutex_lock(&l->lock);
		int listen_fd = l->stopped ? -1 : l->listen_fd;
		pthread_mutex_unlock(&l->lock);
		if (listen_fd < 0 || wait_readable(l, listen_fd) < 0)
			return 0;
		pthread_mutex_lock(&l->lock);
		int sock = l->stopped ? -1 : accept(listen_fd, NULL, NULL);
		pthread_mutex_unlock(&l->lock);
		if (sock >= 0)
			serve(env, self, on_message, on_error, l, sock);
	}
}

JNIEXPORT jint JNICALL Java_cn_com_cydanex_rapid_znet_znet_1main_send(JNIEnv *env, jobject self,
		jint sock, jbyteArray head, jbyteArray body)
{
	int rc = 0;
	jbyteArray parts[2] = { head, body };
	for (int i = 0; i < 2 && rc == 0; i++) {
		if (parts[i] == NULL)
			continue;
		jsize n = (*env)->GetArrayLength(env, parts[i]);
		jbyte *bytes = (*env)->GetByteArrayElements(env, parts[i], NULL);
		if (bytes == NULL)
			rc = -1;
		else {
			rc = write_full(sock, (const char *) bytes, (size_t) n);
			(*env)->ReleaseByteArrayElements(env, parts[i], bytes, JNI_ABORT);
		}
	}
	close(sock);
	return rc;
}

JNIEXPORT jint JNICALL Java_cn_com_cydanex_rapid_znet_znet_1main_close(JNIEnv *env, jobject self, jint sock)
{
	return close(sock);
}

JNIEXPORT jint JNICALL Java_cn_com_cydanex_rapid_znet_znet_1main_shutdown(JNIEnv *env, jobject self, jlong handle)
{
	listener *l = (listener *) (intptr_t) handle;
	uint64_t one = 1;
	if (l == NULL)
		return -1;
	pthread_mutex_lock(&l->lock);
	if (!l->stopped) {
		l->stopped = 1;
		close(l->listen_fd);
		if (write(l->wake_fd, &one, sizeof one) < 0)
			perror("cnet shutdown");
	}
	pthread_mutex_unlock(&l->lock);
	return 0;
}
