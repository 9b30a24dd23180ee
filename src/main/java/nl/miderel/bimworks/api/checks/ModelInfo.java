/*
 * Carries details of the model a check ran on: its IFC project GUID, its file name and its upload
 * time, all null until set.
 */
package nl.miderel.bimworks.api.checks;

import java.time.LocalDateTime;

public class ModelInfo {
    private String ifcProjectGuid;
    private String filename;
    /**
     * LocalDateTime holds no zone or offset, and nothing here converts or checks that the stored
     * time is UTC.
     */
    private LocalDateTime uploadDateTimeUtc;

    public ModelInfo() {
    }

    public void setIfcProjectGuid(String ifcProjectGuid) {
        this.ifcProjectGuid = ifcProjectGuid;
    }

    public String getIfcProjectGuid() {
        return ifcProjectGuid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public LocalDateTime getUploadDateTimeUtc() {
        return uploadDateTimeUtc;
    }

    public void setUploadDateTimeUtc(LocalDateTime uploadDateTimeUtc) {
        this.uploadDateTimeUtc = uploadDateTimeUtc;
    }
}
