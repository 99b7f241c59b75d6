// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.temperature;

import br.ufrn.imd.obd.commands.ObdCommand;

public abstract class TemperatureCommand extends ObdCommand {

    protected TemperatureCommand(com.github.pires.obd.commands.temperature.TemperatureCommand command) {
        super(command);
    }

    public float getTemperature() {
        return ((com.github.pires.obd.commands.temperature.TemperatureCommand) command).getTemperature();
    }
}
