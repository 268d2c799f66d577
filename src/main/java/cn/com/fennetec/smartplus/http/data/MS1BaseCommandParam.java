/*
 * Holds only the command string, null until set; the class is not abstract, so it can be
 * instantiated directly.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Base of the commands sent to the MS1; command names the action.
 */
public class MS1BaseCommandParam {
    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
