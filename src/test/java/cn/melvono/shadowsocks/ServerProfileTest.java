package cn.melvono.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerProfileTest {
    /**
     * Uses unpadded, unwrapped Base64, so links carry no trailing '='. readsPaddedAndUntaggedLinks
     * covers the padded form.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void readsBothLinkFormsAndRejectsBadOnes() {
        // First form: only "method:password" is encoded, and @host:port plus an optional #tag stay
        // plain.
        ServerProfile encoded = ServerProfile.fromSsUrl("ss://" + b64("aes-256-cfb:pass") + "@example.org:8388#Node");
        assertEquals("aes-256-cfb", encoded.encryptMethod);
        assertEquals("pass", encoded.password);
        assertEquals("example.org", encoded.host);
        assertEquals(8388, encoded.remotePort);

        // Second form encodes "method:password@host:port" as a whole. The password "p@ss:1" keeps
        // its own '@' and ':', so the expected values need the method to end at the first ':' and
        // the host to start after the last '@'.
        ServerProfile plain = ServerProfile.fromSsUrl("ss://" + b64("rc4-md5:p@ss:1@10.0.0.1:443") + "#Node");
        assertEquals("rc4-md5", plain.encryptMethod);
        assertEquals("p@ss:1", plain.password);
        assertEquals("10.0.0.1", plain.host);
        assertEquals(443, plain.remotePort);

        // Two colons before '@' give null, and so does a scheme other than ss.
        assertNull(ServerProfile.fromSsUrl("ss://" + b64("a:b:c") + "@host:1"));
        assertNull(ServerProfile.fromSsUrl("http://host:1"));
    }

    @Test
    public void readsPaddedAndUntaggedLinks() {
        String padded = Base64.encodeToString("aes-256-cfb:pass".getBytes(), Base64.NO_WRAP);
        assertEquals("pass", ServerProfile.fromSsUrl("ss://" + padded + "@example.org:8388").password);
        padded = Base64.encodeToString("rc4-md5:pw@host:443".getBytes(), Base64.NO_WRAP);
        assertEquals("host", ServerProfile.fromSsUrl("ss://" + padded + "#Node").host);
        // A link with no #tag still parses.
        assertEquals(443, ServerProfile.fromSsUrl("ss://" + b64("rc4-md5:pw@host:443")).remotePort);
    }

    @Test
    public void rejectsMalformedLinksWithoutThrowing() {
        // Five characters is a length no Base64 text can have. The later cases lack a host, put
        // '@' before the first ':', or give a non-numeric port. Each must return null, not throw.
        assertNull(ServerProfile.fromSsUrl("ss://abcde@host:1"));
        assertNull(ServerProfile.fromSsUrl("ss://abcde#Node"));
        assertNull(ServerProfile.fromSsUrl("ss://" + b64("rc4-md5:no-host") + "#Node"));
        assertNull(ServerProfile.fromSsUrl("ss://" + b64("rc4-md5@pw:host:1") + "#Node"));
        assertNull(ServerProfile.fromSsUrl("ss://" + b64("rc4-md5:pw@host:port") + "#Node"));
    }

    @Test
    public void providerLimitsRowUrisAndRejectsUnknownOnes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        int first = Host.insertProfile("one", "127.0.0.1", 0, 0);
        Host.insertProfile("two", "127.0.0.1", 0, 0);
        Uri firstUri = Uri.parse(ServerProfile.CONTENT_URI + "/" + first);
        try (Cursor cursor = resolver.query(firstUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        ContentValues values = new ContentValues();
        values.put("name", "renamed");
        // The row URI narrows the update to the row whose id is first.
        assertEquals(1, resolver.update(firstUri, values, null, null));
        // A caller's OR selection stays within the row URI's id.
        String[] either = {"two", "renamed"};
        // The OR selection matches both rows by name, yet only the row URI's row is updated and
        // then deleted. That leaves only "two".
        assertEquals(1, resolver.update(firstUri, values, "name = ? OR name = ?", either));
        assertEquals(1, resolver.delete(firstUri, "name = ? OR name = ?", either));
        try (Cursor cursor = resolver.query(ServerProfile.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        Uri unknown = Uri.parse("content://cn.melvono.shadowsocks/nothing");
        // An unknown path and an insert on a row URI are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(firstUri, values));
    }
}
