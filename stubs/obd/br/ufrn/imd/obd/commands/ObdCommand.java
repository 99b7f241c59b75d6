// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObdCommand {

    protected final com.github.pires.obd.commands.ObdCommand command;

    protected ObdCommand(com.github.pires.obd.commands.ObdCommand command) {
        this.command = command;
    }

    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        command.run(in, out);
    }

    public String getResult() {
        return command.getResult();
    }

    public String getFormattedResult() {
        return command.getFormattedResult();
    }

    public String getCalculatedResult() {
        return command.getCalculatedResult();
    }

    public String getCommandPID() {
        return command.getCommandPID();
    }
}
