/*
 * Pairs each file kind's display description with its glob patterns, such as "*.p12", for use as
 * file-type filters.
 */
package kz.gov.quaberex.cms.type;

public enum FileExtension {
    all("All files"),

    pkcs12("pkcs12 files (*.p12, *.pfx, *.jks)", "*.p12", "*.pfx", "*.jks"),

    cert("cert files (*.crt, *.cer)", "*.crt", "*.cer"),

    cms("cms", "*.cms");

    private String[] exts;
    private String desc;

    public String[] getExts() {
        return exts;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The all constant passes no patterns, so its exts is an empty array, not null.
     */
    FileExtension(String desc, String ... exts) {
        this.exts = exts;
        this.desc = desc;
    }
}
