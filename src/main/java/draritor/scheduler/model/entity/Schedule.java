/*
 * Holds one stored schedule: its id and name, the cron expression that tasks assigned to it
 * follow, and who created and last changed it and when. It is a plain bean of getters and setters
 * with no checks of its own.
 */
package draritor.scheduler.model.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A stored schedule: the cron expression that root tasks assigned to it follow.
 */
public class Schedule implements Serializable {

	/**
	 * Changing this value makes bytes serialized from earlier instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2389610147295316671L;
	private UUID scheduleId;
	private String scheduleName;
	/**
	 * Cron text with a leading seconds field, such as "0 0 12 * * ?" for noon each day; stored as
	 * given.
	 */
	private String cronExpression;
	private UUID createdBy;
	private Date createDate;
	private UUID lastUpdatedBy;
	private Date lastUpdateDate;

	public UUID getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(UUID scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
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
