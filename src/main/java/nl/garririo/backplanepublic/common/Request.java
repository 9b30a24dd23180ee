/*
 * Carries one task request: a task identifier, a JSON input tree, auth data, and timing, routing
 * and stream metadata, all under a random or parsed UUID. A request is created fresh with a new
 * id, or parsed from JSON or bytes through initFromJson. toJson writes the same keys back, so the
 * two round-trip. The debug flag, the HTTP request object, xForwardedFor and username live only in
 * memory; username is rebuilt from auth on parse. The put, set and validate helpers all work on
 * the input as a JSON object. equals and hashCode compare only the id.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Request {
    private static final Logger LOGGER = LoggerFactory.getLogger(Request.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * This default exists only for the no-argument paths; the other constructors and initFromJson
     * replace it.
     */
    private TaskIdentifier taskIdentifier = new TaskIdentifier();
    private String username;
    private String requestTemplateId;
    private UUID id;
    private ObjectNode auth;
    private JsonNode input;
    /**
     * -1 marks "not submitted yet"; toJson writes it whether set or not.
     */
    private long submitMillis = -1l;
    private boolean sync;
    private String remoteAddr;
    private Set<String> attachedStreams = new HashSet<>();
    private Registration autoRegisterResponseTypes;
    private String groupId;
    /**
     * The default timeout is 10 minutes, and toJson writes timeOut only while timeUnit is
     * non-null.
     */
    private long timeOut = 10l;
    private TimeUnit timeUnit = TimeUnit.MINUTES;
    private String virtualHost;
    private EndPointId endPointId;
    private boolean debug;
    private Object httpRequest;
    private UUID nodeUuid;
    private String xForwardedFor;

    public Request() {
        this.id = UUID.randomUUID();
    }

    public Request(JsonNode json) {
        initFromJson(json);
    }

	/**
	 * The payload object is required, since its task is read unconditionally. Every other key is
	 * optional. Without an id key the id stays null, because this path never generates one.
	 */
	private void initFromJson(JsonNode json) {
		ObjectNode payload = (ObjectNode)json.get("payload");
        this.taskIdentifier = TaskIdentifier.from((ObjectNode)payload.get("task"));
        if (json.has("id"))
            this.id = UUID.fromString(json.get("id").asText());
        if (json.has("endPointId")) {
            try {
            	this.endPointId = EndPointId.fromString(json.get("endPointId").asText());
            } catch (InvalidEndPointException e) {
            	LOGGER.info("", e);
            }
        }
        if (json.has("auth")) {
            this.auth = (ObjectNode) json.get("auth");
            // The username is taken from auth.input.payload.username; getSession reads a different
            // path, auth.input.username.
            if (this.auth.has("input") && this.auth.get("input").has("payload") && this.auth.get("input").get("payload").has("username")) {
                    username = this.auth.get("input").get("payload").get("username").asText();
            }
        }
        if (json.has("autoRegisterResponseTypes")) {
            ObjectNode typesJson = (ObjectNode)json.get("autoRegisterResponseTypes");
            // An empty registration object leaves the field null, so toJson then omits the key.
            if (typesJson.size() > 0) {
                this.autoRegisterResponseTypes = new Registration(typesJson);
            }
        }
        if (json.has("virtualHost")) {
            this.virtualHost = json.get("virtualHost").asText();
        }
        if (payload.has("input"))
            this.input = payload.get("input");
        
        if (json.has("requestTemplateId"))
        	this.requestTemplateId = json.get("requestTemplateId").asText();
        
        if (json.has("submitMillis"))
        	this.submitMillis = json.get("submitMillis").asLong();
        
        if (json.has("timeOut"))
        	this.timeOut = json.get("timeOut").asLong();
        
        if (json.has("timeUnit"))
        	this.timeUnit = TimeUnit.valueOf(json.get("timeUnit").asText());       

        // hasNonNull matters here because toJson writes remoteAddr even when it is null, as JSON
        // null. A plain has check would turn that into the text "null".
        if (json.hasNonNull("remoteAddr"))
        	this.remoteAddr = json.get("remoteAddr").asText();
        
        if (json.has("streams")) {
        	// Each array element is stored by its text, and duplicates collapse in the set.
        	for (Iterator<JsonNode> i = ((ArrayNode)json.get("streams")).iterator(); i.hasNext();) {
        		JsonNode node = i.next();
        		attachedStreams.add(node.asText());
        	}
        }
        // A missing sync key means asynchronous.
        this.sync = json.has("sync") && json.get("sync").asBoolean();
        if (json.has("nodeUuid"))
            nodeUuid = UUID.fromString(json.get("nodeUuid").asText());
        if (json.has("groupId"))
            groupId = json.get("groupId").asText();
	}

    public Request(String projectTaskBranch) {
        this.taskIdentifier = new TaskIdentifier(projectTaskBranch);
        this.id = UUID.randomUUID();
    }
    
    public static Request fromId(UUID transactionId) {
        Request ret = new Request();
        ret.setId(transactionId);
        return ret;
    }

    /**
     * A parse failure is thrown as UncheckedIOException. The subclass catches must come before
     * IOException or the code does not compile.
     */
    public Request(byte[] byteArray) {
        try {
            ObjectNode json = OBJECT_MAPPER.readValue(byteArray, ObjectNode.class);
            initFromJson(json);
        } catch (JsonParseException e) {
            throw new UncheckedIOException(e);
        } catch (JsonMappingException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Request(String projectName, String taskName) {
        this.taskIdentifier = new TaskIdentifier(taskName);
        this.taskIdentifier.setProjectName(projectName);
        this.id = UUID.randomUUID();
    }

    public ObjectNode toJson() {
        ObjectNode ret = OBJECT_MAPPER.createObjectNode();
        ObjectNode payload = OBJECT_MAPPER.createObjectNode();
        ret.set("payload", payload);
        payload.set("task", taskIdentifier.toJson());
        if (requestTemplateId != null) {
        	ret.put("requestTemplateId", requestTemplateId);
        }
        payload.set("input", input);
        ret.put("sync", sync);
        ret.put("id", id.toString());
        ret.put("remoteAddr", remoteAddr);
        if (timeUnit != null) {
            ret.put("timeOut", timeOut);
            ret.put("timeUnit", timeUnit.name());
        }
        ret.put("submitMillis", submitMillis);
        if (auth != null)
            ret.set("auth", auth);
        if (endPointId != null)
        	ret.put("endPointId", endPointId.getSpecifiedId());
        if (!attachedStreams.isEmpty()) {
        	ArrayNode streamsJson = OBJECT_MAPPER.createArrayNode();
        	ret.set("streams", streamsJson);
        	for(String stream : attachedStreams) {
        		streamsJson.add(stream);
        	}
        }
        if (autoRegisterResponseTypes != null) {
            ret.set("autoRegisterResponseTypes", autoRegisterResponseTypes.toJson());
        }
        if (nodeUuid != null)
            ret.put("nodeUuid", nodeUuid.toString());
        if (virtualHost != null)
            ret.put("virtualHost", virtualHost);
        if (groupId != null)
            ret.put("groupId", groupId);
        return ret;
    }

    public UUID getId() {
        return id;
    }
    
    /**
     * Returns the UUID's first group, for example "123e4567" from
     * "123e4567-e89b-12d3-a456-426614174000".
     */
    public String getShortId() {
        String ret = id.toString();
        return ret.substring(0, ret.indexOf("-"));
    }
    
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Returns null when there is no auth, or when its hmac is missing or JSON null.
     */
    public String getToken() {
        return this.hasAuth() && getAuth().hasNonNull("hmac") ? getAuth().get("hmac").asText() : null;
    }

    public Session getSession() {
    	String username = "unknown";
    	// Falls back to "unknown" unless auth.input.username exists.
    	if (getAuth() != null && getAuth().get("input") != null && getAuth().get("input").get("username") != null) {
    		username = getAuth().get("input").get("username").asText();
    	}
        return new Session(getToken(), username);
    }

    public UUID getNodeUuid() {
        return nodeUuid;
    }

    public Request setNodeUuid(UUID nodeUuid) {
        this.nodeUuid = nodeUuid;
        return this;
    }

    /**
     * Lazily installs an empty object and keeps it, so hasInput is true after the first call.
     */
    public JsonNode getInput() {
        if (input == null)
            input = createObject();
        return input;
    }

    /**
     * Any input that is not an object, whether null, an array, text or a JSON null, is discarded
     * and replaced by a new empty object. Callers of put, set or validate therefore lose a
     * non-object input.
     */
    public ObjectNode getObjectInput() {
        if (this.input instanceof ObjectNode)
            return (ObjectNode)this.input;
        input = OBJECT_MAPPER.createObjectNode();
        return (ObjectNode)input;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id takes part, matching equals; changing the id through setId or generateId
        // changes the hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Request other = (Request) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasAuth() {
        return auth != null;
    }

    public ObjectNode getAuth() {
        return auth;
    }

    public void setSync(boolean sync) {
        this.sync = sync;        
    }

    public boolean isSync() {
        return sync;
    }

    public void generateId() {
        this.id = UUID.randomUUID();
    }

    public Request auth(ObjectNode hmacJson) {
        this.auth = hmacJson;
        return this;
    }

    public ObjectNode createObject() {
        return OBJECT_MAPPER.createObjectNode();
    }

    public void setInput(JsonNode input) {
        this.input = input;
    }

    public String getRequestTemplateId() {
        return requestTemplateId;
    }

    public void setRequestTemplateId(String requestTemplateId) {
        this.requestTemplateId = requestTemplateId;
    }

    public void setRemoteAddress(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public ArrayNode createArray() {
        return OBJECT_MAPPER.createArrayNode();
    }
    
    public Request attachStream(String id) {
    	this.attachedStreams.add(id);
    	return this;
    }

    public Set<String> getAttachedStreams() {
        return attachedStreams;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public String getGroupdId() {
        return groupId;
    }
    
    public Request setTimeOut(long timeOut, TimeUnit timeUnit) {
		this.timeOut = timeOut;
		this.timeUnit = timeUnit;
		return this;
	}

	public void setSubmitMillis(long submitMillis) {
		this.submitMillis = submitMillis;        
    }

    public long getSubmitMillis() {
        return submitMillis;
    }
    
    public long getTimeOut() {
		return timeOut;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
	
    public Request setTaskName(String taskName) {
        this.taskIdentifier.setTaskName(taskName);
        return this;
    }

    public Request setProject(String project) {
        this.taskIdentifier.setProjectName(project);
        return this;
    }

    public Request setBranch(String branch) {
        this.taskIdentifier.setBranchName(branch);
        return this;
    }

    /**
     * Treats the field as mandatory.
     */
    public <T> T validateInput(String name, Validation validation) throws RequestValidationException {
        return validateInput(name, validation, true);
    }

    /**
     * path returns a missing node for an absent field instead of null. Its text matches no
     * constant, so an absent field is reported as INVALID_FIELD_VALUE, not MISSING_FIELD. Matching
     * is case-sensitive.
     */
    public <T extends Enum<T>> T validateEnum(String name, Class<T> enumClass) throws RequestValidationException {
        if (!enumClass.isEnum())
            throw new RequestValidationException(CommonErrorCode.WRONG_ENUM, "Implementation error, wrong enum");
        String enumString = getInput().path(name).asText();
        try {
            return Enum.valueOf(enumClass, enumString);
        } catch (IllegalArgumentException x) {
            throw new RequestValidationException(CommonErrorCode.INVALID_FIELD_VALUE, "Invalid value for " + enumClass.getSimpleName());
            }
        }

    @SuppressWarnings("unchecked")
    public <T> T validateInput(String name, Validation validation, boolean mandatory) throws RequestValidationException {
        ObjectNode objectInput = getObjectInput();
        if (mandatory && !objectInput.hasNonNull(name))
            throw new MissingFieldException(name);
        if (!mandatory && !objectInput.hasNonNull(name))
        	return null;
        JsonNode node = objectInput.get(name);
        if (node.getNodeType() != validation.getNodeType())
            throw new InvalidFieldValueException(name, "Wrong node type, expected " + validation.getNodeType() + " but got " + node.getNodeType());
        return (T) validation.validate(name, node);
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public Registration getAutoRegisterResponseTypes() {
        return autoRegisterResponseTypes;
    }

    @Override
    public String toString() {
        return "Request: " + this.taskIdentifier.toString();
    }

    public void setAutoRegisterResponseTypes(Registration autoRegisterResponseTypes) {
        this.autoRegisterResponseTypes = autoRegisterResponseTypes;
    }

    public static ObjectNode createObjectNode() {
        return OBJECT_MAPPER.createObjectNode();
    }

    public void setEndPointId(EndPointId endPointId) {
        this.endPointId = endPointId;
    }

    public EndPointId getEndPointId() {
        return this.endPointId;
    }

    /**
     * A write failure is only printed, and whatever bytes were written so far are returned.
     */
    public byte[] toBytes() {
        ObjectNode node = toJson();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            OBJECT_MAPPER.writeValue(baos, node);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * The put overloads go through getObjectInput, so they replace any non-object input first.
     */
    public Request put(String name, String input) {
        getObjectInput().put(name,  input);
        return this;
    }
    public Request put(String name, UUID input) {
        // A null UUID fails here on toString.
        getObjectInput().put(name,  input.toString());
        return this;
    }
    public Request put(String name, Long value) {
        getObjectInput().put(name,  value);
        return this;
    }
    /**
     * Reads the whole input as text, so the input must be a text node naming a constant exactly.
     */
    public <T extends Enum<T>> T validateEnum(Class<T> enumClass) throws RequestValidationException {
        if (!enumClass.isEnum())
            throw new RequestValidationException(CommonErrorCode.WRONG_ENUM, "Implementation error, wrong enum");
        String enumString = getInput().asText();
        try {
            return Enum.valueOf(enumClass, enumString);
        } catch (IllegalArgumentException x) {
            throw new RequestValidationException(CommonErrorCode.INVALID_FIELD_VALUE, "Invalid value for " + enumClass.getSimpleName());
            }	
        }

	public boolean hasInput() {
		return input != null;
	}

	public void set(String name, JsonNode value) {
		getObjectInput().set(name, value);
	}

	public boolean getBoolean(String name) {
		// Returns false when the field is absent; otherwise the value goes through asBoolean's
		// coercion.
		return getObjectInput().has(name) && getObjectInput().get(name).asBoolean();
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setAuth(ObjectNode auth) {
		this.auth = auth;
	}

	public Request put(String name, boolean value) {
        getObjectInput().put(name,  value);
        return this;
	}

	public TaskIdentifier getTaskIdentifier() {
		return taskIdentifier;
	}

	public void setHttpServletRequest(Object httpServletRequest) {
		this.httpRequest = httpServletRequest;
	}

	public Object getHttpRequest() {
		return httpRequest;
	}

	public ObjectNode getPayload() {
		// Uses getInput, so a request without input gains an empty input object as a side effect.
		ObjectNode ret = Response.createObject();
		ret.set("task", taskIdentifier.toJson());
		ret.set("input", getInput());
		return ret;
	}

	/**
	 * Only presence is checked; malformed text makes UUID.fromString throw
	 * IllegalArgumentException, not RequestValidationException.
	 */
	public UUID validateUuid(String name) throws RequestValidationException {
		if (getObjectInput().hasNonNull(name)) {
			return UUID.fromString(getObjectInput().get(name).asText());
		}
		throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field " + name);
	}
	
	public void setTask(ObjectNode jobJson) {
		this.taskIdentifier = TaskIdentifier.from(jobJson);
	}

	public long validateLong(String name) throws RequestValidationException {
		// Only a missing key is rejected. A JSON null or non-numeric value passes and is converted
		// by asLong, which falls back to 0.
		JsonNode node = getObjectInput().get(name);
		if (node == null)
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field " + name);
		return node.asLong();
	}

	public int validateInt(String name) throws RequestValidationException {
		// Same as validateLong: only absence is rejected, and asInt does the conversion with a 0
		// default.
		JsonNode node = getObjectInput().get(name);
		if (node == null)
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field " + name);
		return node.asInt();
	}

	public <T> T validateObject(String name, Class<T> clz) throws RequestValidationException {
		JsonNode node = getObjectInput().get(name);
		// The field must hold an object. Any other non-null node type fails the ObjectNode cast
		// with ClassCastException before conversion.
		if (node == null || node.isNull()) {
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field " + name);
		}
		return Response.OBJECT_MAPPER.convertValue((ObjectNode)node, clz);
	}
	
	/**
	 * Returns the request inputs as an Java object of a given type
	 */
	public <T> T getInput(Class<T> clz) {
	    // Conversion uses Response's mapper; with no input it converts the empty object that
	    // getInput installs.
	    return Response.OBJECT_MAPPER.convertValue(getInput(), clz);
	}

	public String validateString(String name) throws RequestValidationException {
		// Only presence is checked; the node's text form is returned whatever its JSON type.
		JsonNode node = getObjectInput().get(name);
		if (node == null)
			throw new RequestValidationException(CommonErrorCode.MISSING_FIELD, "Missing field " + name);
		return node.asText();
	}

	public void setXForwardedFor(String xForwardedFor) {
		this.xForwardedFor = xForwardedFor;
	}
	
	public String getxForwardedFor() {
		return xForwardedFor;
	}
}
