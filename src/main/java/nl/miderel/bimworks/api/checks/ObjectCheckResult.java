/*
 * Describes one object's outcome in a model check: its QID, an ERROR, WARNING or SUCCESS result,
 * English title and description, related and storey QIDs, auxiliary geometry, a camera view and
 * the comparison logic. ObjectCheckResults counts these by result and notes whether any carries
 * auxiliary geometry.
 */
package nl.miderel.bimworks.api.checks;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import nl.miderel.simplebim.Qid;

/**
 * Jackson leaves out null fields and empty sets and strings, so a result with no related QIDs
 * writes no relatedQids key.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ObjectCheckResult {
    private int id;
    private UUID uuid;
    private ObjectInfo objectInfo;
    // QID of IfcSpace/IfcSlab etc
    private Qid qid;
    private String descriptionEn;
    private Set<Qid> relatedQids = new HashSet<>();

    // use only if set.
    private Set<AuxGeometry> auxiliaryGeometry = new HashSet<>();

    /**
     * Stays null until set; ObjectCheckResults then counts it as none of error, warning or
     * success.
     */
    private CheckResult checkResult;


    private Set<Qid> buildingStoreyQids = new HashSet<>();
    private CheckLogic checkLogic;

    private ModelInfo modelInfo;

    /**
     * One line summary.
     * <p>
     * Use full sentences.
     */
    private String titleEn;

    private CameraSettings camera;

    /**
     * Defaults to 0.0 when never set.
     */
    private double multiplierToMm;

    public ObjectCheckResult() {
    }

    /**
     * Sets only the QID and id; every other field keeps its default.
     */
    public ObjectCheckResult(Qid qid, int id) {
        setQid(qid);
        this.id = id;
    }

    public Qid getQid() {
        return qid;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    public CheckResult getCheckResult() {
        return checkResult;
    }

    /**
     * Duplicates collapse as Qid equality decides.
     */
    public void addRelated(Qid qid) {
        this.relatedQids.add(qid);
    }

    public Set<Qid> getRelatedQids() {
        return relatedQids;
    }

    /**
     * Replaces the set; after passing null, addRelated throws NullPointerException.
     */
    public void setRelatedQids(Set<Qid> relatedQids) {
        this.relatedQids = relatedQids;
    }

    /**
     * Returns the same instance so its colors can be set after adding. AuxGeometry has no equals,
     * so adding one instance twice keeps one entry, while two instances with equal colors are both
     * kept.
     */
    public AuxGeometry addAuxiliaryGeometry(AuxGeometry geometry) {
        this.auxiliaryGeometry.add(geometry);
        return geometry;
    }

    /**
     * Returns the live set, so changes by the caller alter this result.
     */
    public Set<Qid> getBuildingStoreyQids() {
        return buildingStoreyQids;
    }

    public void setBuildingStoreyQids(Set<Qid> buildingStoreyQids) {
        this.buildingStoreyQids = buildingStoreyQids;
    }

    public Set<AuxGeometry> getAuxiliaryGeometry() {
        return auxiliaryGeometry;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }

    public void setObjectInfo(ObjectInfo objectInfo) {
        this.objectInfo = objectInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CheckLogic getCheckLogic() {
        return checkLogic;
    }

    public void setCheckLogic(CheckLogic checkLogic) {
        this.checkLogic = checkLogic;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public CameraSettings getCamera() {
        return camera;
    }

    public void setCamera(CameraSettings camera) {
        this.camera = camera;
    }

    public double getMultiplierToMm() {
        return multiplierToMm;
    }

    public void setMultiplierToMm(double multiplierToMm) {
        this.multiplierToMm = multiplierToMm;
    }

    public void setQid(Qid qid) {
        this.qid = qid;
    }
}
