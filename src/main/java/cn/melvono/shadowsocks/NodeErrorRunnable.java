/*
 * Shows the request_node_error string through the manager's error display; NodeLoader posts it
 * when no node list came back.
 */
package cn.melvono.shadowsocks;

final class NodeErrorRunnable implements Runnable {
    private final SubscribeManager manager;
    NodeErrorRunnable(SubscribeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.showError(manager.context.getString(R.string.request_node_error));
    }
}
