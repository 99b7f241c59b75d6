// Stand-in for the java-obd-api library (br.ufrn.imd.obd), which no registry serves here: it hands
// the work on to the same command of the served com.github.pires:obd-java-api.
package br.ufrn.imd.obd.commands.protocol;

import br.ufrn.imd.obd.commands.ObdCommand;
import br.ufrn.imd.obd.enums.ObdProtocols;

public class SelectProtocolCommand extends ObdCommand {

    public SelectProtocolCommand(ObdProtocols protocol) {
        super(new com.github.pires.obd.commands.protocol.SelectProtocolCommand(com.github.pires.obd.enums.ObdProtocols.valueOf(protocol.name())));
    }
}
