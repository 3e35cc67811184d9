/*
 * On Quartz scheduler shutdown, logs one info message for each job still executing, naming the
 * task id and name taken from that job's data map. Every other scheduler callback is left empty.
 * The scheduler is fetched from SchedulerManager when the shutdown callback runs, not when the
 * listener is built.
 */
package draritor.scheduler;

import draritor.scheduler.model.entity.Task;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;

/**
 *
 * Listener of the Task Scheduler that logs a message for every task with a
 * running job that is canceled because the Scheduler is shutdown.
 */
public class TaskSchedulerListener implements SchedulerListener {

    private static final Logger log = LogManager.getLogger(TaskSchedulerListener.class);

    /**
     * Kept instead of the Scheduler itself, so the scheduler is looked up at shutdown time.
     */
    private SchedulerManager schedulerManager;

    public TaskSchedulerListener(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    @Override
    public void jobAdded(JobDetail jobDetail) {
    }

    @Override
    public void jobDeleted(String jobName, String groupName) {
    }

    @Override
    public void jobScheduled(Trigger trigger) {
    }

    @Override
    public void jobUnscheduled(String triggerName, String triggerGroup) {
    }

    @Override
    public void jobsPaused(String jobName, String jobGroup) {
    }

    @Override
    public void jobsResumed(String jobName, String jobGroup) {
    }

    @Override
    public void schedulerError(String msg, SchedulerException cause) {
    }

    @Override
    public void schedulerInStandbyMode() {
    }

    @Override
    public void schedulerShutdown() {
        Scheduler scheduler = schedulerManager.getScheduler();

        try {
            // Quartz returns a raw List here, hence the unchecked cast; an empty list logs
            // nothing.
            @SuppressWarnings("unchecked") List<JobExecutionContext> jobExecutionContextList = scheduler.getCurrentlyExecutingJobs();
            for (int i = 0; i < jobExecutionContextList.size(); i++) {
                JobExecutionContext executionContext = jobExecutionContextList.get(i);
                Map<?, ?> jobDataMap = executionContext.getJobDetail().getJobDataMap();
                // A job whose data map lacks the Task entry gives null, and the getTaskId call
                // then throws a NullPointerException, which the SchedulerException handler below
                // does not catch.
                Task task = (Task) jobDataMap.get(SchedulerManager.TASK_TYPE);

                String message = "task: " + task.getTaskId() + ";" + task.getTaskName()
                        + " has been canceled because the server is shutdown";
                log.info(message);
            }
        } catch (SchedulerException ex) {
            // The failure is only logged, so the shutdown callback still returns normally.
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void schedulerShuttingdown() {
    }

    @Override
    public void schedulerStarted() {
    }

    @Override
    public void triggerFinalized(Trigger trigger) {
    }

    @Override
    public void triggersPaused(String triggerName, String triggerGroup) {
    }

    @Override
    public void triggersResumed(String triggerName, String triggerGroup) {
    }

}
