/*
 * Stand-in for the device's key provider of the built-in editions. It holds no key: the key that
 * protects the packaged ".sgrom" assets is a hidden resource of the product and is not part of
 * this build (nor are the assets), so nothing here can or may decode them. keyBytes() always
 * fails, and a built-in launch ends in CheatUtils.loadRom's own error path.
 */
package cn.goose.soulgold;

import java.security.InvalidKeyException;

public final class VaultKeyProvider {
    private VaultKeyProvider() {
    }

    /**
     * Would return a fresh copy of the AES key of the built-in ROM containers; this build has
     * none, so it always throws.
     */
    public static byte[] keyBytes() throws InvalidKeyException {
        throw new InvalidKeyException("The built-in editions' key is not part of this build");
    }
}
