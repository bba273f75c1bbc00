/*
 * Runs /system/bin/ps, reads all of its output, and splits each row on whitespace. It finds the
 * user and PID of the row whose last column is cn.melvono.shadowsocks, then calls killProcess on
 * each other listed process owned by that same user. No process is killed until the whole output
 * has been read, and IOException and NumberFormatException are printed and skipped rather than
 * thrown.
 */
package cn.melvono.shadowsocks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class ProcessKiller {
    /**
     * Kills every other process that runs under the same user as this app.
     */
    public static void killStaleProcesses() {
        try {
            Process psProcess = new ProcessBuilder(new String[]{"/system/bin/ps"}).start();
            List<String[]> psOutput = new ArrayList<>();
            // Both stay unset unless a row named cn.melvono.shadowsocks is found; then nothing is
            // killed.
            int appPid = -1;
            String appUser = null;
            try {
                BufferedReader psReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
                try {
                    while (true) {
                        String line = psReader.readLine();
                        if (line == null) {
                            break;
                        }
                        String[] splitPs = line.split("\\s+");
                        psOutput.add(splitPs);
                        // The process name is the last column, and the user and PID are the first
                        // two; for example, a row u0_a57 1234 ... cn.melvono.shadowsocks gives
                        // appUser u0_a57 and appPid 1234.
                        String pName = splitPs[splitPs.length - 1];
                        // Only the first usable matching row sets the fields; later rows with the
                        // same name are handled like any other process of that user.
                        if (appUser == null && pName.equals("cn.melvono.shadowsocks")) {
                            try {
                                // A non-numeric PID throws before either field is set, so both
                                // stay unset and the next matching row can still be used.
                                appPid = Integer.parseInt(splitPs[1]);
                                appUser = splitPs[0];
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    psReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (appPid != -1 && appUser != null) {
                for (String[] process : psOutput) {
                    if (process[0].equals(appUser)) {
                        try {
                            int pid = Integer.parseInt(process[1]);
                            if (pid != appPid) {
                                android.os.Process.killProcess(pid);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
