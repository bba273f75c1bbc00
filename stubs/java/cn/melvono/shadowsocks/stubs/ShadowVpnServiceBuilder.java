package cn.melvono.shadowsocks.stubs;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stands in for the host's VpnService.Builder, which Robolectric does not shadow: the String
 * overloads (Android's InetAddress.parseNumericAddress is missing on the host JDK) and establish(),
 * which gives null while the app is not prepared (ShadowVpnService.setPrepareResult) and otherwise
 * a read-write descriptor of a plain file in place of the tun interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parseNumeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parseNumeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(parseNumeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Context app = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(app) != null) {
            return null;
        }
        try {
            File tun = File.createTempFile("tun", null, app.getCacheDir());
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like Android's InetAddress.parseNumericAddress: literals only, never a name lookup. */
    private static InetAddress parseNumeric(String address) {
        if (address == null
                || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
