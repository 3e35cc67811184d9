/*
 * Tests the storage and query side of SchedulerManager on emptied tables, without starting the
 * Quartz scheduler. Tasks built by newTask are written with setupNewTask or updateTask and read
 * back through each load and select method, and assertStored compares them field by field. History
 * rows are inserted straight through the DAO, with chosen statuses and start times, to check the
 * history queries. A last test sends an object through Serialization and back.
 */
package draritor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;
import draritor.scheduler.model.entity.TaskMapping;
import draritor.scheduler.model.util.Serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * The storage and query jobs of SchedulerManager over PostgreSQL.
 */
public class SchedulerManagerStorageTest extends SchedulerTestSupport {

    /**
     * Create dates are compared as millisecond counts, so the kind of Date object the read returns
     * does not matter.
     */
    private static void assertStored(AssignmentTaskSchedule expected, AssignmentTaskSchedule stored) {
        assertEquals(expected.getTaskName(), stored.getTaskName());
        assertEquals(expected.getPrevTaskId(), stored.getPrevTaskId());
        assertEquals(expected.getClassName(), stored.getClassName());
        assertEquals(expected.getFunctionName(), stored.getFunctionName());
        assertEquals(expected.getScheduleName(), stored.getScheduleName());
        assertEquals(expected.getCronExpression(), stored.getCronExpression());
        assertEquals(expected.getIsActive(), stored.getIsActive());
        assertEquals(expected.getPriority(), stored.getPriority());
        assertEquals(expected.getCreateDate().getTime(), stored.getCreateDate().getTime());
    }

    @Test
    public void setupNewTaskStoresRowsThatTheReadsReturn() throws Exception {
        AssignmentTaskSchedule taskSchedule = newTask("succeed", "0 0 3 * * ?");
        // 3 is the number of rows written: one each for the task, the schedule and their
        // assignment.
        assertEquals(3, manager.setupNewTask(taskSchedule));

        assertStored(taskSchedule, manager.loadAssignmentTaskScheduleByTaskAndScheduleId(taskSchedule.getTaskId(), taskSchedule.getScheduleId()));
        assertStored(taskSchedule, manager.selectAssignmentTask(taskSchedule));
        // Because the tables start empty, one stored task must give exactly one assignment and one
        // task row.
        List<AssignmentTaskSchedule> all = manager.loadAssignmentTaskSchedule();
        assertEquals(1, all.size());
        assertStored(taskSchedule, all.get(0));
        List<Task> tasks = manager.loadTask();
        assertEquals(1, tasks.size());
        assertEquals(taskSchedule.getTaskId(), tasks.get(0).getTaskId());
        // A schedule id that was never stored finds nothing and yields null, not an exception.
        assertNull(manager.loadAssignmentTaskScheduleByTaskAndScheduleId(taskSchedule.getTaskId(), UUID.randomUUID()));
    }

    @Test
    public void updateTaskWritesTheThreeRowsAndCountsThem() throws Exception {
        AssignmentTaskSchedule taskSchedule = newTask("succeed", "0 0 3 * * ?");
        manager.setupNewTask(taskSchedule);
        taskSchedule.setTaskName("renamed");
        taskSchedule.setFunctionName("fail");
        taskSchedule.setCronExpression("0 30 4 * * ?");
        taskSchedule.setIsActive(SchedulerManager.TASK_INACTIVE);

        // updateTask also reports 3 rows. The function "fail" is only stored here and never run.
        assertEquals(3, manager.updateTask(taskSchedule));
        assertStored(taskSchedule, manager.selectAssignmentTask(taskSchedule));
    }

    @Test
    public void loadPredefinedTaskListsTheMappingsOfOneFunctionType() throws Exception {
        // Two Java-method mappings and one stored-procedure mapping, so filtering by type must
        // return 1 row and 2 rows.
        sql("INSERT INTO scheduler_task_mapping VALUES (0, 'java task', 'a.B', 'run'), "
                + "(1, 'procedure task', 'jdbc:postgresql://db/x@@u@@p', 'refresh'), (0, 'other java task', 'c.D', 'go')");

        List<TaskMapping> mappings = manager.loadPredefinedTask(SchedulerManager.FUNCTION_TYPE_STORE_PROCEDURE);
        assertEquals(1, mappings.size());
        assertEquals("procedure task", mappings.get(0).getTaskName());
        assertEquals("refresh", mappings.get(0).getFunctionName());
        assertEquals(2, manager.loadPredefinedTask(SchedulerManager.FUNCTION_TYPE_CLASS).size());
    }

    @Test
    public void historyReadsReturnTheRowsOfTheTask() throws Exception {
        AssignmentTaskSchedule taskSchedule = newTask("succeed", "0 0 3 * * ?");
        manager.setupNewTask(taskSchedule);
        long now = System.currentTimeMillis();
        // One failed run and one completed run, with start times 86400000 ms (a day) apart.
        for (int status : new int[]{TaskExecutionHistory.TASK_NOT_COMPLETED, TaskExecutionHistory.TASK_COMPLETED}) {
            TaskExecutionHistory history = new TaskExecutionHistory();
            history.setTaskId(taskSchedule.getTaskId());
            history.setScheduleId(taskSchedule.getScheduleId());
            // the failed run a day ago, the completed one now
            history.setStartTime(new Date(status == TaskExecutionHistory.TASK_COMPLETED ? now : now - 86400000L));
            history.setStatus(status);
            manager.getDao().insertTaskExecutionHistory(history);
        }

        // The window runs from 3600000 ms (an hour) back to one second ahead. It holds only the
        // completed run, so the range is matched against start times.
        List<TaskExecutionHistory> recent = manager.loadTaskExecutionHistories(new Date(now - 3600000L), new Date(now + 1000));
        assertEquals(1, recent.size());
        assertEquals(TaskExecutionHistory.TASK_COMPLETED, recent.get(0).getStatus());
        // Returns one row. Here it must be the completed run, the one with the later start time.
        assertEquals(TaskExecutionHistory.TASK_COMPLETED, manager.loadTaskExecutionHistoriesById(taskSchedule.getTaskId()).getStatus());
        List<TaskExecutionHistory> histories = manager.loadTaskExecutionHistoriesByTaskAndScheduleId(taskSchedule.getTaskId(), taskSchedule.getScheduleId());
        assertEquals(2, histories.size());
        // The rows carry the task's name, which the inserted history rows never set.
        assertEquals(taskSchedule.getTaskName(), histories.get(0).getTaskName());
        assertEquals(2, manager.countTaskExecutionHistoriesByTaskAndScheduleId(taskSchedule.getTaskId(), taskSchedule.getScheduleId()));
    }

    @Test
    public void serializationRoundTripKeepsTheObjectAndRejectsBadInput() {
        AssignmentTaskSchedule taskSchedule = newTask("succeed", "0 0 3 * * ?");
        Object copy = Serialization.deserializedObject(Serialization.serializeObject(taskSchedule));
        assertEquals(taskSchedule.toString(), copy.toString());

        // A list holding a plain Object cannot be serialized, and three arbitrary bytes are no
        // serialized stream. Both failures must come out as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Serialization.serializeObject(new ArrayList<Object>(List.of(new Object()))));
        assertThrows(IllegalArgumentException.class, () -> Serialization.deserializedObject(new byte[] { 1, 2, 3 }));
    }
}
