package draritor.scheduler;

import static org.junit.Assert.fail;

import draritor.scheduler.example.SchedulerExample;
import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.TaskExecutionHistory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

/**
 * Wires a SchedulerManager as the example does, against the database of the system properties
 * db.url, db.user and db.password, on empty tables.
 */
public abstract class SchedulerTestSupport {

    protected static final String URL = System.getProperty("db.url");
    protected static final String USER = System.getProperty("db.user");
    protected static final String PASSWORD = System.getProperty("db.password");

    protected SchedulerManager manager;

    /**
     * Tasks that the tests run; TaskExecutor creates a new instance for each run.
     */
    public static class Tasks {

        public void succeed() {
        }

        public void fail() {
            throw new IllegalStateException("failed on purpose");
        }

        public void sleep() throws InterruptedException {
            Thread.sleep(2000);
        }
    }

    @Before
    public void setUp() throws Exception {
        sql("TRUNCATE scheduler_assignment_task_schedule, scheduler_task, scheduler_schedule, "
                + "scheduler_task_execution_history, scheduler_task_mapping");
        manager = SchedulerExample.createManager(URL, USER, PASSWORD);
    }

    @After
    public void tearDown() {
        manager.stopScheduler(false);
    }

    protected static void sql(String statement) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = con.createStatement()) {
            stmt.execute(statement);
        }
    }

    /**
     * An active root task of class type that runs the given method of Tasks.
     */
    protected static AssignmentTaskSchedule newTask(String functionName, String cronExpression) {
        AssignmentTaskSchedule taskSchedule = new AssignmentTaskSchedule();
        taskSchedule.setTaskId(UUID.randomUUID());
        taskSchedule.setPrevTaskId(taskSchedule.getTaskId());
        taskSchedule.setTaskName("task " + functionName);
        taskSchedule.setFunctionType(SchedulerManager.FUNCTION_TYPE_CLASS);
        taskSchedule.setClassName(Tasks.class.getName());
        taskSchedule.setFunctionName(functionName);
        taskSchedule.setPriority(SchedulerManager.TASK_DEFAULT_PRIORITY);
        taskSchedule.setScheduleId(UUID.randomUUID());
        taskSchedule.setScheduleName("schedule " + functionName);
        taskSchedule.setCronExpression(cronExpression);
        taskSchedule.setIsActive(SchedulerManager.TASK_ACTIVE);
        taskSchedule.setCreateDate(new Date());
        return taskSchedule;
    }

    /**
     * Waits a few seconds at most for the given number of history rows of the task with the
     * given status, and returns the task's rows.
     */
    protected List<TaskExecutionHistory> waitForRuns(AssignmentTaskSchedule taskSchedule, int status, int count) throws Exception {
        List<TaskExecutionHistory> histories = null;
        for (int i = 0; i < 100; i++) {
            histories = manager.loadTaskExecutionHistoriesByTaskAndScheduleId(taskSchedule.getTaskId(), taskSchedule.getScheduleId());
            if (histories.stream().filter(history -> history.getStatus() == status).count() == count) {
                return histories;
            }
            Thread.sleep(100);
        }
        fail("expected " + count + " runs with status " + status + ", found " + histories);
        return histories;
    }
}
