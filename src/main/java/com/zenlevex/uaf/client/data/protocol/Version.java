package com.zenlevex.uaf.client.data.protocol;

/**
 * Protocol or ASM version as major and minor numbers; the client and ASM supports 1.0.
 */
public class Version {
    public int major;
    public int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns a new instance on each call, so callers may modify it.
     */
    public static Version getCurrentSupport() {
        return new Version(1, 0);
    }

    /**
     * A version matches a supported one with the same major number and no higher minor number.
     */
    public boolean matchVersion(Version supported) {
        // For example, 1.0 matches a supported 1.1, but 1.2 and 2.0 do not; a null supported
        // version never matches.
        return supported != null && major == supported.major && minor <= supported.minor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).major == major && ((Version) o).minor == minor;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; for example, 1.0 hashes to 31.
        return major * 31 + minor;
    }
}
