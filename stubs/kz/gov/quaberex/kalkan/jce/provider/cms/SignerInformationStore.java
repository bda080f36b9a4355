// Stand-in for the kalkan provider library: the signers of CMS signed data.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.util.Collection;

public class SignerInformationStore {

    private final org.bouncycastle.cms.SignerInformationStore store;

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        this.store = store;
    }

    public Collection<SignerInformation> getSigners() {
        return store.getSigners().stream().map(SignerInformation::new).toList();
    }
}
