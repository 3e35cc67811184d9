/*
 * Records one run of a task: which task and schedule it belonged to, when it started and ended, an
 * outcome status and a free-text description. The three status constants give the values status is
 * meant to hold, but setStatus stores any int without checking them. Like AssignmentTaskSchedule
 * it is a mutable Serializable bean that Serialization can convert to bytes and back.
 */
package draritor.scheduler.model.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class TaskExecutionHistory implements Serializable {
	
	
	private static final long serialVersionUID = -5866606173285778340L;
	/**
	 * Because int fields default to 0, a newly constructed record already reports this status
	 * until setStatus is called.
	 */
	public static final int TASK_NOT_YET_COMPLETED = 0; //waiting for execution
	public static final int TASK_COMPLETED = 1; //task was completed
	public static final int TASK_NOT_COMPLETED = -1; //task failed or did not finish
	
	private int sequenceNumber;
	private UUID taskId;
	private String taskName;
	private UUID scheduleId;
	private Date startTime;
	/**
	 * Null until setEndTime is called; start and end are stored by reference and never compared,
	 * so nothing here enforces end after start.
	 */
	private Date endTime;
	private int status;
	private UUID adminId;
	private int executionMean;
	private String description;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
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

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public void setAdminId(UUID adminId) {
		this.adminId = adminId;
	}

	public UUID getAdminId() {
		return adminId;
	}

	public void setExecutionMean(int executionMean) {
		this.executionMean = executionMean;
	}

	public int getExecutionMean() {
		return executionMean;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}


	public String getTaskName() {
		return taskName;
	}


	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}


	@Override
	public String toString() {
		// Lists fields alphabetically by name; status appears as its raw int, for example -1
		// rather than TASK_NOT_COMPLETED.
		return "TaskExecutionHistory [adminId=" + adminId + ", description="
				+ description + ", endTime=" + endTime + ", executionMean="
				+ executionMean + ", scheduleId=" + scheduleId
				+ ", sequenceNumber=" + sequenceNumber + ", startTime="
				+ startTime + ", status=" + status + ", taskId=" + taskId
				+ ", taskName=" + taskName + "]";
	} 
	
	
}
