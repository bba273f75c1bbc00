/*
 * JNI bindings for two file-descriptor calls, backed by native-lib, which is loaded once when the
 * class initialises.
 */
package cn.melvono.shadowsocks;

public final class NativeLib {
    public static native int sendFileDescriptor(int fd, String path);

    public static native int closeFileDescriptor(int fd);

    static
    {
        System.loadLibrary("native-lib");
    }
}
