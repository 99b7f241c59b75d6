// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.engine;

import br.ufrn.imd.obd.commands.ObdCommand;

public class SpeedCommand extends ObdCommand {

    public SpeedCommand() {
        super(new com.github.pires.obd.commands.SpeedCommand());
    }

    public int getMetricSpeed() {
        return ((com.github.pires.obd.commands.SpeedCommand) command).getMetricSpeed();
    }
}
