/*
 * Hands the tun file descriptor over the socket path by calling NativeLib.sendFileDescriptor in a
 * tight loop for up to five seconds, stopping early on stopRequested or an interrupt. Bit 0x04 of
 * the controller state is set while it runs, and bit 0x08 is set once a call returns anything but
 * -1.
 */
package cn.melvono.shadowsocks;

final class FdSender implements Runnable {
    private final ProcessController controller;

    FdSender(final ProcessController controller) {
        this.controller = controller;
    }

    public final void run() {

        synchronized (controller) {
            controller.state |= 0x04;
        }
        final long t = System.currentTimeMillis();
        while (!controller.stopRequested && !Thread.interrupted()) {
            final int result = NativeLib.sendFileDescriptor(controller.tunFd, controller.socketPath);
            if (result != -1) {
                synchronized (controller) {
                    controller.state |= 0x08;
                }
                break;
            }
            if ((System.currentTimeMillis() - t) > 5000) {
                break;
            }
        }
        synchronized (controller) {
            controller.state &= ~0x04;
        }
    }
}
