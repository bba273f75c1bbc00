/*
 * Fetches the provider's node list page with the login cookie and scrapes each node link on it
 * into a SubscribeGroup, keyed by node id.
 */
package cn.melvono.shadowsocks;

import android.util.SparseArray;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NodeListFetcher implements Callable<SparseArray<SubscribeGroup>> {
    private final SubscribeManager manager;
    private final String cookie;

    NodeListFetcher(SubscribeManager manager, String cookie) {
        this.manager = manager;
        this.cookie = cookie;
    }

    @Override
    public final SparseArray<SubscribeGroup> call() {
        HttpUtil.HttpRequest request = new HttpUtil.HttpRequest();
        request.url = manager.getNodeListUrl();
        request.headers.put("Cookie", cookie);
        HttpUtil.HttpResponse nodeListResponse = HttpUtil.request(0, request);
        // A link such as onClick="urlChange('12',0,1)">HK 1</a> gives id 12, ismu 0, relayRule 1
        // and name HK 1; a page with no match gives an empty array, not null.
        Pattern pattern = Pattern.compile("onClick=\"urlChange\\('(\\d+)',(\\d+),(\\d+)\\)\">(.*)</a>");
        Matcher matcher = pattern.matcher(nodeListResponse.body);
        SparseArray<SubscribeGroup> nodeList = new SparseArray<>();

        while (matcher.find()) {
            SubscribeGroup node = new SubscribeGroup();
            node.id = Integer.parseInt(matcher.group(1));
            node.ismu = Integer.parseInt(matcher.group(2));
            node.relayRule = Integer.parseInt(matcher.group(3));
            node.name = matcher.group(4);
            // A repeated id replaces the earlier entry, so the last link with that id wins.
            nodeList.put(node.id, node);
        }
        return nodeList;
    }
}
