/*
 * Holds one predefined task offered to callers that set up new tasks. taskType uses the same codes
 * as a task's functionType (0 for a Java method, 1 for a stored procedure), and className and
 * functionName name what to run. The manager lists the mappings of one taskType at a time.
 */
package draritor.scheduler.model.entity;

import java.io.Serializable;

/**
 * A predefined task of one function type, offered to callers that set up new tasks.
 */
public class TaskMapping implements Serializable {

	private static final long serialVersionUID = 7206135917458813050L;
	private int taskType;
	private String taskName;
	private String className;
	private String functionName;

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
}
