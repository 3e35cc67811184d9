/*
 * Holds one stored task: what to run and where it sits in a chain of tasks. functionType picks the
 * kind of call, and className with functionName names its target, while prevTaskId ties the task
 * to the one that must succeed before it. It is a plain bean with no logic of its own.
 */
package draritor.scheduler.model.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A stored task: a Java method (functionType 0) or a stored procedure (functionType 1) to run.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 4417261904357386529L;
	private UUID taskId;
	private String taskName;
	/**
	 * Equals taskId for a root task that follows its own schedule; another task's id makes this
	 * task run after that task succeeds.
	 */
	private UUID prevTaskId;
	/**
	 * 0 for a Java method; 1 for a stored procedure, whose className the tests fill with a JDBC
	 * url, user and password joined by "@@".
	 */
	private int functionType;
	private String functionName;
	private String className;
	/**
	 * At the manager's HOLIDAY_ACTIVE value the task's trigger gets no holiday calendar, so it
	 * also fires on holidays.
	 */
	private int holidayActive;
	private int priority;
	private UUID createdBy;
	private Date createDate;
	private UUID lastUpdatedBy;
	private Date lastUpdateDate;

	public UUID getTaskId() {
		return taskId;
	}

	public void setTaskId(UUID taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public UUID getPrevTaskId() {
		return prevTaskId;
	}

	public void setPrevTaskId(UUID prevTaskId) {
		this.prevTaskId = prevTaskId;
	}

	public int getFunctionType() {
		return functionType;
	}

	public void setFunctionType(int functionType) {
		this.functionType = functionType;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getHolidayActive() {
		return holidayActive;
	}

	public void setHolidayActive(int holidayActive) {
		this.holidayActive = holidayActive;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public UUID getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(UUID lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
}
