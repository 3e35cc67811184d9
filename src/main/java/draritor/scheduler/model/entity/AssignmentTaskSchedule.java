/*
 * Holds one task definition together with the schedule it runs under, as a mutable serializable
 * bean: identifiers, audit fields, the class and function names to invoke, a retry count, a
 * priority, an interval and a cron expression. Every field is written and read only through plain
 * accessors, with no validation, no derived values and no defaults beyond Java's own. Instances
 * can be turned into bytes and back through Serialization, which relies on the class implementing
 * Serializable and keeping a fixed serialVersionUID.
 */
package draritor.scheduler.model.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class AssignmentTaskSchedule implements Serializable {

	/**
	 * Fixed so that bytes written by Serialization.serializeObject still deserialize after
	 * compatible edits; changing it makes older bytes fail in deserializedObject with an
	 * IllegalArgumentException wrapping InvalidClassException.
	 */
	private static final long serialVersionUID = 5583604361816607489L;
	private UUID taskId;
	private UUID prevTaskId;
	private UUID scheduleId;
	private String taskName;
	private UUID adminId;
	/**
	 * Flags such as this one, holidayActive and executionMean are plain ints; unset they read 0,
	 * and no setter restricts the values.
	 */
	private int isActive;
	private UUID createdBy;
	/**
	 * Date fields keep the caller's reference as given, so mutating that Date after calling a
	 * setter also changes this record.
	 */
	private Date createDate;
	private UUID lastUpdatedBy;
	private Date lastUpdateDate;
	private int functionType;
	private String functionName;
	private String className;
	private int retry;
	private int holidayActive;
	private int priority;
	private String scheduleName;
	/**
	 * No unit is fixed here; interval and cronExpression are independent fields and nothing in
	 * this class picks one over the other.
	 */
	private long interval;
	private String cronExpression;
	private int executionMean;
	
	public String getTaskName() {
		return taskName;
	}


	public int getFunctionType() {
		return functionType;
	}


	public String getFunctionName() {
		return functionName;
	}


	public String getClassName() {
		return className;
	}


	public int getRetry() {
		return retry;
	}


	public int getHolidayActive() {
		return holidayActive;
	}


	public String getScheduleName() {
		return scheduleName;
	}


	public long getInterval() {
		return interval;
	}


	public String getCronExpression() {
		return cronExpression;
	}

	public UUID getTaskId() {
		return taskId;
	}

	public void setTaskId(UUID taskId) {
		this.taskId = taskId;
	}

	public UUID getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(UUID scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setPrevTaskId(UUID prevTaskId){
		this.prevTaskId = prevTaskId;
	}

	public UUID getPrevTaskId() {
		return prevTaskId;
	}

	public void setPriority(int priority){
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setAdminId(UUID adminId) {
		this.adminId = adminId;
	}

	public UUID getAdminId() {
		return adminId;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	/**
	 * Boxes the int field, so the result is never null even though the return type allows it;
	 * unset it yields 0.
	 */
	public Integer getIsActive(){
		return isActive;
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


	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}


	public void setFunctionType(int functionType) {
		this.functionType = functionType;
	}


	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}


	public void setClassName(String className) {
		this.className = className;
	}


	public void setRetry(int retry) {
		this.retry = retry;
	}


	public void setHolidayActive(int holidayActive) {
		this.holidayActive = holidayActive;
	}


	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}


	public void setInterval(long interval) {
		this.interval = interval;
	}


	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public int getExecutionMean() {
		return executionMean;
	}

	public void setExecutionMean(int executionMean) {
		this.executionMean = executionMean;
	}


	@Override
	public String toString() {
		// Concatenates the fields into one line in alphabetical order of name; null references
		// print as null and Dates use Date.toString.
		return "AssignmentTaskSchedule [adminId=" + adminId + ", className="
				+ className + ", createDate=" + createDate + ", createdBy="
				+ createdBy + ", cronExpression=" + cronExpression
				+ ", functionName=" + functionName + ", functionType="
				+ functionType + ", holidayActive=" + holidayActive
				+ ", interval=" + interval + ", isActive=" + isActive
				+ ", lastUpdateDate=" + lastUpdateDate + ", lastUpdatedBy="
				+ lastUpdatedBy + ", prevTaskId=" + prevTaskId + ", priority="
				+ priority + ", retry=" + retry + ", scheduleId=" + scheduleId
				+ ", scheduleName=" + scheduleName + ", taskId=" + taskId
				+ ", taskName=" + taskName + "]";
	} 
	
	
}
