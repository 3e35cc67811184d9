/*
 * Persists task and schedule assignments through a SchedulerDAO and turns them into Quartz jobs on
 * a shared Scheduler. A flat AssignmentTaskSchedule is split into a Task and a Schedule by
 * extractTask and extractSchedule, written through the DAO, and handed to activateTask.
 * activateTask builds a TaskExecutor JobDetail whose data map carries those objects. It then uses
 * either a cron trigger named after the schedule id or a one-shot simple trigger for manual and
 * dependency runs. initManager or startScheduler register TaskExecutionListener and
 * TaskSchedulerListener, and synchScheduler rebuilds the holiday calendar and re-activates the
 * stored assignments. Both dao and scheduler must be set, by Spring injection or setters, before
 * the scheduling methods are called.
 */
package draritor.scheduler;

import draritor.scheduler.dao.SchedulerDAO;
import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Schedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;
import draritor.scheduler.model.entity.TaskMapping;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.beans.factory.annotation.Autowired;

public class SchedulerManager {

    public static final int FUNCTION_TYPE_CLASS = 0;
    public static final int FUNCTION_TYPE_STORE_PROCEDURE = 1;
    public static final int AUTOMATIC_RETRY = 1;
    public static final int MANUAL_RETRY = 2;
    public static final int HOLIDAY_ACTIVE = 1;
    public static final int HOLIDAY_NOT_ACTIVE = 0;
    /**
     * Compared against AssignmentTaskSchedule.getIsActive in activateTask, so only a stored value
     * of -1 makes a task schedulable.
     */
    public static final int TASK_ACTIVE = -1;
    public static final int TASK_INACTIVE = 0;
    public static final int TASK_DEFAULT_PRIORITY = 5;
    /**
     * Priority given to simple triggers in runSimpleTrigger, so a manual or dependency run
     * outranks cron triggers left at the default 5 when both are due at once.
     */
    public static final int TASK_THEHIGHEST_PRIORITY = 25;
    public static final int AUTOMATIC_EXECUTION = 1;
    public static final int DEPENDENCY_EXECUTION = 2;
    public static final int MANUAL_EXECUTION = 3;
    /**
     * These four keys name the job data map entries written by activateTask and read back by
     * TaskExecutionListener; renaming one breaks both sides.
     */
    public static final String TASK_TYPE = "Task";
    public static final String SCHEDULE_TYPE = "Schedule";
    public static final String ADMIN_TYPE = "Admin";
    /**
     * Name under which synchScheduler stores the holiday calendar and under which cron triggers of
     * holiday-restricted tasks refer to it.
     */
    public static final String HOLIDAYS_NAME = "Holidays";
    public static final String EXECUTION_MEAN = "Execution Mean";
    @Autowired
    private SchedulerDAO dao;
    @Autowired
    private Scheduler scheduler;

    /**
     * Leaves dao and scheduler null until Spring autowires them or the setters are called.
     */
    public SchedulerManager() {
    }

    /**
     * Sets only the DAO; the scheduler must still come from injection or setScheduler before any
     * scheduling call.
     */
    public SchedulerManager(SchedulerDAO schedulerDAO) {
        this.dao = schedulerDAO;
    }
    private static final Logger log = LogManager.getLogger(SchedulerManager.class);

    public SchedulerDAO getDao() {
        return dao;
    }

    public void setDao(SchedulerDAO dao) {
        this.dao = dao;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * A scheduler that exists but is in standby or not yet started still counts as started here,
     * because only shutdown is checked.
     */
    public boolean isSchedulerStarted() throws SchedulerException {
        if (scheduler == null) {
            return false;
        } else {
            return !scheduler.isShutdown();
        }
    }

    /**
     * Registration failures are logged and swallowed, so callers get no signal that the listeners
     * are missing.
     */
    public void initManager() {

        try {
            scheduler.addGlobalJobListener(new TaskExecutionListener(dao, this));
            scheduler.addSchedulerListener(new TaskSchedulerListener(this));
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns false only when an exception escapes the outer block. When the scheduler is not
     * started, it only resets the calendar and returns true.
     */
    public boolean synchScheduler(boolean waitforJobsCompletion) {
        try {
            // Adding with replace and updateTriggers set makes triggers that use this name
            // follow the new calendar.
            // A fresh HolidayCalendar excludes no dates, so holiday-restricted tasks fire like the
            // others until dates are added to it.
            scheduler.addCalendar(HOLIDAYS_NAME, new HolidayCalendar(), true, true);
            List<AssignmentTaskSchedule> lstAssignmentTaskSchedule;
            // Re-activation runs only on a started scheduler; otherwise the stored assignments are
            // left untouched in Quartz.
            if (scheduler.isStarted()) {
                lstAssignmentTaskSchedule = loadAssignmentTaskSchedule();
                for (AssignmentTaskSchedule taskSchedule : lstAssignmentTaskSchedule) {
                    log.info("activate : " + taskSchedule);
                    // re-activated tasks are run as automatic executions
                    taskSchedule.setExecutionMean(AUTOMATIC_EXECUTION);
                    try {
                        Schedule schedule = extractSchedule(taskSchedule);
                        Task task = extractTask(taskSchedule);
                        // Removes the cron trigger that runCronTrigger would have registered under
                        // the schedule id, so re-activation does not collide with an existing
                        // trigger of that name.
                        scheduler.unscheduleJob(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP);
                        scheduler.deleteJob(task.getTaskId().toString(), Scheduler.DEFAULT_GROUP);
                        activateTask(taskSchedule);
                    } catch (Exception ex) {
                        // A failure on one assignment is logged and the loop moves on to the next,
                        // so one bad cron expression does not stop the others.
                        log.info(ex.getMessage(), ex);
                    }
                }
                // Runs after every assignment has been re-activated, and only on a started
                // scheduler.
                setFailedUnfinishedTasks();

            }
            return true;
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * this will start the scheduler, or put it in standby and start it again
     * @param stopScheduler
     */
    public boolean startScheduler(boolean stopScheduler) throws Exception {
        // Any exception, including the one from starting a shut-down scheduler, is logged and
        // turned into false instead of being thrown.
        try {
            if (scheduler == null) {
                return false;
            }
            // standby() pauses the firing of triggers; the start call that follows resumes it.
            // A scheduler that is shut down cannot be started again.
            if (stopScheduler) {
                if (!scheduler.isShutdown()) {
                    scheduler.standby();
                    scheduler.start();
                }
            }
            // Listeners are added only on this path, when the scheduler has not yet been started;
            // the standby-restart path above adds none.
            if (!scheduler.isStarted() || scheduler.isShutdown()) {
                scheduler.start();
                scheduler.addGlobalJobListener(new TaskExecutionListener(dao, this));
                scheduler.addSchedulerListener(new TaskSchedulerListener(this));
                log.info("START SCHEDULER : " + (!scheduler.isShutdown()));
            }
            return true;
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * this scheduler will stop the scheduler and all jobs
     * @param waitforJobsCompletion
     */
    public boolean stopScheduler(boolean waitforJobsCompletion) {
        // After shutdown, startScheduler cannot revive this scheduler, and activateTask returns
        // false until a new Scheduler is set.
        try {
            if (scheduler != null) {
                if (!scheduler.isShutdown()) {
                    scheduler.shutdown(waitforJobsCompletion);
                }
            }
            return true;
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only writes the task, schedule and assignment rows; nothing is scheduled in Quartz here. The
     * result is the sum of the affected row counts, e.g. 1 + 1 + 1 = 3 when each insert writes one
     * row.
     */
    public int setupNewTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        int result = 0;
        try {
            Task task = extractTask(taskSchedule);
            result = insertNewTask(task);
            Schedule schedule = extractSchedule(taskSchedule);
            result += insertNewSchedule(schedule);
            result += assignTasktoSchedule(taskSchedule);
            log.info("result : " + result);
            return result;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * Any exception is logged and yields 0; it is not rethrown.
     */
    public int updateTask(AssignmentTaskSchedule taskSchedule) {
        int result = 0;
        try {
            Task task = extractTask(taskSchedule);
            // Resolves to the private overload taking a Task, not a recursive call into this
            // method.
            result = updateTask(task);
            Schedule schedule = extractSchedule(taskSchedule);
            result += updateSchedule(schedule);
            result += updateAssignmentTaskSchedule(taskSchedule);
            log.info("result : " + result);
            return result;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return 0;
        }

    }

    /**
     * These private helpers each pass straight to the matching DAO method and return its row
     * count.
     */
    private int insertNewTask(Task task) throws Exception {
        return dao.insertNewTask(task);
    }

    private int updateTask(Task task) throws Exception {
        return dao.updateTask(task);
    }

    private int insertNewSchedule(Schedule schedule) throws Exception {
        return dao.insertNewSchedule(schedule);
    }

    private int updateSchedule(Schedule schedule) throws Exception {
        return dao.updateSchedule(schedule);
    }

    private int assignTasktoSchedule(AssignmentTaskSchedule taskSchedule) throws Exception {
        return dao.assignTasktoSchedule(taskSchedule);
    }

    private int updateAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule) throws Exception {
        return dao.updateAssignmentTaskSchedule(taskSchedule);
    }

    public List<AssignmentTaskSchedule> loadAssignmentTaskSchedule() throws Exception {
        return dao.getAssignmentTaskSchedule();
    }

    public AssignmentTaskSchedule loadAssignmentTaskScheduleByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        return dao.getAssignmentTaskScheduleByTaskAndScheduleId(taskId, scheduleId);
    }

    /**
     * Builds a new Schedule on every call, so later changes to it do not touch the input. The
     * audit fields are shared with the Task built by extractTask.
     */
    Schedule extractSchedule(AssignmentTaskSchedule taskSchedule) {
        Schedule schedule = new Schedule();
        schedule.setScheduleId(taskSchedule.getScheduleId());
        schedule.setScheduleName(taskSchedule.getScheduleName());
        schedule.setCronExpression(taskSchedule.getCronExpression());
        schedule.setCreateDate(taskSchedule.getCreateDate());
        schedule.setCreatedBy(taskSchedule.getCreatedBy());
        schedule.setLastUpdateDate(taskSchedule.getLastUpdateDate());
        schedule.setLastUpdatedBy(taskSchedule.getLastUpdatedBy());
        return schedule;
    }

    /**
     * prevTaskId is copied as-is; activateTask compares it with taskId to decide whether this task
     * gets its own cron trigger.
     */
    Task extractTask(AssignmentTaskSchedule taskSchedule) {
        Task task = new Task();
        task.setClassName(taskSchedule.getClassName());
        task.setFunctionName(taskSchedule.getFunctionName());
        task.setFunctionType(taskSchedule.getFunctionType());
        task.setHolidayActive(taskSchedule.getHolidayActive());
        task.setPriority(taskSchedule.getPriority());
        task.setTaskId(taskSchedule.getTaskId());
        task.setTaskName(taskSchedule.getTaskName());
        task.setPrevTaskId(taskSchedule.getPrevTaskId());
        task.setCreateDate(taskSchedule.getCreateDate());
        task.setCreatedBy(taskSchedule.getCreatedBy());
        task.setLastUpdateDate(taskSchedule.getLastUpdateDate());
        task.setLastUpdatedBy(taskSchedule.getLastUpdatedBy());
        return task;
    }

    private int setFailedUnfinishedTasks() throws Exception {
        return dao.setFailedUnfinishedTasks();
    }

    public List<AssignmentTaskSchedule> getNextTaskOfParentTask(UUID parentTaskId) throws Exception {
        return dao.getNextTaskOfParentTask(parentTaskId);
    }

    /**
     * Returns false only for a missing or shut-down scheduler. It returns true otherwise,
     * including when the task is inactive or no trigger was registered.
     */
    public boolean activateTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        if (scheduler == null) {
            return false;
        }
        if (scheduler.isShutdown()) {
            return false;
        }
        // A null activity flag is skipped here, because comparing it with TASK_ACTIVE would unbox
        // null.
        if (taskSchedule.getIsActive() != null) {
            if (taskSchedule.getIsActive() == TASK_ACTIVE) {
                Task task = extractTask(taskSchedule);
                Schedule schedule = extractSchedule(taskSchedule);
                // Each activation creates a new job under a random name, so the job name never
                // equals the task id.
                JobDetail jobDetail = new JobDetail(UUID.randomUUID().toString(), Scheduler.DEFAULT_GROUP, TaskExecutor.class);
                log.info("jobdetail : " + jobDetail.getFullName());
                int executionMean = taskSchedule.getExecutionMean();
                // TaskExecutionListener casts these values back to Task, Schedule, UUID and
                // Integer, so the stored types must stay in step with its casts.
                Map jobDataMap = jobDetail.getJobDataMap();
                jobDataMap.put(TASK_TYPE, task);
                jobDataMap.put(SCHEDULE_TYPE, schedule);
                jobDataMap.put(ADMIN_TYPE, taskSchedule.getAdminId());
                jobDataMap.put(EXECUTION_MEAN, executionMean);
                // With requestsRecovery set, Quartz re-runs the job when the scheduler restarts
                // after a crash during its execution.
                jobDetail.setRequestsRecovery(true);

                try {

                    // jobs that are manual or triggered by its parents will have the highest priority among the others
                    if (!scheduler.isShutdown()) {
                        if (executionMean == MANUAL_EXECUTION || executionMean == DEPENDENCY_EXECUTION) {
                            runSimpleTrigger(jobDetail);
                        } else {
                            // Only a task whose prevTaskId points to itself gets a cron trigger.
                            // For example, with A.prev = A and B.prev = A, only A is scheduled,
                            // and B waits for TaskExecutionListener to run it after A succeeds.
                            if (task.getTaskId().equals(task.getPrevTaskId())) {
                                runCronTrigger(jobDetail, task, schedule);
                            }
                        }

                        // The active status is written after either branch, even when
                        // runCronTrigger found no fire time and scheduled nothing, or a dependent
                        // task got no trigger.
                        AssignmentTaskSchedule assignmentTaskSchedule = new AssignmentTaskSchedule();
                        assignmentTaskSchedule.setTaskId(task.getTaskId());
                        assignmentTaskSchedule.setScheduleId(schedule.getScheduleId());
                        assignmentTaskSchedule.setIsActive(TASK_ACTIVE);
                        dao.updateTaskActivationStatus(assignmentTaskSchedule);
                    }
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                    throw e;
                } catch (SchedulerException e) {
                    log.error(e.getMessage(), e);
                    throw e;
                }
            }
        }
        return true;
    }

    /**
     * Fires once right away: with a repeat count of 0 the interval is never used, and a null end
     * time sets no cutoff.
     */
    private void runSimpleTrigger(JobDetail jobDetail) throws SchedulerException {
        Date startTime = new Date();
        Date endTime = null;
        int repeat = 0;
        int interval = 0;
        String triggerName = UUID.randomUUID().toString();
        log.info("run job manual: " + triggerName);
        SimpleTrigger trigger = new SimpleTrigger(triggerName, Scheduler.DEFAULT_GROUP, startTime, endTime, repeat, interval);
        trigger.setPriority(TASK_THEHIGHEST_PRIORITY);
        scheduler.unscheduleJob(triggerName, Scheduler.DEFAULT_GROUP);
        scheduler.scheduleJob(jobDetail, trigger);
        log.info("finish manual job");
    }

    /**
     * Naming the trigger after the schedule id keeps one cron trigger per schedule. Unscheduling
     * first lets scheduleJob add it again without a name clash.
     */
    private void runCronTrigger(JobDetail jobDetail, Task task, Schedule schedule) throws ParseException, SchedulerException {
        String triggerName = schedule.getScheduleId().toString();
        scheduler.unscheduleJob(triggerName, Scheduler.DEFAULT_GROUP);
        log.info("run job automatic: " + triggerName);
        CronTrigger trigger = new CronTrigger(triggerName, Scheduler.DEFAULT_GROUP);
        // An invalid expression throws ParseException, which activateTask logs and rethrows.
        trigger.setCronExpression(schedule.getCronExpression());
        trigger.setPriority(task.getPriority());
        // A holiday flag of 0 means the task must not fire on holidays, so the trigger points at
        // the Holidays calendar and its first fire time skips excluded days. A null result, for
        // example a cron expression whose every date has passed, means it would never fire.
        if (task.getHolidayActive() == HOLIDAY_NOT_ACTIVE) {
            trigger.setCalendarName(HOLIDAYS_NAME);
            if (trigger.computeFirstFireTime(scheduler.getCalendar(HOLIDAYS_NAME)) == null) {
                log.info("this trigger will not be run ==> " + trigger.getCronExpression());
                // the task is not scheduled because it has no fire time outside the holidays
                return;
            }
        } else {
            if (trigger.computeFirstFireTime(null) == null) {
                log.info("this trigger will not be run ==> " + trigger.getCronExpression());
                return;
            }
        }
        // The logged time ignores the holiday calendar, so for a holiday-restricted task it can
        // name a date the trigger will skip.
        log.info("first fire time : " + trigger.computeFirstFireTime(null));
        scheduler.scheduleJob(jobDetail, trigger);
        log.info("finish automatic job");
    }

    /**
     * Removes the Quartz trigger and job, writes the three updates, then re-activates through
     * activateTask. activateTask schedules only when the stored flag equals TASK_ACTIVE, using the
     * execution mean already on the input. The result sums the three DAO row counts.
     */
    public int editTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        int result = 0;
        try {
            log.info("begin update scheduler");
            Task task = extractTask(taskSchedule);
            Schedule schedule = extractSchedule(taskSchedule);

            log.info("SCH STAT : " + (scheduler.isShutdown()));
            scheduler.unscheduleJob(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP);
            scheduler.deleteJob(task.getTaskId().toString(), Scheduler.DEFAULT_GROUP);
            log.info("begin update scheduler task");
            result += dao.updateTask(task);
            log.info("begin update scheduler schedule");
            result += dao.updateSchedule(schedule);
            log.info("begin update scheduler assignmentTaskSchedule");
            result += dao.updateTaskActivationStatus(taskSchedule);
            log.info("SCH STAT : " + (scheduler.isShutdown()));
            activateTask(taskSchedule);
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            // Only SchedulerException is logged here; DAO and parse errors propagate without being
            // logged in this method.
            throw e;
        }
        return result;
    }

    /**
     * Same sequence as editTask without the re-activation. The Quartz cleanup is skipped on a
     * shut-down scheduler, but the three DB updates still run.
     */
    public int deactivateTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        int result = 0;
        try {
            log.info("begin update scheduler");
            Task task = extractTask(taskSchedule);
            Schedule schedule = extractSchedule(taskSchedule);
            log.info("SCH STAT : " + (scheduler.isShutdown()));
            // Only this task's trigger is removed; the scheduler keeps running the others.
            if (!scheduler.isShutdown()) {
                scheduler.unscheduleJob(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP);
                scheduler.deleteJob(task.getTaskId().toString(), Scheduler.DEFAULT_GROUP);
            }
            log.info("begin update scheduler task");
            result += dao.updateTask(task);
            log.info("begin update scheduler schedule");
            result += dao.updateSchedule(schedule);
            log.info("begin update scheduler assignmentTaskSchedule");
            result += dao.updateTaskActivationStatus(taskSchedule);
            log.info("SCH STAT : " + (scheduler.isShutdown()));
            return result;
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * On a shut-down scheduler it does nothing, the DB update included.
     */
    public void rescheduleTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        try {
            if (!scheduler.isShutdown()) {
                Task task = extractTask(taskSchedule);
                Schedule schedule = extractSchedule(taskSchedule);
                // Building the trigger with the expression throws ParseException for an invalid
                // one. Its priority is not set from the task, so it keeps the Quartz default of 5.
                CronTrigger cronTrigger = new CronTrigger(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP, schedule.getCronExpression());
                // The new trigger fires the job of the trigger it replaces, which activateTask
                // named randomly; with no such trigger Quartz replaces nothing.
                Trigger oldTrigger = scheduler.getTrigger(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP);
                cronTrigger.setJobName(oldTrigger != null ? oldTrigger.getJobName() : task.getTaskId().toString());
                if (task.getHolidayActive() == HOLIDAY_NOT_ACTIVE) {
                    cronTrigger.setCalendarName(HOLIDAYS_NAME);
                }
                scheduler.rescheduleJob(schedule.getScheduleId().toString(), Scheduler.DEFAULT_GROUP, cronTrigger);
                // The schedule row is updated even when Quartz found no trigger to replace.
                dao.updateTaskSchedule(schedule);
            }
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * These loaders pass their arguments straight to the DAO and return its result unchanged.
     */
    public List<TaskMapping> loadPredefinedTask(int taskType) throws Exception {
        return dao.getTaskMapping(taskType);
    }

    public List<TaskExecutionHistory> loadTaskExecutionHistories(Date from, Date to) throws Exception {
        return dao.getTaskExecutionHistories(from, to);
    }

    public TaskExecutionHistory loadTaskExecutionHistoriesById(UUID taskId) throws Exception {
        return dao.getTaskExecutionHistoriesById(taskId);
    }

    public List<Task> loadTask() throws Exception {
        return dao.getTask();
    }

    /**
     * Selection criteria are whatever the DAO reads from the given assignment; nothing is filled
     * in here.
     */
    public AssignmentTaskSchedule selectAssignmentTask(AssignmentTaskSchedule taskSchedule) throws Exception {
        return dao.selectAssignmentTaskSchedule(taskSchedule);
    }

    public List<TaskExecutionHistory> loadTaskExecutionHistoriesByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        return dao.getTaskExecutionHistoriesByTaskAndScheduleId(taskId, scheduleId);
    }

    /**
     * Returns the DAO's count for this task and schedule pair.
     */
    public int countTaskExecutionHistoriesByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        return dao.countTaskExecutionHistoryByTaskAndScheduleId(taskId, scheduleId);
    }
}
