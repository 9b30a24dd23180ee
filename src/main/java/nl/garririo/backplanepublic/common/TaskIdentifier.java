package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Names the task a request runs: project, task and branch, each may be null. Written as
 * "Project.Task.branch" and as JSON {"project","name","branch"} with nulls left out.
 */
public class TaskIdentifier {

	private String projectName;
	private String taskName;
	private String branchName;

	public TaskIdentifier() {
	}

	/**
	 * "Task", "Project.Task" or "Project.Task.branch"; the branch keeps any further dots.
	 */
	public TaskIdentifier(String projectTaskBranch) {
		String[] parts = projectTaskBranch.split("\\.", 3);
		if (parts.length == 1) {
			taskName = parts[0];
		} else {
			projectName = parts[0];
			taskName = parts[1];
			if (parts.length == 3) {
				branchName = parts[2];
			}
		}
	}

	public static TaskIdentifier from(ObjectNode json) {
		TaskIdentifier ret = new TaskIdentifier();
		ret.projectName = json.hasNonNull("project") ? json.get("project").asText() : null;
		ret.taskName = json.hasNonNull("name") ? json.get("name").asText() : null;
		ret.branchName = json.hasNonNull("branch") ? json.get("branch").asText() : null;
		return ret;
	}

	public ObjectNode toJson() {
		ObjectNode node = Response.createObject();
		if (projectName != null) {
			node.put("project", projectName);
		}
		if (taskName != null) {
			node.put("name", taskName);
		}
		if (branchName != null) {
			node.put("branch", branchName);
		}
		return node;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * The names that are set, joined by ".", as the String constructor reads them.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { projectName, taskName, branchName }) {
			if (part != null) {
				sb.append(sb.length() > 0 ? "." : "").append(part);
			}
		}
		return sb.toString();
	}
}
