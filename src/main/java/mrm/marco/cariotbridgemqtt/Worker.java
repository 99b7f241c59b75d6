/*
 * Runs one polling cycle that reads vehicle data from an OBD adapter over Bluetooth and publishes
 * it through MQTT. work loads the settings, opens the Bluetooth link and sends the adapter setup
 * commands. It then calls workTemperatures, workPressures, workFuel and workOthers, which all fill
 * one shared insertion-ordered map and raise the instance counters nTent and nErr. After the
 * optional Home Assistant discovery messages, that map goes to the "data" subtopic only if enough
 * queries succeeded, and workTroubles then fills a fresh map for the "troubleCodes" subtopic. The
 * cycle is padded toward five seconds before the MQTT and Bluetooth links are closed, and the UI
 * log is refreshed at several points.
 */
package mrm.marco.cariotbridgemqtt;

import android.content.Context;
import android.util.Log;

import br.ufrn.imd.obd.commands.control.IgnitionMonitorCommand;
import br.ufrn.imd.obd.commands.control.ModuleVoltageCommand;
import br.ufrn.imd.obd.commands.control.PendingTroubleCodesCommand;
import br.ufrn.imd.obd.commands.control.PermanentTroubleCodesCommand;
import br.ufrn.imd.obd.commands.control.TroubleCodesCommand;
import br.ufrn.imd.obd.commands.control.VinCommand;
import br.ufrn.imd.obd.commands.engine.OilTempCommand;
import br.ufrn.imd.obd.commands.engine.RPMCommand;
import br.ufrn.imd.obd.commands.engine.RuntimeCommand;
import br.ufrn.imd.obd.commands.engine.SpeedCommand;
import br.ufrn.imd.obd.commands.fuel.FindFuelTypeCommand;
import br.ufrn.imd.obd.commands.fuel.FuelLevelCommand;
import br.ufrn.imd.obd.commands.pressure.BarometricPressureCommand;
import br.ufrn.imd.obd.commands.pressure.FuelPressureCommand;
import br.ufrn.imd.obd.commands.pressure.IntakeManifoldPressureCommand;
import br.ufrn.imd.obd.commands.protocol.EchoOffCommand;
import br.ufrn.imd.obd.commands.protocol.LineFeedOffCommand;
import br.ufrn.imd.obd.commands.protocol.SelectProtocolCommand;
import br.ufrn.imd.obd.commands.protocol.TimeoutCommand;
import br.ufrn.imd.obd.commands.temperature.AirIntakeTemperatureCommand;
import br.ufrn.imd.obd.commands.temperature.AmbientAirTemperatureCommand;
import br.ufrn.imd.obd.commands.temperature.EngineCoolantTemperatureCommand;
import br.ufrn.imd.obd.enums.ObdProtocols;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mrm.marco.cariotbridgemqtt.bluetooth.BTHelper;
import mrm.marco.cariotbridgemqtt.mqtt.MqttHassHelper;
import mrm.marco.cariotbridgemqtt.mqtt.MqttHelper;
import mrm.marco.cariotbridgemqtt.obd.ObdTroubleCodes;
import mrm.marco.cariotbridgemqtt.ui.MainActivity;

public class Worker {
    private final String TAG = "Worker";
    /**
     * Assigned in work and disconnected at the end of work; the query helpers never read this
     * field and get its streams as parameters instead.
     */
    private BTHelper btHelper = null;

    /**
     * Both are reset to zero at the start of each cycle and raised only by the setup step and the
     * work* helpers, so they describe the current cycle alone and decide whether the data map is
     * published.
     */
    int nTent = 0, nErr = 0;                     //n tentativi e n errori nelle esecuzioni

    /**
     * Blocks the calling thread for the whole cycle, including the 500 ms pause after connecting
     * and the padding sleep near the end. Most failures are logged and swallowed instead of
     * thrown, so a bad adapter or broker still lets the cycle reach the Bluetooth disconnect.
     */
    public void work(Context context) {

        Log.i("9USR", "Service: started on " + formatDateTime.format(new Date()));
        try {
            // A failed load is ignored, so the cycle continues with whatever values GlobalSettings
            // already holds.
            GlobalSettings.load(context);
        } catch (Exception ignored) {}

        //visto che ci siamo... anticipo l'inizio del collegamento...
        try {
            // A short address only produces a log line; the connection attempt below still runs.
            if (GlobalSettings.OBD_adapter_macAddress.length() < 5) {
                Log.e("9USR", "BT: NO paired device");
            }
            btHelper = new BTHelper();
            // A false return is only logged; eventuallyRepairConnection gets another chance before
            // the streams are read.
            if (!btHelper.connect())
                Log.e("9USR", "BT: connection FAILED");
            Thread.sleep(500); //aspetto un po...
        } catch (Exception e) {
            Log.e(TAG, "work->BT connext", e);
            Log.e("9USR", "BT: connection FAILED");
        }

        MainActivity.updateTextLogAsync();

        try {
            nTent = 0;
            nErr= 0;
            HashMap<String, Object> map = new LinkedHashMap<>();       //mantengo l'ordine di inserimento
            // A new MQTT helper is built for each cycle and disconnected only at the end of this
            // try block, after the padding sleep.
            MqttHelper mh = new MqttHelper(context);
            long tStart = System.currentTimeMillis();

            //helpers
            InputStream in = null;
            OutputStream out = null;
            try {
                // If any step here throws, in and out can stay null, and they are still passed to
                // every command below, whose own catch blocks then record the failures.
                btHelper.eventuallyRepairConnection();
                in = btHelper.getInputStream();
                out = btHelper.getOutputStream();
            } catch (Exception e) {
                Log.e(TAG, "work->failed to connect bluetooth", e);
                Log.e("9USR", "BT: connection FAILED");
            }

            //inizializzo
            long t1 = System.currentTimeMillis();
            try {
                // The four setup commands together count as one attempt, so a failure anywhere in
                // the sequence adds a single error and skips the remaining setup commands.
                nTent++;
                Log.v(TAG, "connetti->start OBD commands");
                new EchoOffCommand().run(in, out);
                new LineFeedOffCommand().run(in, out);
                new TimeoutCommand(50).run(in, out);
                new SelectProtocolCommand(ObdProtocols.AUTO).run(in, out);
                Thread.sleep(50);
            } catch (Exception ex) {
                nErr++;
                Log.e(TAG, "work->initialize OBD commands", ex);
                Log.e("9USR", "OBD: problem with initialization/connection");
            }

            Log.d(TAG, "Timest 10: " + (System.currentTimeMillis() - t1 ));
            MainActivity.updateTextLogAsync();
            // Epoch milliseconds; paired with obd_finishQueries_timestamp, the two show how long
            // the query phase took.
            map.put("obd_startQueries_timestamp", System.currentTimeMillis());
            // The ignition query is optional: its failure is swallowed and not counted in nTent or
            // nErr, so it never affects the publish check below.
            try {
                IgnitionMonitorCommand c = new IgnitionMonitorCommand();
                c.run(in, out);
                map.put("isIgnitionOn", c.isIgnitionOn());
            } catch (Exception e){}

            MainActivity.updateTextLogAsync();

            //REC temperatures
            workTemperatures(map, in, out);
            //REC pressures
            workPressures(map, in, out);
            //REC FUEL
            workFuel(map, in, out);
            //REC OTHERS
            workOthers(map, in, out);

            Log.v(TAG, "connetti->fine OBD commands");
            map.put("obd_finishQueries_timestamp",  System.currentTimeMillis());
            Log.i("9USR", "OBD: ended read");

            //invia configurazioni Auto-discovery a HASS (se  opzione abilitata)
            if (GlobalSettings.HASS_hasAutodiscovery) {
                sendHassConfigs(mh);
            }
            // Publishes only when at least two attempts succeeded (nTent - nErr >= 2). With the 15
            // counted attempts (1 setup, 4 temperatures, 3 pressures, 2 fuel, 5 others), 13 errors
            // give 14 < 15 and the map is sent, while 14 errors give 15 < 15 and nothing is sent.
            if ((nErr + 1) < nTent) {
                mh.publish(MqttHelper.subtopicToMytopic("data"), map);
            }

            //leggo troubleCode
            map = new LinkedHashMap<>();
            // Trouble codes go in a separate fresh map on their own subtopic, which is published
            // when at least one of the three groups gave a result; they are queried after the data
            // publish and do not touch nTent or nErr.
            if (workTroubles(map, in, out) > 0) {
                mh.publish(MqttHelper.subtopicToMytopic("troubleCodes"), map);
            }

            //al massimo un ciclo ogni 5 secondi
            // Keeps a cycle at 5 s or more, measured from tStart (after the Bluetooth connect).
            // For example, if the queries took 1200 ms, the cycle sleeps 3800 ms.
            long t = System.currentTimeMillis() - tStart;
            if (t < 5000)
                Thread.sleep(5000 - t);

            // Reached only when nothing above threw; on an exception the catch below runs instead,
            // and the MQTT helper is left as it is.
            mh.disconnect();

        } catch (Exception e) {
            Log.e(TAG, "work", e);
        }
        // Runs even when the main block threw, so the adapter link is always released when
        // btHelper was created.
        if (btHelper != null) btHelper.disconnect();
        Log.i("9USR", "Service: finished on " + formatDateTime.format(new Date()));

        MainActivity.updateTextLogAsync();
    }

    /**
     * Static and shared by all instances; in this class it is used only for the start and finish
     * log lines.
     */
    private static final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    
    /**
     * Runs four queries, each in its own try, so a failed or unsupported reading only leaves out
     * its own keys and adds one to nErr while the others still run. If the numeric getter throws
     * after the _str key was stored, the string stays in the map without its _num partner.
     */
    private void workTemperatures(Map map, InputStream in, OutputStream out) {
	    long t1 = System.currentTimeMillis();

        AmbientAirTemperatureCommand c = new AmbientAirTemperatureCommand();
        try {
            nTent++;
            c.run(in, out);
            map.put("airAmbient_temp_str", c.getFormattedResult());
            map.put("airAmbient_temp_num", c.getTemperature());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("airAmbient_temp_commandPID", c.getCommandPID());
            }
            Log.v(TAG, "connetti->AmbientAirTemperatureCommand :" + c.getFormattedResult());
        } catch (Exception e) {
            nErr++;
            Log.e(TAG, "work->AmbientAirTemperatureCommand", e);
        }

        // The Timest debug lines record how long each command took, in milliseconds.
        Log.d(TAG, "Timest 20: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            AirIntakeTemperatureCommand c1 = new AirIntakeTemperatureCommand();
            c1.run(in, out);
            map.put("airIntake_temp_str", c1.getFormattedResult());
            map.put("airIntake_temp_num", c1.getTemperature());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("airIntake_temp_commandPID", c1.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }

        Log.d(TAG, "Timest 30: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            EngineCoolantTemperatureCommand c1 = new EngineCoolantTemperatureCommand();
            c1.run(in, out);
            map.put("engineCoolant_temp_str", c1.getFormattedResult());
            map.put("engineCoolant_temp_num", c1.getTemperature());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("engineCoolant_temp_commandPID", c1.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }

        Log.d(TAG, "Timest 40: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            OilTempCommand c1 = new OilTempCommand();
            c1.run(in, out);
            map.put("oil_temp_str", c1.getFormattedResult());
            map.put("oil_temp_num", c1.getTemperature());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("oil_temp_commandPID", c1.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 50: " + (System.currentTimeMillis() - t1 ));
    }

    /**
     * Same pattern as workTemperatures for three pressure readings, with the number taken from
     * getMetricUnit; each failure adds one to nErr and leaves out only that reading's keys.
     */
    private void workPressures(Map map, InputStream in, OutputStream out) {
        long t1 = System.currentTimeMillis();
        try {
            nTent++;
            BarometricPressureCommand c = new BarometricPressureCommand();
            c.run(in, out);
            map.put("baro_pressure_str", c.getFormattedResult());
            map.put("baro_pressure_num", c.getMetricUnit());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("baro_pressure_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 150: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            FuelPressureCommand c = new FuelPressureCommand();
            c.run(in, out);
            map.put("fuel_pressure_str", c.getFormattedResult());
            map.put("fuel_pressure_num", c.getMetricUnit());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("fuel_pressure_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 160: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            IntakeManifoldPressureCommand c = new IntakeManifoldPressureCommand();
            c.run(in, out);
            map.put("intakeManifold_pressure_str", c.getFormattedResult());
            map.put("intakeManifold_pressure_num", c.getMetricUnit());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("intakeManifold_pressure_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 170: " + (System.currentTimeMillis() - t1 ));
    }
    
    /**
     * Two fuel queries, level and type, each counted as one attempt, with the same
     * keep-the-others-on-failure rule as the other helpers.
     */
    private void workFuel(Map map, InputStream in, OutputStream out) {
        long t1 = System.currentTimeMillis();
        try {
            nTent++;
            FuelLevelCommand c = new FuelLevelCommand();
            c.run(in, out);
            map.put("fuel_level_str", c.getFormattedResult());
            map.put("fuel_level_num", c.getFuelLevel());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("fuel_level_commandPID", c.getCommandPID());
            }
            Log.v(TAG, "connetti->FuelLevelCommand :" + c.getFormattedResult());

        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 50: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            nTent++;
            FindFuelTypeCommand c = new FindFuelTypeCommand();
            c.run(in, out);
            map.put("fuel_type_str", c.getFormattedResult());
            map.put("fuel_type_num", c.getCalculatedResult());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("fuel_type_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 60: " + (System.currentTimeMillis() - t1 ));
    }

    //gestisco i 3 trouble
    private int workTroubles(Map map, InputStream in, OutputStream out) {
        // Returns how many of the three groups produced a formatted result. nGroups is raised
        // before cleaning and parsing, so a group still counts if those later steps throw and
        // leave its keys out; a failed run adds nothing and is not logged.
        int nGroups = 0;
        long t1 = System.currentTimeMillis();
        try {
            PermanentTroubleCodesCommand c = new PermanentTroubleCodesCommand();
            c.run(in, out);
            c.getResult();
            String s = c.getFormattedResult();
            nGroups++;
            s = cleanStrErrors(s);          //tolgo [ e ]
            map.put("troubleCodes_permanent_str", s);
            map.put("troubleCodes_permanent_map", castErrorsToMap(s));
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("troubleCodes_permanent_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
        }
        // All three timing lines share the same label, so they can only be told apart by their
        // order in the log.
        Log.d(TAG, "Timest perm troubl 300: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            PendingTroubleCodesCommand c = new PendingTroubleCodesCommand();
            c.run(in, out);
            c.getResult();
            String s = c.getFormattedResult();
            nGroups++;
            s = cleanStrErrors(s);          //tolgo [ e ]
            map.put("troubleCodes_pending_str", s);
            map.put("troubleCodes_pending_map", castErrorsToMap(s));
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("troubleCodes_pending_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
        }
        Log.d(TAG, "Timest perm troubl 300: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();
        try {
            TroubleCodesCommand c = new TroubleCodesCommand();
            c.run(in, out);
            c.getResult();
            String s = c.getFormattedResult();
            nGroups++;
            s = cleanStrErrors(s);          //tolgo [ e ]
            map.put("troubleCodes_diagnostic_str", s);
            map.put("troubleCodes_diagnostic_map", castErrorsToMap(s));
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("troubleCodes_diagnostic__commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
        }
        Log.d(TAG, "Timest perm troubl 300: " + (System.currentTimeMillis() - t1 ));
        return nGroups;
    }

    /**
     * Strips every bracket, wherever it appears: for example "[P0101, P0300]" becomes "P0101,
     * P0300". A null input throws, and the callers' catch blocks skip that group.
     */
    private String cleanStrErrors(String s) {
        //tolgo [ e ]
        return s.replace("[", "").replace("]", "");
    }

    /**
     * Maps each code to the text from ObdTroubleCodes.tradErrorCode. For example, "P0101|P0300"
     * becomes "P0101,P0300," and splits into the keys P0101 and P0300. Empty segments are skipped,
     * duplicate codes collapse into one key, and spaces are not trimmed, so " P0300" is a
     * different key from "P0300".
     */
    private HashMap<String, String> castErrorsToMap(String s) {
        HashMap<String, String> m = new HashMap<>();
        s = s.replace('|', ',') + ",";      //'|' trattato come separatore
        String errors[] = s.split(",");
        for (String e : errors) {
            if (e.length() > 0) {
                m.put(e, ObdTroubleCodes.tradErrorCode(e));
            }
        }
        return m;
    }

    /**
     * Five queries: VIN (stored as a string only), RPM, speed, module voltage and engine runtime.
     * Each adds one attempt and, on failure, one error; the last two are not timed.
     */
    private void workOthers(Map map, InputStream in, OutputStream out) {
        long t1 = System.currentTimeMillis();
        try {
            nTent++;
            VinCommand c = new VinCommand();
            c.run(in, out);
            map.put("vin_str", c.getFormattedResult());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("vin_str_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 300: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();

        try {
            nTent++;
            RPMCommand c = new RPMCommand();
            c.run(in, out);
            map.put("rpm_str", c.getFormattedResult());
            map.put("rpm_num", c.getRPM());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("rpm_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 400: " + (System.currentTimeMillis() - t1 ));
        t1 = System.currentTimeMillis();

        try {
            nTent++;
            SpeedCommand c = new SpeedCommand();
            c.run(in, out);
            map.put("speed_str", c.getFormattedResult());
            map.put("speed_num", c.getMetricSpeed());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("speed_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        Log.d(TAG, "Timest 410: " + (System.currentTimeMillis() - t1 ));

        try {
            nTent++;
            ModuleVoltageCommand c = new ModuleVoltageCommand();
            c.run(in, out);
            map.put("module_voltage_str", c.getFormattedResult());
            map.put("module_voltage_num", c.getVoltage());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("module_voltage_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
        try {
            nTent++;
            RuntimeCommand c = new RuntimeCommand();
            c.run(in, out);
            map.put("runtime_engine_time_str", c.getFormattedResult());
            map.put("runtime_engine_time_num", c.getCalculatedResult());
            if (GlobalSettings.Misc_show_CommandPID) {
                map.put("runtime_engine_time_commandPID", c.getCommandPID());
            }
        } catch (Exception e) {
            nErr++;
        }
    }
    /**
     * Sends ten discovery messages on every cycle in which the option is on, before the data
     * publish. Each third argument names a _num key filled by the work* helpers, so renaming a map
     * key means changing the matching call here too; the ambient temperature, fuel type and
     * runtime readings are not announced.
     */
    private void sendHassConfigs(MqttHelper mh) {
        //pubblicizzo le conf x Hass
        MqttHassHelper.publishDiscoveryMex(mh, "airIntake_temp", MqttHassHelper.TYPE_DEVICE.Temperature, "airIntake_temp_num", "\u00B0C");
        MqttHassHelper.publishDiscoveryMex(mh, "engineCoolant_temp", MqttHassHelper.TYPE_DEVICE.Temperature, "engineCoolant_temp_num", "\u00B0C");
        MqttHassHelper.publishDiscoveryMex(mh, "oil_temp", MqttHassHelper.TYPE_DEVICE.Temperature, "oil_temp_num", "\u00B0C");
        MqttHassHelper.publishDiscoveryMex(mh, "baro_pressure", MqttHassHelper.TYPE_DEVICE.Pressure, "baro_pressure_num", "kPa");
        MqttHassHelper.publishDiscoveryMex(mh, "fuel_pressure", MqttHassHelper.TYPE_DEVICE.Pressure, "fuel_pressure_num", "kPa");
        MqttHassHelper.publishDiscoveryMex(mh, "intakeManifold_pressure", MqttHassHelper.TYPE_DEVICE.Pressure, "intakeManifold_pressure_num", "kPa");
        MqttHassHelper.publishDiscoveryMex(mh, "RPM", MqttHassHelper.TYPE_DEVICE.None, "rpm_num", "RPM");
        MqttHassHelper.publishDiscoveryMex(mh, "speed", MqttHassHelper.TYPE_DEVICE.None, "speed_num", "km/h");
        MqttHassHelper.publishDiscoveryMex(mh, "fuel_level", MqttHassHelper.TYPE_DEVICE.Battery, "fuel_level_num", "%");
        MqttHassHelper.publishDiscoveryMex(mh, "module_voltage", MqttHassHelper.TYPE_DEVICE.None, "module_voltage_num", "V");
    }
}
