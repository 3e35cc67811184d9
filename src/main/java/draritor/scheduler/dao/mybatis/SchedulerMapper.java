/*
 * Each method is bound by MyBatis to the SQL statement with the same id in this mapper's
 * namespace. Instances come from SqlSession.getMapper and are used only within that session.
 * Lookups by several ids take an Object[] holding them in the order the DAO builds it, task id
 * then schedule id. The date-range and parent-task queries take a Map keyed as the DAO fills it.
 */
package draritor.scheduler.dao.mybatis;

import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Schedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;
import draritor.scheduler.model.entity.TaskMapping;

import java.util.List;
import java.util.Map;

/**
 *
 * Mapper class for Scheduler Module
 */
public interface SchedulerMapper {

    public int insertNewTask(Task task);

    public int insertNewSchedule(Schedule schedule);

    public int insertNewAssignmentTaskSchedule(AssignmentTaskSchedule assignmentTaskSchedule);

    public int insertNewTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory);

    /**
     * Returns an untyped list; the caller casts each element to TaskExecutionHistory.
     */
    public List<?> selectUnfinishedTasks();

    public List<AssignmentTaskSchedule> selectAllAssignmentTaskSchedule();

    /**
     * Expects the keys "from" and "to".
     */
    public List<TaskExecutionHistory> selectTaskExecutionHistory(Map<String, Object> param);
    
    public TaskExecutionHistory selectTaskExecutionHistoryById(Object[] params);

    public List<TaskMapping> selectTaskMapping(int taskType);

    public List<Task> selectAllTasks();

    /**
     * Expects the key "taskId".
     */
    public List<AssignmentTaskSchedule> selectNextTaskOfParentTask(Map<String, Object> param);

    int updateTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory);

    int updateTaskActivationStatus(AssignmentTaskSchedule taskSchedule);

    int updateSchedule(Schedule schedule);

    public AssignmentTaskSchedule selectAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule);

    public int updateTask(Task task);

    public AssignmentTaskSchedule selectAssignmentTaskScheduleByTaskAndScheduleId(Object[] params);

    public List<TaskExecutionHistory> selectTaskExecutionHistoryByTaskAndScheduleId(Object[] params);

    public int countTaskExecutionHistoryByTaskAndScheduleId(Object[] params);
}
