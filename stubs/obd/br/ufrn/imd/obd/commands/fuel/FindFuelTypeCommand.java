// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.fuel;

import br.ufrn.imd.obd.commands.ObdCommand;

public class FindFuelTypeCommand extends ObdCommand {

    public FindFuelTypeCommand() {
        super(new com.github.pires.obd.commands.fuel.FindFuelTypeCommand());
    }
}
