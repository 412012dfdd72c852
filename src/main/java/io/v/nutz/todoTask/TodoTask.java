package io.v.nutz.todoTask;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("todo_task")
public class TodoTask {

    @Name
    private String taskId;
    private String subject;
    private String initiatorId;
    private String pcViewUrl;
    private String h5ViewUrl;
    private String bizId;
    private String bizType;
    private String status;
    /**
     * Kept as text rather than a Date.
     */
    private String createTime;
    private String processorId;
    /**
     * Stored as JSON.
     */
    @ColDefine(type = ColType.TEXT)
    private List<Processor> processors;

    /**
     * One entry of processors, serialized into the JSON text column with its single id.
     */
    public static class Processor {

        private String processorId;

        public void setProcessorId(String processorId) {
            this.processorId = processorId;
        }
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public void setPcViewUrl(String pcViewUrl) {
        this.pcViewUrl = pcViewUrl;
    }

    public void setH5ViewUrl(String h5ViewUrl) {
        this.h5ViewUrl = h5ViewUrl;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setProcessorId(String processorId) {
        this.processorId = processorId;
    }

    public void setProcessors(List<Processor> processors) {
        this.processors = processors;
    }
}
