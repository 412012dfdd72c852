package io.v.nutz.todoTask;

public interface TodoTaskInterface {

    /**
     * Builds the task id from the unique string handed in.
     */
    static String createTaskId(String unique) {
        return "member-" + unique;
    }

    void pushTask(TodoTask todoTask);

    void updateTask(TodoTask todoTask);
}
