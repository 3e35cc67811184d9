/*
 * Runs a scheduled Task as a Quartz job: the Task is read from the job's data map under
 * SchedulerManager.TASK_TYPE and dispatched by its function type. One branch calls a public
 * no-argument method by reflection on a new instance of the named class. The other calls a
 * parameterless stored procedure over a new JDBC connection. Any failure reaches Quartz as a
 * JobExecutionException carrying the underlying cause, and as a StatefulJob it is not run
 * concurrently for the same job detail.
 */
package draritor.scheduler;

import draritor.scheduler.model.entity.Task;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 *
 * Task Executor class (Quartz Job class) to execute a Task, either by invoking
 * a method of a Java class or by calling a stored procedure, when a job
 * trigger is fired
 */
public class TaskExecutor implements StatefulJob {

    private Task task;

    public TaskExecutor() {
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return this.task;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        Map<?, ?> map = context.getJobDetail().getJobDataMap();

        // A missing entry yields null, and the dispatch below then fails with a
        // NullPointerException.
        Task task = (Task) map.get(SchedulerManager.TASK_TYPE);

        execute(task);

    }

    public void execute(Task task) throws JobExecutionException {

        // A function type matching neither constant falls through, and the job ends without doing
        // anything.
        switch (task.getFunctionType()) {

            // Java class method invoked by reflection
            case SchedulerManager.FUNCTION_TYPE_CLASS: {
                try {
                    executeTaskClassType(task);
                } catch (Exception ex) {
                    // Reflection wraps the invoked method's own exception in an
                    // InvocationTargetException, so its cause is passed on; an exception without a
                    // cause is passed as it is.
                    throw new JobExecutionException(ex.getCause() != null ? ex.getCause() : ex);
                }
                break;
            }
            // stored procedure
            case SchedulerManager.FUNCTION_TYPE_STORE_PROCEDURE: {
                try {
                    executeTaskSPType(task);
                } catch (Exception ex) {
                    throw new JobExecutionException(ex.getCause() != null ? ex.getCause() : ex);
                }
                break;
            }

        }//end of switch()

    }//end of execute()

    @SuppressWarnings("deprecation")
    private void executeTaskClassType(Task task) throws Exception {
        try {
            Class<?> taskClass = Class.forName(task.getClassName());
            // getMethod finds only public methods with no parameters, inherited ones included;
            // newInstance needs an accessible no-argument constructor, so each run works on a new
            // object.
            Method taskMethod = taskClass.getMethod(task.getFunctionName());
            taskMethod.invoke(taskClass.newInstance());
        } catch (Exception ex) {
            throw ex;
        }
    }

    // class name holds "url@@user@@password" of the database connection
    private void executeTaskSPType(Task task) throws Exception {

        CallableStatement stmt = null;
        Connection con = null;

        try {
            // Splitting on "@@" must give at least three parts, or an
            // ArrayIndexOutOfBoundsException is thrown; parts beyond the third are ignored.
            con = DriverManager.getConnection(task.getClassName().split("@@")[0], task.getClassName().split("@@")[1], task.getClassName().split("@@")[2]);
            // The JDBC escape syntax calls the procedure with no arguments, and the function name
            // is inserted into the call text as given.
            stmt = con.prepareCall("{call " + task.getFunctionName() + "()}");
            stmt.execute();
            con.close();
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs on success and failure alike; on success the connection was already closed
            // above, and JDBC defines a second close on a closed connection as a no-op.
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }

}
