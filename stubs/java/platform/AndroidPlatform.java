/*
 * Stand-in for what the Android platform provides to this SDK and a JVM lacks: the "BC" security
 * provider and an implementation of javax.security.cert (LegacyX509Certificate). Tests and the
 * example call install() before they use the card stacks.
 */
package platform;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class AndroidPlatform {
    private AndroidPlatform() {
    }

    /** Must run before javax.security.cert.X509Certificate is first loaded. */
    public static void install() {
        Security.setProperty("cert.provider.x509v1", "platform.LegacyX509Certificate");
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
