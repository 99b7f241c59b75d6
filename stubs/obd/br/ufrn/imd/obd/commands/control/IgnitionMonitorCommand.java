// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.control;

import br.ufrn.imd.obd.commands.ObdCommand;

public class IgnitionMonitorCommand extends ObdCommand {

    public IgnitionMonitorCommand() {
        super(new com.github.pires.obd.commands.control.IgnitionMonitorCommand());
    }

    public boolean isIgnitionOn() {
        return ((com.github.pires.obd.commands.control.IgnitionMonitorCommand) command).isIgnitionOn();
    }
}
