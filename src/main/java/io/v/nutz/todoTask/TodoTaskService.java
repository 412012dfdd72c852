/*
 * pushTask inserts the whole task. updateTask writes only the status and processorId columns,
 * matched by that regex, and finds the row by taskId, which must therefore be set.
 */
package io.v.nutz.todoTask;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.service.Service;

/**
 * Keeps the to-do tasks in the todo_task table.
 */
@IocBean(fields = "dao")
public class TodoTaskService extends Service implements TodoTaskInterface {

    public void pushTask(TodoTask todoTask) {
        dao().insert(todoTask);
    }

    public void updateTask(TodoTask todoTask) {
        dao().update(todoTask, "^(status|processorId)$");
    }
}
