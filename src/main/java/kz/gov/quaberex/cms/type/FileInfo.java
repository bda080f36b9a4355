package kz.gov.quaberex.cms.type;

/**
 * A file chosen or read for signing; only the fields that were set appear in the JSON answer.
 */
public class FileInfo {
    private String path;
    private Long size;
    private String filename;
    private String filedir;
    private byte[] bytes;

    public FileInfo() {
    }

    public FileInfo(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFiledir() {
        return filedir;
    }

    public void setFiledir(String filedir) {
        this.filedir = filedir;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
