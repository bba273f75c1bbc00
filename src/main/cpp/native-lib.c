/* JNI code behind cn.melvono.shadowsocks.NativeLib: passes a descriptor over a unix socket (SCM_RIGHTS) and closes descriptors. */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

JNIEXPORT jint JNICALL
Java_cn_melvono_shadowsocks_NativeLib_sendFileDescriptor(JNIEnv *env, jclass cls, jint fd, jstring path)
{
    struct sockaddr_un addr;
    const char *p;
    size_t len;
    int sock, ok;

    if (path == NULL)
        return -1;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    len = strlen(p);
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    if (len >= sizeof(addr.sun_path)) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        return -1;
    }
    memcpy(addr.sun_path, p, len);
    (*env)->ReleaseStringUTFChars(env, path, p);

    sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0)
        return -1;
    ok = connect(sock, (struct sockaddr *) &addr, sizeof(addr)) == 0;
    if (ok) {
        char data = 0;
        struct iovec iov = { &data, 1 };
        union {
            char buf[CMSG_SPACE(sizeof(int))];
            struct cmsghdr align;
        } ctrl;
        struct msghdr msg;
        struct cmsghdr *cmsg;

        memset(&ctrl, 0, sizeof(ctrl));
        memset(&msg, 0, sizeof(msg));
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = ctrl.buf;
        msg.msg_controllen = sizeof(ctrl.buf);
        cmsg = CMSG_FIRSTHDR(&msg);
        cmsg->cmsg_level = SOL_SOCKET;
        cmsg->cmsg_type = SCM_RIGHTS;
        cmsg->cmsg_len = CMSG_LEN(sizeof(int));
        memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));
        ok = sendmsg(sock, &msg, MSG_NOSIGNAL) == 1;
    }
    close(sock);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_cn_melvono_shadowsocks_NativeLib_closeFileDescriptor(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd);
}
