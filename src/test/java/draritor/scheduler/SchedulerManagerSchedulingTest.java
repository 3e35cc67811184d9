/*
 * Tests the scheduling side of SchedulerManager against a live Quartz scheduler and the database,
 * using the fresh manager and emptied tables that SchedulerTestSupport prepares before each test.
 * Each test stores tasks with setupNewTask and activates them with a manual or automatic execution
 * mean. It then checks either the Quartz trigger kept under the schedule id or the history rows
 * that runs write. Runs happen on scheduler threads, so results are awaited by polling history
 * rows, and every cron string lies in a far-future year so no trigger fires by itself during a
 * test.
 */
package draritor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.TaskExecutionHistory;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;

/**
 * The scheduling jobs of SchedulerManager on a real Quartz scheduler over PostgreSQL.
 */
public class SchedulerManagerSchedulingTest extends SchedulerTestSupport {

    /**
     * Fires only once, in a single far-future year, so automatic triggers exist but never fire
     * while a test runs; every run in these tests comes from manual activation or a dependency.
     */
    private static final String NEVER_TODAY = "0 0 3 1 1 ? 2099";

    /**
     * Stores the task and activates it with the given execution mean.
     */
    private AssignmentTaskSchedule setupAndActivate(AssignmentTaskSchedule taskSchedule, int executionMean) throws Exception {
        // The rows are stored before activation. Afterwards MANUAL_EXECUTION starts a run at once,
        // while AUTOMATIC_EXECUTION registers a cron trigger, as the tests below rely on.
        manager.setupNewTask(taskSchedule);
        taskSchedule.setExecutionMean(executionMean);
        assertTrue(manager.activateTask(taskSchedule));
        return taskSchedule;
    }

    private CronTrigger cronTrigger(AssignmentTaskSchedule taskSchedule) throws Exception {
        // Quartz keys each task's trigger by its schedule id string in the default group.
        // getTrigger yields null when none exists, as for a dependent or deactivated task.
        return (CronTrigger) manager.getScheduler().getTrigger(taskSchedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP);
    }

    /**
     * A restart must not break manual runs: after the restart the second activation must bring the
     * completed row count from 1 to 2.
     */
    @Test
    public void startAndRestartKeepRunningTasks() throws Exception {
        assertTrue(manager.startScheduler(false));
        // initManager on an already started manager must leave it started.
        manager.initManager();
        assertTrue(manager.isSchedulerStarted());
        AssignmentTaskSchedule taskSchedule = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.MANUAL_EXECUTION);
        waitForRuns(taskSchedule, TaskExecutionHistory.TASK_COMPLETED, 1);

        assertTrue(manager.startScheduler(true));
        assertTrue(manager.isSchedulerStarted());
        manager.activateTask(taskSchedule);
        waitForRuns(taskSchedule, TaskExecutionHistory.TASK_COMPLETED, 2);
    }

    @Test
    public void stopLogsRunningTasksAsCanceled() throws Exception {
        // A cancel is reported only in TaskSchedulerListener's log as "<taskId>;task sleep has
        // been canceled", so that logger's output is captured.
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        Logger.getLogger(TaskSchedulerListener.class).addAppender(appender);
        try {
            manager.startScheduler(false);
            AssignmentTaskSchedule taskSchedule = setupAndActivate(newTask("sleep", NEVER_TODAY), SchedulerManager.MANUAL_EXECUTION);
            // Waits until the 2-second sleep task has an unfinished history row, so that the stop
            // below happens in the middle of the run.
            waitForRuns(taskSchedule, TaskExecutionHistory.TASK_NOT_YET_COMPLETED, 1);

            assertTrue(manager.stopScheduler(false));
            assertFalse(manager.isSchedulerStarted());
            assertTrue(logged.toString(), logged.toString().contains(taskSchedule.getTaskId() + ";task sleep has been canceled"));
        } finally {
            // Removed in finally because the logger is shared by every later test, and a leftover
            // appender would keep collecting their output.
            Logger.getLogger(TaskSchedulerListener.class).removeAppender(appender);
        }
    }

    @Test
    public void synchTwiceReactivatesTasksAndFailsUnfinishedRuns() throws Exception {
        manager.startScheduler(false);
        assertTrue(manager.synchScheduler(true));
        AssignmentTaskSchedule taskSchedule = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.AUTOMATIC_EXECUTION);
        // A history row with only ids and a start time set, like one left by a run that never
        // finished.
        TaskExecutionHistory unfinished = new TaskExecutionHistory();
        unfinished.setTaskId(taskSchedule.getTaskId());
        unfinished.setScheduleId(taskSchedule.getScheduleId());
        unfinished.setStartTime(new Date());
        manager.getDao().insertTaskExecutionHistory(unfinished);

        // The second synch meets the trigger the first one created and must still succeed. The
        // root trigger keeps the holiday calendar, and the leftover row ends with status not
        // completed.
        assertTrue(manager.synchScheduler(true));
        assertTrue(manager.synchScheduler(true));
        assertEquals(SchedulerManager.HOLIDAYS_NAME, cronTrigger(taskSchedule).getCalendarName());
        assertEquals(TaskExecutionHistory.TASK_NOT_COMPLETED, manager.loadTaskExecutionHistoriesById(taskSchedule.getTaskId()).getStatus());
    }

    /**
     * Only root tasks get a cron trigger. A holiday-active root gets one without the holiday
     * calendar, and a child whose prevTaskId points at the root gets none, since it runs through
     * its parent.
     */
    @Test
    public void automaticActivationSchedulesRootTasksOnly() throws Exception {
        manager.startScheduler(false);
        manager.synchScheduler(true);
        AssignmentTaskSchedule root = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.AUTOMATIC_EXECUTION);
        AssignmentTaskSchedule holidays = newTask("succeed", NEVER_TODAY);
        holidays.setHolidayActive(SchedulerManager.HOLIDAY_ACTIVE);
        setupAndActivate(holidays, SchedulerManager.AUTOMATIC_EXECUTION);
        AssignmentTaskSchedule child = newTask("succeed", NEVER_TODAY);
        child.setPrevTaskId(root.getTaskId());
        setupAndActivate(child, SchedulerManager.AUTOMATIC_EXECUTION);

        assertEquals(NEVER_TODAY, cronTrigger(root).getCronExpression());
        assertEquals(SchedulerManager.HOLIDAYS_NAME, cronTrigger(root).getCalendarName());
        assertNull(cronTrigger(holidays).getCalendarName());
        assertNull(cronTrigger(child));
    }

    @Test
    public void manualRunOfAJavaMethodRecordsItsOutcome() throws Exception {
        manager.startScheduler(false);
        // A normal return and a thrown IllegalStateException each leave one history row, and the
        // failure's description must carry the exception message.
        AssignmentTaskSchedule success = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.MANUAL_EXECUTION);
        AssignmentTaskSchedule failure = setupAndActivate(newTask("fail", NEVER_TODAY), SchedulerManager.MANUAL_EXECUTION);

        List<TaskExecutionHistory> histories = waitForRuns(success, TaskExecutionHistory.TASK_COMPLETED, 1);
        assertEquals(1, histories.size());
        assertEquals(SchedulerManager.MANUAL_EXECUTION, histories.get(0).getExecutionMean());
        histories = waitForRuns(failure, TaskExecutionHistory.TASK_NOT_COMPLETED, 1);
        assertEquals(1, histories.size());
        assertTrue(histories.get(0).getDescription(), histories.get(0).getDescription().contains("failed on purpose"));
    }

    @Test
    public void manualRunOfAStoredProcedureCallsIt() throws Exception {
        // The SQL function adds one row per call to a freshly emptied table, so a count of 1
        // proves exactly one call.
        sql("CREATE TABLE IF NOT EXISTS procedure_runs (run_at timestamp)");
        sql("TRUNCATE procedure_runs");
        sql("CREATE OR REPLACE FUNCTION record_run() RETURNS void AS 'INSERT INTO procedure_runs VALUES (now())' LANGUAGE sql");
        manager.startScheduler(false);
        AssignmentTaskSchedule taskSchedule = newTask("record_run", NEVER_TODAY);
        taskSchedule.setFunctionType(SchedulerManager.FUNCTION_TYPE_STORE_PROCEDURE);
        // For a stored procedure, className packs the JDBC url, user and password joined by "@@",
        // and functionName is the procedure's name.
        taskSchedule.setClassName(URL + "@@" + USER + "@@" + PASSWORD);
        setupAndActivate(taskSchedule, SchedulerManager.MANUAL_EXECUTION);

        waitForRuns(taskSchedule, TaskExecutionHistory.TASK_COMPLETED, 1);
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD);
                ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM procedure_runs")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    /**
     * Children are only stored, never activated, so any run of theirs must come through a parent.
     * The child of the succeeding parent runs once with DEPENDENCY_EXECUTION; the child of the
     * failing parent never runs.
     */
    @Test
    public void dependentTasksRunOnceAfterASuccessfulParent() throws Exception {
        manager.startScheduler(false);
        AssignmentTaskSchedule parent = newTask("succeed", NEVER_TODAY);
        AssignmentTaskSchedule child = newTask("succeed", NEVER_TODAY);
        child.setPrevTaskId(parent.getTaskId());
        manager.setupNewTask(child);
        AssignmentTaskSchedule failedParent = newTask("fail", NEVER_TODAY);
        AssignmentTaskSchedule idleChild = newTask("succeed", NEVER_TODAY);
        idleChild.setPrevTaskId(failedParent.getTaskId());
        manager.setupNewTask(idleChild);

        // The failing parent is activated first, giving its child the most time to start wrongly
        // before the counts are taken.
        setupAndActivate(failedParent, SchedulerManager.MANUAL_EXECUTION);
        setupAndActivate(parent, SchedulerManager.MANUAL_EXECUTION);
        List<TaskExecutionHistory> histories = waitForRuns(child, TaskExecutionHistory.TASK_COMPLETED, 1);
        assertEquals(SchedulerManager.DEPENDENCY_EXECUTION, histories.get(0).getExecutionMean());
        waitForRuns(failedParent, TaskExecutionHistory.TASK_NOT_COMPLETED, 1);
        // Extra time for any late or duplicate dependent run to show up in the counts below.
        Thread.sleep(500);
        assertEquals(1, manager.countTaskExecutionHistoriesByTaskAndScheduleId(child.getTaskId(), child.getScheduleId()));
        assertEquals(1, manager.countTaskExecutionHistoriesByTaskAndScheduleId(parent.getTaskId(), parent.getScheduleId()));
        assertEquals(0, manager.countTaskExecutionHistoriesByTaskAndScheduleId(idleChild.getTaskId(), idleChild.getScheduleId()));
    }

    /**
     * editTask reports 3 written rows, like updateTask, and replaces the live trigger's cron.
     * rescheduleTask then changes the cron again, keeps the job that the trigger names, and stores
     * the new cron.
     */
    @Test
    public void editAndRescheduleReplaceTheTrigger() throws Exception {
        manager.startScheduler(false);
        manager.synchScheduler(true);
        AssignmentTaskSchedule taskSchedule = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.AUTOMATIC_EXECUTION);

        taskSchedule.setTaskName("edited");
        taskSchedule.setCronExpression("0 0 4 1 1 ? 2099");
        assertEquals(3, manager.editTask(taskSchedule));
        assertEquals("0 0 4 1 1 ? 2099", cronTrigger(taskSchedule).getCronExpression());
        assertEquals("edited", manager.selectAssignmentTask(taskSchedule).getTaskName());

        taskSchedule.setCronExpression("0 0 5 1 1 ? 2099");
        manager.rescheduleTask(taskSchedule);
        CronTrigger trigger = cronTrigger(taskSchedule);
        assertEquals("0 0 5 1 1 ? 2099", trigger.getCronExpression());
        assertNotNull(manager.getScheduler().getJobDetail(trigger.getJobName(), Scheduler.DEFAULT_GROUP));
        assertEquals("0 0 5 1 1 ? 2099", manager.selectAssignmentTask(taskSchedule).getCronExpression());
    }

    /**
     * Deactivation reports 3 written rows, removes only this task's trigger and stores the task as
     * inactive. The other task keeps its trigger, and the scheduler can still run it manually.
     */
    @Test
    public void deactivateRemovesOneTaskAndKeepsTheScheduler() throws Exception {
        manager.startScheduler(false);
        manager.synchScheduler(true);
        AssignmentTaskSchedule deactivated = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.AUTOMATIC_EXECUTION);
        AssignmentTaskSchedule other = setupAndActivate(newTask("succeed", NEVER_TODAY), SchedulerManager.AUTOMATIC_EXECUTION);

        deactivated.setIsActive(SchedulerManager.TASK_INACTIVE);
        assertEquals(3, manager.deactivateTask(deactivated));
        assertNull(cronTrigger(deactivated));
        // The cast makes both arguments primitive, so assertEquals compares the numbers.
        assertEquals(SchedulerManager.TASK_INACTIVE, (int) manager.selectAssignmentTask(deactivated).getIsActive());
        assertNotNull(cronTrigger(other));
        other.setExecutionMean(SchedulerManager.MANUAL_EXECUTION);
        assertTrue(manager.activateTask(other));
        waitForRuns(other, TaskExecutionHistory.TASK_COMPLETED, 1);
    }
}
