/*
 * Time and task of one smart plug switch event, both kept as strings, as listed by
 * SpMiniHistoryStatusResult.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One switch event of a smart plug: time and task ("1" = on).
 */
public class SpMiniHistoryStatusInfo {
    private String time;
    private String task;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
