/*
 * Records every run of the jobs built by SchedulerManager.activateTask and starts the tasks that
 * depend on a run that succeeded. Before a run it inserts a history row marked not yet completed,
 * with start and end both set to now. After the run it updates that row with the end time, the
 * status and a message capped at 3000 characters. On failure the message also lists the cause's
 * stack frames. On success it asks SchedulerManager for tasks whose parent is the finished task
 * and activates each as a dependency execution.
 */
package draritor.scheduler;

import draritor.scheduler.dao.SchedulerDAO;
import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Schedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * handle the job before and after execution
 */
public class TaskExecutionListener implements JobListener {

    /**
     * Shared with the SchedulerManager that built this listener; the manager is used to find and
     * activate child tasks.
     */
    private SchedulerDAO dao;
    private SchedulerManager schedulerManager;

    public TaskExecutionListener(SchedulerDAO dao, SchedulerManager schedulerManager) {
        this.dao = dao;
        this.schedulerManager = schedulerManager;
    }
    private static final Logger log = LogManager.getLogger(TaskExecutionListener.class);
    private static final int MESSAGE_MAX_LENGTH = 3000;

    /**
     * Quartz tracks job listeners by this name.
     */
    public String getName() {
        return "TaskExecutionListener";
    }

    /**
     * Vetoed runs leave no history row, because nothing is written here.
     */
    public void jobExecutionVetoed(JobExecutionContext context) {
    }

    public void jobToBeExecuted(JobExecutionContext context) {
        Date startDate = new Date();

        Map jobDataMap = context.getJobDetail().getJobDataMap();
        Task task = (Task) jobDataMap.get(SchedulerManager.TASK_TYPE);
        Schedule schedule = (Schedule) jobDataMap.get(SchedulerManager.SCHEDULE_TYPE);
        UUID adminId = (UUID) jobDataMap.get(SchedulerManager.ADMIN_TYPE);
        // The cast unboxes the Integer that activateTask stored.
        int executionMean = (Integer) jobDataMap.get(SchedulerManager.EXECUTION_MEAN);
        log.info("job : " + task.getTaskId().toString() + " is about to be executed" + " at " + startDate);
        TaskExecutionHistory executionHistory = new TaskExecutionHistory();
        executionHistory.setTaskId(task.getTaskId());
        executionHistory.setScheduleId(schedule.getScheduleId());
        executionHistory.setStartTime(startDate);
        // The end time starts equal to the start time and is replaced by jobWasExecuted.
        executionHistory.setEndTime(startDate);
        executionHistory.setStatus(TaskExecutionHistory.TASK_NOT_YET_COMPLETED);
        executionHistory.setAdminId(adminId);
        executionHistory.setExecutionMean(executionMean);
        try {
            // A failed insert is only logged, so the job still runs without a history row.
            dao.insertTaskExecutionHistory(executionHistory);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        Date finishTime = new Date();

        Map jobDataMap = context.getJobDetail().getJobDataMap();
        Task task = (Task) jobDataMap.get(SchedulerManager.TASK_TYPE);
        Schedule schedule = (Schedule) jobDataMap.get(SchedulerManager.SCHEDULE_TYPE);
        UUID adminId = (UUID) jobDataMap.get(SchedulerManager.ADMIN_TYPE);
        // The update below sets task id, schedule id, end time, status and description, but no
        // start time.
        StringBuilder message = new StringBuilder("task : " + task.getTaskName() + (jobException == null ? " is completed" : " is failed") + " at " + finishTime);
        TaskExecutionHistory executionHistory = new TaskExecutionHistory();
        executionHistory.setTaskId(task.getTaskId());
        executionHistory.setScheduleId(schedule.getScheduleId());
        executionHistory.setEndTime(finishTime);

        if (jobException == null) {
            executionHistory.setStatus(TaskExecutionHistory.TASK_COMPLETED);
        } else {
            executionHistory.setStatus(TaskExecutionHistory.TASK_NOT_COMPLETED);
            // Only the cause's frames are recorded; a JobExecutionException without a cause leaves
            // just the header line.
            if (jobException.getCause() != null) {
                message.append(" -> " + jobException.getCause().getMessage() + "\n");
                StackTraceElement[] st = jobException.getCause().getStackTrace();
                for (StackTraceElement sElement : st) {
                    // Each frame becomes a line such as "Job.java : pkg.Job.run.42": file, class
                    // and method, then the line number after a dot.
                    message.append("\n" + sElement.getFileName() + " : " + sElement.getClassName() + "." + sElement.getMethodName() + "." + sElement.getLineNumber());
                }
            }
        }
        String finalMessage = message.toString();
        // A 4500-character message keeps its first 3000 characters, so the end of a long stack
        // trace is dropped.
        if (finalMessage.length() > MESSAGE_MAX_LENGTH) {
            finalMessage = finalMessage.substring(0, MESSAGE_MAX_LENGTH);
        }
        executionHistory.setDescription(finalMessage);
        try {
            dao.updateTaskExecutionHistory(executionHistory);
            notifyTaskCompleted(finalMessage);

            if (jobException == null) {
                List<AssignmentTaskSchedule> nextTaskList = schedulerManager.getNextTaskOfParentTask(task.getTaskId());
                for (AssignmentTaskSchedule nextTask : nextTaskList) {
                    nextTask.setAdminId(adminId);
                    nextTask.setExecutionMean(SchedulerManager.DEPENDENCY_EXECUTION);
                    // A child runs only if its stored parent is this task. activateTask then runs
                    // it at once on a simple trigger, because the execution mean is
                    // DEPENDENCY_EXECUTION.
                    if(nextTask.getPrevTaskId().equals(task.getTaskId()))
                        schedulerManager.activateTask(nextTask);
                }
            }
        } catch (Exception ex) {
            // An exception from one child's activation ends the loop, so the children after it in
            // the list are not started.
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * logs the notification message
     * @param message 
     */
    private void notifyTaskCompleted(String message) {
        // The notification is only a log line at info level.
        try {
            log.info(message);
        } catch (Exception ex) {
            log.error("unable to send notification", ex);
        }
    }
}
