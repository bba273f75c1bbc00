package cn.melvono.shadowsocks;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProfileFetchTask implements Callable<ServerProfile> {

    private final SubscribeManager manager;
    private final SubscribeGroup group;
    private final String cookie;

    ProfileFetchTask(SubscribeManager manager, SubscribeGroup group, String cookie) {
        this.manager = manager;
        this.group   = group;
        this.cookie  = cookie;
    }

    @Override
    public final ServerProfile call() {
        HttpUtil.HttpRequest request = new HttpUtil.HttpRequest();
        request.url = String.format(Locale.US, "%s/%d?ismu=%d&relay_rule=%d",
                manager.getBaseUrl(), group.id, group.ismu, group.relayRule);
        request.headers.put("Cookie", cookie);

        HttpUtil.HttpResponse response = HttpUtil.request(0, request);

        // The link ends at the first quote, apostrophe or whitespace, so a link inside an HTML
        // attribute stops at its closing quote.
        Pattern p = Pattern.compile("ss://[^'\"\\s\\r\\n]*");
        Matcher m = p.matcher(response.body);

        if (m.find()) {
            String ss = m.group();
            ServerProfile profile = ServerProfile.fromSsUrl(ss);
            if (profile != null) {
                profile.name = group.name;
                profile.provider = manager.provider.providerId;
                profile.nodeId = group.id;

                return profile;
            }
        }

        return null;
    }
}
