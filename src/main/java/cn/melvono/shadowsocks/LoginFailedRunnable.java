/*
 * Shows the login_failed string through the manager's error display; NodeLoader posts it when no
 * login cookie came back.
 */
package cn.melvono.shadowsocks;

final class LoginFailedRunnable implements Runnable {
    private final SubscribeManager manager;
    LoginFailedRunnable(SubscribeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.showError(manager.context.getString(R.string.login_failed));
    }
}
