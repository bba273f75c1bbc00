package cn.melvono.shadowsocks;

/**
 * Posted by NodeLoader when the node list request fails or times out; shows the node error
 * message.
 */
final class NodeErrorRunnable implements Runnable {
    private final SubscribeManager loader;
    NodeErrorRunnable(SubscribeManager loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        SubscribeManager manager = this.loader;
        manager.showError(manager.context.getString(R.string.request_node_error));
    }
}
