// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.pressure;

public class BarometricPressureCommand extends PressureCommand {

    public BarometricPressureCommand() {
        super(new com.github.pires.obd.commands.pressure.BarometricPressureCommand());
    }
}
