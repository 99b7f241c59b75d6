// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.control;

import br.ufrn.imd.obd.commands.ObdCommand;

/**
 * The served library ends each code with a newline; here they come separated by commas, the form
 * that the app splits.
 */
public class TroubleCodesCommand extends ObdCommand {

    public TroubleCodesCommand() {
        super(new com.github.pires.obd.commands.control.TroubleCodesCommand());
    }

    protected TroubleCodesCommand(com.github.pires.obd.commands.ObdCommand command) {
        super(command);
    }

    @Override
    public String getFormattedResult() {
        return super.getFormattedResult().trim().replace("\n", ",");
    }
}
