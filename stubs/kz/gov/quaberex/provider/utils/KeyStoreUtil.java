// Stand-in for the kalkan provider library: opens key storages. A PKCS12 storage is a file. The
// token is a plain stand-in for the hardware: its slots are the PKCS#12 files in the folder that
// system property token.dir names, each PIN the file's password, with 3 tries for each slot.
package kz.gov.quaberex.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.CardException;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

public class KeyStoreUtil {

    private static final int PIN_TRIES = 3;

    // The PIN tries left for each token slot, counted while the program runs.
    private static final Map<String, Integer> TRIES_LEFT = new ConcurrentHashMap<>();

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException {
        File file = storage.isToken() ? new File(System.getProperty("token.dir", ""), container) : new File(container);
        String slot = file.getAbsolutePath();
        if (storage.isToken() && TRIES_LEFT.getOrDefault(slot, PIN_TRIES) == 0) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, 0, null);
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            TRIES_LEFT.remove(slot);
            return keyStore;
        } catch (IOException e) {
            if (!(e.getCause() instanceof UnrecoverableKeyException)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_ERROR, -1, e);
            }
            if (!storage.isToken()) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, e);
            }
            int left = TRIES_LEFT.merge(slot, PIN_TRIES - 1, (tries, one) -> tries - 1);
            throw new ProviderUtilException(left == 0 ? ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD
                    : ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, left, e);
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_ERROR, -1, e);
        }
    }

    /**
     * The key entries whose certificate is of the given type, by alias.
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container,
            KNCACertificateType type, char[] password, Provider provider) throws ProviderUtilException {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new TreeMap<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (keyStore.isKeyEntry(alias) && cert != null
                        && X509Util.getKNCACertificateType(cert).contains(type)) {
                    entries.put(alias, new KeyStoreEntry(cert));
                }
            }
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_ERROR, -1, e);
        }
        return entries;
    }

    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws ProviderUtilException {
        try {
            return new SigningEntity((PrivateKey) keyStore.getKey(alias, password),
                    (X509Certificate) keyStore.getCertificate(alias));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_ERROR, -1, e);
        }
    }

    /**
     * The token's slots: the names of the PKCS#12 files in the token.dir folder, none without it.
     */
    public static List<String> loadSlotList(Storage storage)
            throws CardException, ProviderUtilException, KalkanException {
        String[] names = new File(System.getProperty("token.dir", "")).list(
                (dir, name) -> name.endsWith(".p12") || name.endsWith(".pfx"));
        if (names == null) {
            return List.of();
        }
        Arrays.sort(names);
        return List.of(names);
    }
}
