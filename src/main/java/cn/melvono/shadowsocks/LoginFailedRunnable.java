package cn.melvono.shadowsocks;

/**
 * Posted by NodeLoader when login yields no cookie; shows the login-failed message.
 */
final class LoginFailedRunnable implements Runnable {
    private final SubscribeManager loader;
    LoginFailedRunnable(SubscribeManager loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        SubscribeManager manager = this.loader;
        manager.showError(manager.context.getString(R.string.login_failed));
    }
}
