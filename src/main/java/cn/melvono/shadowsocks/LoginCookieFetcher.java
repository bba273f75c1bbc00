/*
 * Logs in to the provider by posting its username, password and an empty code as a form to domain
 * + /auth/login. It then folds the response's Set-Cookie headers into a single Cookie header
 * value.
 */
package cn.melvono.shadowsocks;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

final class LoginCookieFetcher implements Callable<String> {
    private final SubscribeManager manager;

    LoginCookieFetcher(SubscribeManager manager) {
        this.manager = manager;
    }

    @Override
    public final String call() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", manager.provider.username);
        params.put("passwd", manager.provider.password);
        params.put("code", "");
        HttpUtil.HttpRequest httpRequest = new HttpUtil.HttpRequest();
        httpRequest.url = manager.provider.domain + "/auth/login";
        httpRequest.postData = SubscribeManager.encodeForm(params);
        HttpUtil.HttpResponse httpResponse = HttpUtil.request(1, httpRequest);
        String loginCookie = null;
        // A missing or empty header list leaves the result null, which NodeLoader treats as a
        // failed login.
        List<String> rawCookies = httpResponse.headers.get("Set-Cookie");
        if (!(rawCookies == null || rawCookies.size() == 0)) {
            // Keep only the name=value part of each cookie.
            StringBuilder builder = new StringBuilder();
            int size = rawCookies.size();
            for (int i = 0; i < size; i++) {
                String cookie = rawCookies.get(i);
                int index = cookie.indexOf(";");
                builder.append(index < 0 ? cookie : cookie.substring(0, index));
                // Separators go only between entries, so headers a=1; Path=/ and b=2 give a=1;b=2.
                builder.append(i == size - 1 ? "" : ";");
            }
            loginCookie = builder.toString();
        }

        return loginCookie;
    }
}
