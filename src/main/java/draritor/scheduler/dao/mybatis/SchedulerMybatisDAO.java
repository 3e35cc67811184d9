/*
 * Implements the scheduler DAO with MyBatis, using one short-lived session per call. Each method
 * opens a SqlSession from the injected factory, gets a SchedulerMapper proxy bound to it, runs one
 * mapped statement (or one per row when failing unfinished tasks) and closes the session in a
 * finally block. Exceptions are logged with their stack trace and rethrown unchanged, so callers
 * see the mapper's own exception. setSessionFactory must be called before any other method, and
 * sessions are never kept in fields or shared between calls.
 */
package draritor.scheduler.dao.mybatis;

import draritor.scheduler.dao.SchedulerDAO;
import draritor.scheduler.model.entity.AssignmentTaskSchedule;
import draritor.scheduler.model.entity.Schedule;
import draritor.scheduler.model.entity.Task;
import draritor.scheduler.model.entity.TaskExecutionHistory;
import draritor.scheduler.model.entity.TaskMapping;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *
 * Mybatis implementation of Scheduler Module DAO
 */
public class SchedulerMybatisDAO implements SchedulerDAO {

    private static final Logger log = LogManager.getLogger(SchedulerMybatisDAO.class);

    /**
     * Injected through the setter; while it is null, every DAO call fails with a
     * NullPointerException inside getSession.
     */
    private SqlSessionFactory sessionFactory;

    public void setSessionFactory(SqlSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private SqlSession getSession() {
        // The no-argument openSession gives a new session on every call, which the calling method
        // owns and must close.
        return this.sessionFactory.openSession();
    }

    @Override
    public int insertNewTask(Task task) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        // The mapper proxy is tied to this session and is only usable until the session is closed
        // in the finally block.
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            result = mapper.insertNewTask(task);
        } catch (Exception ex) {
            // Logged here and rethrown unchanged, so a caller that also logs will record the same
            // failure twice.
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        // Holds the count the mapper returned; on failure the method leaves through the rethrow
        // instead.
        return result;
    }

    @Override
    public int updateTask(Task task) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Same open, map, run and close pattern as insertNewTask, here for the update
            // statement.
            result = mapper.updateTask(task);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int insertNewSchedule(Schedule schedule) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);

        try {
            result = mapper.insertNewSchedule(schedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int assignTasktoSchedule(AssignmentTaskSchedule assignmentTaskSchedule) throws Exception {
        int result = 0;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);

        try {
            // Creates the assignment by inserting a new AssignmentTaskSchedule row through
            // insertNewAssignmentTaskSchedule.
            result = mapper.insertNewAssignmentTaskSchedule(assignmentTaskSchedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int insertTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory) throws Exception {
        int result = 0;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            result = mapper.insertNewTaskExecutionHistory(taskExecutionHistory);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    /**
     * Helper outside the DAO interface that reads the unfinished entries in its own session,
     * closed before the list is returned, so setFailedUnfinishedTasks does its updates in a
     * second, separate session.
     */
    protected List<?> getUnfinishedTasks() throws Exception {
        List<?> historyList = null;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The mapper result is an untyped list, and callers must cast each element.
            historyList = mapper.selectUnfinishedTasks();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return historyList;
    }

    @Override
    public List<AssignmentTaskSchedule> getAssignmentTaskSchedule() throws Exception {
        List<AssignmentTaskSchedule> lstAssignmentTaskSchedule = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // A list-returning MyBatis mapper method yields an empty list, not null, when no rows
            // match.
            lstAssignmentTaskSchedule = mapper.selectAllAssignmentTaskSchedule();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return lstAssignmentTaskSchedule;
    }

    @Override
    public List<TaskExecutionHistory> getTaskExecutionHistories(Date from, Date to) throws Exception {
        List<TaskExecutionHistory> lstTaskExecutionHistories = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The keys "from" and "to" must match the parameter names used by the mapped
            // statement; null dates are passed through as they are.
            Map<String, Object> param = new HashMap<>();
            param.put("from", from);
            param.put("to", to);
            lstTaskExecutionHistories = mapper.selectTaskExecutionHistory(param);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return lstTaskExecutionHistories;
    }

    @Override
    public TaskExecutionHistory getTaskExecutionHistoriesById(UUID taskId) throws Exception {
        TaskExecutionHistory taskExecutionHistory = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The single UUID is wrapped in a one-element array because the mapper method takes an
            // Object[]. A single-result MyBatis method returns null when no row matches and throws
            // TooManyResultsException when more than one does.
            taskExecutionHistory = mapper.selectTaskExecutionHistoryById(new Object[]{taskId});
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return taskExecutionHistory;
    }

    @Override
    public List<TaskMapping> getTaskMapping(int taskType) throws Exception {
        List<TaskMapping> lstTaskMapping = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The int task type is passed straight through as the only statement parameter.
            lstTaskMapping = mapper.selectTaskMapping(taskType);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return lstTaskMapping;
    }

    @Override
    public List<Task> getTask() throws Exception {
        List<Task> lstTask = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            lstTask = mapper.selectAllTasks();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return lstTask;
    }

    @Override
    public List<AssignmentTaskSchedule> getNextTaskOfParentTask(UUID taskId) throws Exception {
        List<AssignmentTaskSchedule> taskList = null;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The parent task id goes in under the key "taskId", the name the mapped statement
            // reads.
            HashMap<String, Object> map = new HashMap<>();
            map.put("taskId", taskId);
            taskList = mapper.selectNextTaskOfParentTask(map);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return taskList;

    }

    @Override
    public int setFailedUnfinishedTasks() throws Exception {
        int result = 0;
        // The unfinished entries are read first, through getUnfinishedTasks and its own session,
        // before this second session is opened for the updates.
        List<?> historyList = getUnfinishedTasks();
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // An empty list leaves result at zero. Each element must be a TaskExecutionHistory or
            // the cast throws a ClassCastException, which is logged and rethrown after any earlier
            // rows were already updated in this session.
            for (Object element : historyList) {
                TaskExecutionHistory taskExecutionHistory = (TaskExecutionHistory) element;
                taskExecutionHistory.setStatus(TaskExecutionHistory.TASK_NOT_COMPLETED);
                // getTaskId must not return null, or building the message throws a
                // NullPointerException.
                String message = "task : " + taskExecutionHistory.getTaskId().toString()
                        + " is unfinished due to shutdown of server";
                taskExecutionHistory.setDescription(message);
                // The per-row counts are summed: for example, three unfinished entries that each
                // update one row give a result of 3.
                result += mapper.updateTaskExecutionHistory(taskExecutionHistory);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int updateTaskActivationStatus(AssignmentTaskSchedule taskSchedule) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            result = mapper.updateTaskActivationStatus(taskSchedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;

    }

    @Override
    public int updateTaskSchedule(Schedule schedule) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Runs the same updateSchedule statement as the updateSchedule method below.
            result = mapper.updateSchedule(schedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int updateTaskExecutionHistory(TaskExecutionHistory taskExecutionHistory) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // setFailedUnfinishedTasks uses the same statement row by row, but there all updates
            // share one session.
            result = mapper.updateTaskExecutionHistory(taskExecutionHistory);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public AssignmentTaskSchedule selectAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule) throws Exception {
        AssignmentTaskSchedule ts = null;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Returns null when no row matches, as a single-result MyBatis method does.
            ts = mapper.selectAssignmentTaskSchedule(taskSchedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return ts;
    }

    @Override
    public int updateSchedule(Schedule schedule) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Same statement as updateTaskSchedule above.
            result = mapper.updateSchedule(schedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public int updateAssignmentTaskSchedule(AssignmentTaskSchedule taskSchedule) throws Exception {
        int result = 0;

        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Runs the updateTaskActivationStatus statement, the same one the
            // updateTaskActivationStatus method uses.
            result = mapper.updateTaskActivationStatus(taskSchedule);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

    @Override
    public AssignmentTaskSchedule getAssignmentTaskScheduleByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        AssignmentTaskSchedule assignmentTaskSchedule = null;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The array holds the task id first and the schedule id second, the same order the two
            // lookups below use.
            assignmentTaskSchedule = mapper.selectAssignmentTaskScheduleByTaskAndScheduleId(new Object[]{taskId, scheduleId});
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return assignmentTaskSchedule;
    }

    @Override
    public List<TaskExecutionHistory> getTaskExecutionHistoriesByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        List<TaskExecutionHistory> lstTaskExecutionHistories = null;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // Same two-element array as the single-assignment lookup above, task id then schedule
            // id.
            lstTaskExecutionHistories = mapper.selectTaskExecutionHistoryByTaskAndScheduleId(new Object[]{taskId, scheduleId});
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return lstTaskExecutionHistories;
    }

    @Override
    public int countTaskExecutionHistoryByTaskAndScheduleId(UUID taskId, UUID scheduleId) throws Exception {
        int result = 0;
        SqlSession sqlSession = getSession();
        SchedulerMapper mapper = sqlSession.getMapper(SchedulerMapper.class);
        try {
            // The count comes back as an int directly from the mapped statement.
            result = mapper.countTaskExecutionHistoryByTaskAndScheduleId(new Object[]{taskId, scheduleId});
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return result;
    }

}
