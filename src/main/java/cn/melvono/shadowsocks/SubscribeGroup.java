package cn.melvono.shadowsocks;

/**
 * One node read from the panel's node list.
 */
final class SubscribeGroup {
    int id;
    int ismu;
    int relayRule;
    String name;
}
