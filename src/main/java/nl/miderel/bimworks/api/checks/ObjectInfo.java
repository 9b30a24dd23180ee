package nl.miderel.bimworks.api.checks;

/**
 * The IFC object a check result is about: its GlobalId, name and IFC type.
 */
public class ObjectInfo {
    private String globalId;
    private String name;
    private String type;

    public ObjectInfo() {
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
