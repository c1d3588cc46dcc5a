package com.brivoza.system.security.proxy;

import com.brivoza.system.net.JdeNetInputStream;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.security.SecurityEntry;

import java.io.IOException;

/**
 * The security data exchanged with a security kernel for one user. Wire layout: a platform
 * byte (0, little endian with natural alignment, when written here), three pad bytes when the
 * platform aligns naturally, the ints storage type, code page, platform and status, then the
 * Unicode fields of 11 characters: user, password, new password, system user, system password and
 * role.
 */
public class SecValData {

    static final byte PLATFORM = 0;
    static final int FIELD_LENGTH = 11;

    /** The user's security record */
    SecurityEntry sec = new SecurityEntry();
    /** The kernel's response type for this user (see SecurityServerResponse) */
    int status;
    String role;
    private String newPassword;
    private final int storageType;
    private final int remoteCP;
    private final int remoteOS;

    SecValData(int storageType, int remoteCP, int remoteOS) {
        this.storageType = storageType;
        this.remoteCP = remoteCP;
        this.remoteOS = remoteOS;
    }

    void setOneWorldUser(String user) {
        this.sec.scuser = user;
    }

    void setOneWorldPassword(String password) {
        this.sec.scowpwd = password;
    }

    void setNewOneWorldPassword(String password) {
        this.newPassword = password;
    }

    SecurityEntry getSecurityEntry() {
        return this.sec;
    }

    /**
     * The field order must match readObject and the kernel's layout. A change here must be
     * mirrored there.
     */
    void writeObject(JdeNetOutputStream out) throws IOException {
        out.writeByte(PLATFORM);
        // These three zero bytes are the pad that natural alignment expects after the platform
        // byte. readObject skips them only when the platform byte says the sender aligns
        // naturally.
        out.write(new byte[3]);
        out.writeInt(this.storageType);
        out.writeInt(this.remoteCP);
        out.writeInt(this.remoteOS);
        out.writeInt(this.status);
        // Null fields are written as empty strings, so every field still takes its fixed
        // FIELD_LENGTH slot and the fields after it stay in place.
        out.writeUnicodeStringPad(text(this.sec.scuser), FIELD_LENGTH);
        out.writeUnicodeStringPad(text(this.sec.scowpwd), FIELD_LENGTH);
        out.writeUnicodeStringPad(text(this.newPassword), FIELD_LENGTH);
        out.writeUnicodeStringPad(text(this.sec.scsecusr), FIELD_LENGTH);
        out.writeUnicodeStringPad(text(this.sec.scsecpwd), FIELD_LENGTH);
        out.writeUnicodeStringPad(text(this.role), FIELD_LENGTH);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads the data a security kernel sent; in must already have the byte order of the platform byte.
     */
    static SecValData readObject(JdeNetInputStream in, boolean naturalAlignment) throws IOException {
        // The platform byte is only skipped here. The caller has already used it to set the
        // stream's byte order and to compute naturalAlignment.
        in.readByte();
        if (naturalAlignment) {
            in.readFully(new byte[3], 0, 3);
        }
        // Java evaluates arguments left to right, so the three ints are read as storage type, code
        // page and platform, the order writeObject uses.
        SecValData data = new SecValData(in.readInt(), in.readInt(), in.readInt());
        data.status = in.readInt();
        data.sec.scuser = in.readUnicodeString(FIELD_LENGTH);
        data.sec.scowpwd = in.readUnicodeString(FIELD_LENGTH);
        data.newPassword = in.readUnicodeString(FIELD_LENGTH);
        data.sec.scsecusr = in.readUnicodeString(FIELD_LENGTH);
        data.sec.scsecpwd = in.readUnicodeString(FIELD_LENGTH);
        data.role = in.readUnicodeString(FIELD_LENGTH);
        return data;
    }
}
