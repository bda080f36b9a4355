package kz.gov.quaberex.cms;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

/**
 * The JCA providers the module works with. Each one is registered with java.security.Security,
 * since the code looks providers up by name.
 */
public enum BundleProvider {
    KALKAN(new KalkanProvider());

    private final Provider provider;

    BundleProvider(Provider provider) {
        this.provider = provider;
        Security.addProvider(provider);
    }

    public Provider getProvider() {
        return provider;
    }
}
