// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.protocol;

import br.ufrn.imd.obd.commands.ObdCommand;

public class TimeoutCommand extends ObdCommand {

    public TimeoutCommand(int timeout) {
        super(new com.github.pires.obd.commands.protocol.TimeoutCommand(timeout));
    }
}
