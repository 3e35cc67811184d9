/*
 * Declares the persistence operations of the scheduler module over tasks, schedules,
 * task-to-schedule assignments, task mappings and task execution history. In the MyBatis
 * implementation each int result is the count reported by the mapper, and each method may throw
 * any Exception after it has been logged.
 */
package draritor.scheduler.dao;

import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Schedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;
import draritor.scheduler.model.entity.TaskMapping;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface SchedulerDAO {

    int insertNewTask(Task task) throws Exception;

    int updateTask(Task task) throws Exception;

    int insertNewSchedule(Schedule schedule) throws Exception;

    int assignTasktoSchedule(AssignmentTaskSchedule assignmentTaskSchedule) throws Exception;

    int insertTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory) throws Exception;

    List<AssignmentTaskSchedule> getAssignmentTaskSchedule() throws Exception;

    List<TaskExecutionHistory> getTaskExecutionHistories(Date from, Date to) throws Exception;
    
    TaskExecutionHistory getTaskExecutionHistoriesById(UUID taskId) throws Exception;
    
    int updateSchedule(Schedule schedule) throws Exception;
    
    List<TaskMapping> getTaskMapping(int taskType) throws Exception;
    
    List<Task> getTask() throws Exception;
    
    List<AssignmentTaskSchedule> getNextTaskOfParentTask(UUID parentTaskId) throws Exception;
    
    AssignmentTaskSchedule selectAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule) throws Exception;

    /**
     * Marks every execution-history entry still unfinished as not completed and returns how many
     * rows were updated in total.
     */
    int setFailedUnfinishedTasks() throws Exception;

    int updateTaskActivationStatus(AssignmentTaskSchedule taskSchedule) throws Exception;
    
    /**
     * In the MyBatis implementation this and updateSchedule run the same mapper statement.
     */
    int updateTaskSchedule(Schedule schedule) throws Exception;

    int updateTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory) throws Exception;

    AssignmentTaskSchedule getAssignmentTaskScheduleByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception;

    List<TaskExecutionHistory> getTaskExecutionHistoriesByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception;

    int countTaskExecutionHistoryByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception;

    /**
     * In the MyBatis implementation this runs the same mapper statement as
     * updateTaskActivationStatus.
     */
    int updateAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule) throws Exception;
    
}
