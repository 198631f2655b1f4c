package com.vmware.srm.client.topology.impl.common;

import com.vmware.srm.client.reactive.Promise;
import com.vmware.srm.client.reactive.impl.PromiseImpl;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VMODL operations return {@link Task} objects, that can be used to retrieve other property values such as
 * the result when the task is complete. This class implements a function similar to {@link Promise} that
 * asynchronously polls the state of the {@link Task} and returns a future containing the result, completion, or error.
 * 
 * @param <T> type of result expected from task completion
 */
@SuppressWarnings("deprecation")
public class TaskMonitor<T> {

  /**
   * Each poll gets a new future. creationTime marks when that poll was issued, so the next poll
   * can be spaced from the start of this one rather than from its end.
   */
  private class MonitorFuture extends BlockingFuture<TaskInfo> {
    final long creationTime = System.currentTimeMillis();
    @Override
    public void set(TaskInfo ret) {
      // The future is completed first, so it is already done when onTaskInfoComplete schedules the
      // next poll.
      super.set(ret);
      onTaskInfoComplete(this, ret, null);
    }
    @Override
    public void setException(Exception fault) {
      super.setException(fault);
      onTaskInfoComplete(this, null, fault);
    }
  }

  private static ScheduledExecutorService EXEC = Utils.getScheduledExecutor();
  /** polling delay */
  private long DELAY = 150;
  private final Task _task;
  private final PromiseImpl<T> _promise;
  private final AtomicBoolean _started = new AtomicBoolean(false);

  public TaskMonitor(Task task) {
    if (task == null)
      throw new IllegalArgumentException("task");
    _task = task;
    _promise = new PromiseImpl<>();
  }

  /**
   * @return the result promise
   */
  @SuppressWarnings("unchecked")
  @Deprecated
  public Promise<T> start() {
    // Only the first call starts the polling chain. Later calls throw rather than start a second
    // chain that would feed the same promise.
    if (!_started.compareAndSet(false, true))
      throw new IllegalStateException("Already started.");
    _task.getInfo(new MonitorFuture());
    return _promise;
  }

  @SuppressWarnings("unchecked")
  private void onTaskInfoComplete(MonitorFuture future, TaskInfo info, Exception err) {
    // get error
    Exception taskError = err;
    // info is read only when no transport error arrived, because set passes a null error and
    // setException passes a null info.
    if (taskError == null) {
      taskError = info.getError();
    }
    if (taskError != null) {
      _promise.setError(taskError);
      return;
    }
    // check object
    T result;
    TaskInfo.State state = info.getState();
    // Any state other than success with no error, such as queued or running, leads to another
    // poll.
    if (state == TaskInfo.State.success) {
      result = (T) info.getResult();
      _promise.setResult(result);
      return;
    }
    // schedule next poll, less the time already elapsed since this poll started
    final long now = System.currentTimeMillis();
    // Example: if the poll took 40 ms, the next one is scheduled after 110 ms, so polls start
    // about 150 ms apart. If it took over 150 ms, the negative delay runs the next poll at once.
    final long delay = (now - future.creationTime);
    EXEC.schedule(new Runnable() {
      @Override
      public void run() {
        _task.getInfo(new MonitorFuture());
      }
    }, DELAY - delay, TimeUnit.MILLISECONDS);
  }
}
