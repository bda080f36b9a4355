/*
 * Holds one key-storage selection: the Storage resolved from a name, the chosen container, alias,
 * password and loaded KeyStore. getContainers fills the slot list lazily for token storages and
 * caches it, and setStorage clears that cache.
 */
package kz.gov.quaberex.cms.type;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;

import kz.gov.quaberex.cms.BundleLog;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

public class StorageInfo {
    private String alias;
    private String container;
    private String password;
    private KeyStore keyStore;
    private Storage storage;
    private List<String> containers;

    public StorageInfo(String storageName) {
        this.storage = Storage.get(storageName);
    }

    public List<String> getContainers() {
        // Loads only for a token storage and only while the list is null or empty, so an empty or
        // failed load is retried on the next call. A non-token storage gets null back.
        if ((containers == null || containers.isEmpty()) && storage != null && storage.isToken()) {
            if (containers == null) {
                containers = new ArrayList<>();
            }

            try {
                for (String slotName : KeyStoreUtil.loadSlotList(storage)) {
                    containers.add(slotName);
                }
            } catch (CardException | ProviderUtilException | KalkanException e) {
                BundleLog.LOG.error(e.getMessage(), e);
            }
        }
        return containers;
    }

    public String getAlias() {
        return alias;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
        // Drops the cached list so the next getContainers call reloads slots for the new storage.
        this.containers = null;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public char[] getPassword() {
        return password != null ? password.toCharArray() : null;
    }

    public void setPassword(String password) {
        // Trims surrounding whitespace, so " pin " is stored as "pin", and getPassword then
        // returns a new char array of that value, or null if none was set.
        this.password = password != null ? password.trim() : null;
    }
}
