package cn.melvono.shadowsocks;

import android.content.Context;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One subscription's sync: the entry's panel addresses and the listener that gets the result.
 */
final class SubscribeManager {
    final Context context;
    final ProfileDraft provider;
    final ProfileDraft.SyncListener listener;

    SubscribeManager(Context context, ProfileDraft provider, ProfileDraft.SyncListener listener) {
        this.context = context;
        this.provider = provider;
        this.listener = listener;
    }

    /**
     * Node pages are this URL plus "/" and the node id.
     */
    final String getBaseUrl() {
        return provider.domain + "/user/node";
    }

    final String getNodeListUrl() {
        return getBaseUrl();
    }

    /**
     * URL-encodes each pair as key=value, joined by "&".
     */
    static String encodeForm(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) builder.append('&');
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Hands the message to the listener as a progress message, status 2.
     */
    final void showError(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        listener.onSyncResult(2, data);
    }
}
