// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.control;

public class PermanentTroubleCodesCommand extends TroubleCodesCommand {

    public PermanentTroubleCodesCommand() {
        super(new com.github.pires.obd.commands.control.PermanentTroubleCodesCommand());
    }
}
