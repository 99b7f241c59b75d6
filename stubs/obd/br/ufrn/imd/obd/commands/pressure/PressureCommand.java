// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.pressure;

import br.ufrn.imd.obd.commands.ObdCommand;

public abstract class PressureCommand extends ObdCommand {

    protected PressureCommand(com.github.pires.obd.commands.pressure.PressureCommand command) {
        super(command);
    }

    public int getMetricUnit() {
        return ((com.github.pires.obd.commands.pressure.PressureCommand) command).getMetricUnit();
    }
}
