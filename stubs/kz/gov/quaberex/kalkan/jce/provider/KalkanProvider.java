// Stand-in for the kalkan provider library: its JCA provider, named KALKAN. It serves the JDK's JKS
// key store and Collection cert store; the signing work is done through BouncyCastle.
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in for the kalkan provider");
        putService(new SunService(this, "KeyStore", "JKS"));
        putService(new SunService(this, "CertStore", "Collection"));
    }

    private static class SunService extends Service {

        SunService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, KalkanProvider.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            return Security.getProvider("SUN").getService(getType(), getAlgorithm()).newInstance(parameter);
        }
    }
}
