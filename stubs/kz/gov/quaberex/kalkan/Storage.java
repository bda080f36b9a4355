// Stand-in for the kalkan provider library: the kinds of key storage.
package kz.gov.quaberex.kalkan;

public enum Storage {
    PKCS12(false),
    KAZTOKEN(true);

    private final boolean token;

    Storage(boolean token) {
        this.token = token;
    }

    /**
     * Answers null for a name that is no storage.
     */
    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.name().equals(name)) {
                return storage;
            }
        }
        return null;
    }

    public boolean isToken() {
        return token;
    }
}
