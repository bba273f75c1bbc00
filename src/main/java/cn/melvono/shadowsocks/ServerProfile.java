package cn.melvono.shadowsocks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerProfile implements Parcelable, BaseColumns {

    /**
     * Rebuilds profiles through the Parcel constructor; Android looks up this static field for
     * Parcelable classes.
     */
    public static final Parcelable.Creator<ServerProfile> CREATOR =    new Parcelable.Creator<ServerProfile>() {
        public final ServerProfile createFromParcel(Parcel in) {
            return new ServerProfile(in);
        }

        public final ServerProfile[] newArray(int size) {
            return new ServerProfile[size];
        }
    };

    public static final Uri CONTENT_URI = Uri.parse("content://cn.melvono.shadowsocks/server_profile");
    public static final Uri CONTENT_URI_WITH_ID = Uri.parse(CONTENT_URI.toString() + "/#");

    /**
     * A value of 0 or less makes getItemUri return null.
     */
    public int profileId;
    public String name;
    public String host;
    /**
     * note travels only through parcels. fromCursor and toContentValues leave it out.
     */
    public String note;
    public int remotePort;
    public int localPort     = 1080;
    public String password;
    public String encryptMethod = "rc4-md5";  // default
    public int mtu              = 1500;
    public int timeout          = 600;
    public boolean enableUdp    = true;
    public boolean enableTfo    = false;
    public int provider;
    public int nodeId;

    /**
     * Returns null when the resolver gives no cursor or no row. The cursor is closed in both
     * cases.
     */
    public static ServerProfile findById(Context context, int profileId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null, _ID + " = " + profileId, null, null);
        ServerProfile profile = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    profile = ServerProfile.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return profile;
    }

    public ServerProfile() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans arrive as one byte,
     * where any nonzero value means true.
     */
    protected ServerProfile(Parcel in) {
        profileId     = in.readInt();
        name          = in.readString();
        host          = in.readString();
        note          = in.readString();
        remotePort    = in.readInt();
        localPort     = in.readInt();
        password      = in.readString();
        encryptMethod = in.readString();
        mtu           = in.readInt();
        timeout       = in.readInt();
        enableUdp     = in.readByte() != 0;
        enableTfo     = in.readByte() != 0;
        provider      = in.readInt();
        nodeId        = in.readInt();
    }

    /**
     * Expects the cursor to sit on a row with every listed column present. getColumnIndexOrThrow
     * throws IllegalArgumentException for any missing column.
     */
    public static ServerProfile fromCursor(Cursor cursor) {
        ServerProfile profile = new ServerProfile();
        profile.profileId     = cursor.getInt(cursor.getColumnIndexOrThrow(_ID));
        profile.name          = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        profile.host          = cursor.getString(cursor.getColumnIndexOrThrow("host"));
        profile.remotePort    = cursor.getInt(cursor.getColumnIndexOrThrow("remote_port"));
        profile.localPort     = cursor.getInt(cursor.getColumnIndexOrThrow("local_port"));
        profile.password      = cursor.getString(cursor.getColumnIndexOrThrow("password"));
        profile.encryptMethod = cursor.getString(cursor.getColumnIndexOrThrow("encrypt"));
        profile.mtu           = cursor.getInt(cursor.getColumnIndexOrThrow("mtu"));
        profile.timeout       = cursor.getInt(cursor.getColumnIndexOrThrow("timeout"));
        profile.enableUdp     = cursor.getInt(cursor.getColumnIndexOrThrow("enable_udp")) != 0;
        profile.enableTfo     = cursor.getInt(cursor.getColumnIndexOrThrow("enable_tfo")) != 0;
        profile.provider      = cursor.getInt(cursor.getColumnIndexOrThrow("provider"));
        profile.nodeId        = cursor.getInt(cursor.getColumnIndexOrThrow("node_id"));
        return profile;
    }

    public static ServerProfile fromSsUrl(String ssUrl) {
        if (ssUrl.startsWith("ss://")) {
            // encoded pattern
            Pattern p = Pattern.compile("ss://([a-z0-9A-Z+/=]+)@(.+):(\\d+)");
            Matcher m = p.matcher(ssUrl);
            if (m.find()) {
                try {
                    String userInfo = m.group(1);
                    byte[] data = Base64.decode(userInfo, Base64.DEFAULT);

                    String parsedUserInfo = new String(data, "UTF-8");
                    // Any count of ':' other than one returns null at once, without trying the
                    // second form. For example, a decoded "aes-256-gcm:pass:word" is rejected.
                    String[] args = parsedUserInfo.split(":");
                    if (args.length != 2) {
                        return null;
                    }

                    ServerProfile profile = new ServerProfile();
                    profile.encryptMethod = args[0];
                    profile.password      = args[1];
                    profile.host          = m.group(2);
                    // The host group is greedy, so the port is the digits after the last ":", e.g.
                    // "@host:8388" gives host "host" and port 8388. A digit run too long for an
                    // int, like bad Base64, rejects this form.
                    profile.remotePort    = Integer.parseInt(m.group(3));

                    return profile;
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // plain pattern
            p = Pattern.compile("ss://([a-z0-9A-Z+/=]+)(?:#|$)"); // extract method and password
            m = p.matcher(ssUrl);
            if (m.find()) {
                try {
                    String userInfo = m.group(1);
                    byte[] data = Base64.decode(userInfo, Base64.DEFAULT);

                    String parsedUrl = new String(data, "UTF-8");

                    // The method ends at the first ':', the password runs to the last '@' and the
                    // host runs to the last ':', so a password may contain ':' or '@'. For
                    // example, "aes-256-gcm:p@ss@h:8388" gives password "p@ss", host "h" and port
                    // 8388.
                    int pos1 = parsedUrl.indexOf(":");
                    int pos2 = parsedUrl.lastIndexOf("@");
                    int pos3 = parsedUrl.lastIndexOf(":");

                    ServerProfile profile = new ServerProfile();
                    profile.encryptMethod = parsedUrl.substring(0, pos1);
                    profile.password      = parsedUrl.substring(pos1 + 1, pos2);
                    profile.host          = parsedUrl.substring(pos2 + 1, pos3);
                    profile.remotePort    = Integer.parseInt(parsedUrl.substring(pos3 + 1));

                    return profile;
                } catch (UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException e) {
                    // Bad Base64, no "@" after the first ":", or a port that is not a number.
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Uses the same column names that fromCursor reads, minus _ID and note. Booleans are put as
     * Boolean values.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name",          this.name);
        values.put("host",          this.host);
        values.put("remote_port",   this.remotePort);
        values.put("local_port",    this.localPort);
        values.put("password",      this.password);
        values.put("encrypt",       this.encryptMethod);
        values.put("mtu",           this.mtu);
        values.put("timeout",       this.timeout);
        values.put("enable_udp",    this.enableUdp);
        values.put("enable_tfo",    this.enableTfo);
        values.put("provider",      this.provider);
        values.put("node_id",       this.nodeId);
        return values;
    }

    /**
     * Appends "/" and the id to CONTENT_URI, so id 7 gives ".../server_profile/7".
     */
    public final Uri getItemUri() {
        if (this.profileId > 0) {
            return Uri.parse(CONTENT_URI.toString() + "/" + this.profileId);
        }
        return null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Must keep the same field order as the Parcel constructor; changing one without the other
     * shifts every later field.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.profileId);
        out.writeString(this.name);
        out.writeString(this.host);
        out.writeString(this.note);
        out.writeInt(this.remotePort);
        out.writeInt(this.localPort);
        out.writeString(this.password);
        out.writeString(this.encryptMethod);
        out.writeInt(this.mtu);
        out.writeInt(this.timeout);
        out.writeByte((byte) (this.enableUdp ? 1 : 0));
        out.writeByte((byte) (this.enableTfo ? 1 : 0));
        out.writeInt(this.provider);
        out.writeInt(this.nodeId);
    }
}
