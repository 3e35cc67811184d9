package draritor.scheduler.example;

import draritor.scheduler.SchedulerManager;
import draritor.scheduler.dao.mybatis.SchedulerMybatisDAO;
import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.TaskExecutionHistory;

import java.io.Reader;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Example caller of the scheduler module: it hands a SchedulerManager the PostgreSQL DAO and a
 * Quartz scheduler, then sets up a task, runs it by hand and prints its history.
 * Database settings: the arguments url user password, or the system properties db.url,
 * db.user and db.password.
 */
public class SchedulerExample {

    private static final Logger log = LogManager.getLogger(SchedulerExample.class);

    /**
     * The task that the example runs: a public method without arguments of a class that has a
     * public constructor without arguments.
     */
    public void sayHello() {
        log.info("hello from a scheduled task");
    }

    /**
     * Wires a SchedulerManager to the database through the shipped MyBatis configuration and to
     * a new Quartz scheduler, which is not started yet.
     */
    public static SchedulerManager createManager(String url, String user, String password) throws Exception {
        Properties dbProperties = new Properties();
        dbProperties.setProperty("url", url);
        dbProperties.setProperty("username", user);
        dbProperties.setProperty("password", password);
        SqlSessionFactory sessionFactory;
        try (Reader reader = Resources.getResourceAsReader("scheduler-mybatis-config.xml")) {
            sessionFactory = new SqlSessionFactoryBuilder().build(reader, dbProperties);
        }
        SchedulerMybatisDAO dao = new SchedulerMybatisDAO();
        dao.setSessionFactory(sessionFactory);

        Properties quartzProperties = new Properties();
        quartzProperties.setProperty("org.quartz.scheduler.instanceName", "SchedulerExample");
        quartzProperties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        quartzProperties.setProperty("org.quartz.threadPool.threadCount", "5");
        quartzProperties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        SchedulerManager manager = new SchedulerManager();
        manager.setDao(dao);
        manager.setScheduler(new StdSchedulerFactory(quartzProperties).getScheduler());
        return manager;
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String url = args.length > 0 ? args[0] : System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres");
        String user = args.length > 1 ? args[1] : System.getProperty("db.user", "postgres");
        String password = args.length > 2 ? args[2] : System.getProperty("db.password", "");
        SchedulerManager manager = createManager(url, user, password);
        manager.startScheduler(false);
        manager.synchScheduler(true);

        AssignmentTaskSchedule taskSchedule = new AssignmentTaskSchedule();
        taskSchedule.setTaskId(UUID.randomUUID());
        taskSchedule.setPrevTaskId(taskSchedule.getTaskId());
        taskSchedule.setTaskName("example task");
        taskSchedule.setFunctionType(SchedulerManager.FUNCTION_TYPE_CLASS);
        taskSchedule.setClassName(SchedulerExample.class.getName());
        taskSchedule.setFunctionName("sayHello");
        taskSchedule.setHolidayActive(SchedulerManager.HOLIDAY_ACTIVE);
        taskSchedule.setPriority(SchedulerManager.TASK_DEFAULT_PRIORITY);
        taskSchedule.setScheduleId(UUID.randomUUID());
        taskSchedule.setScheduleName("every day at noon");
        taskSchedule.setCronExpression("0 0 12 * * ?");
        taskSchedule.setIsActive(SchedulerManager.TASK_ACTIVE);
        taskSchedule.setCreateDate(new Date());
        manager.setupNewTask(taskSchedule);

        taskSchedule.setExecutionMean(SchedulerManager.MANUAL_EXECUTION);
        manager.activateTask(taskSchedule);
        // the history row of the run leaves status 0 when the task ends
        for (int i = 0; i < 100; i++) {
            TaskExecutionHistory latest = manager.loadTaskExecutionHistoriesById(taskSchedule.getTaskId());
            if (latest != null && latest.getStatus() != TaskExecutionHistory.TASK_NOT_YET_COMPLETED) {
                break;
            }
            Thread.sleep(100);
        }
        for (TaskExecutionHistory history : manager.loadTaskExecutionHistoriesByTaskAndScheduleId(taskSchedule.getTaskId(), taskSchedule.getScheduleId())) {
            System.out.println(history);
        }
        manager.stopScheduler(true);
    }
}
