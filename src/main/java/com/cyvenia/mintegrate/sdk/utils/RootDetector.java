/*
 * Reports whether the device appears rooted by combining four checks in isRooted: su in fixed
 * filesystem paths, a Superuser.apk file, output from a which su command, and whether su can start
 * and exit with status 0. The checks short-circuit, so the two that start processes run only when
 * the file checks find nothing. ShellCommandRunner starts a command from a fixed argument list and
 * collects its standard output lines.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class RootDetector {

    private static String TAG = RootDetector.class.getName();

    public boolean isRooted() {


        return checkSuCommand() ||
                checkSuperuserApk() || checkSuBinaryViaShell() || canExecuteSu();
    }



    private static boolean checkSuCommand() {
        // The flag starts false, so hasBinaryInPaths is always consulted.
        boolean willRecheckDeviceSettings = false;

        if (!willRecheckDeviceSettings) {
            willRecheckDeviceSettings = hasBinaryInPaths("su");
        }

        return willRecheckDeviceSettings;
    }

    public static boolean hasBinaryInPaths(String binaryFileName) {
        boolean deviceHasRootedOrCustomDeviceSettings = false;
        // Each directory ends with a slash so the name can be appended directly, and the loop
        // stops at the first file that exists.
        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String path : paths) {
            if (new File(path + binaryFileName).exists()) {
                deviceHasRootedOrCustomDeviceSettings = true;
                break;
            }
        }
        return deviceHasRootedOrCustomDeviceSettings;
    }


    private boolean checkSuperuserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            // Only the file's presence is tested, and an exception during the check gives false.
            return file.exists();
        } catch (Exception e) {
        }
        return false;
    }

    private boolean checkSuBinaryViaShell() {
        // Any non-empty output list counts as found; an empty list or a failure to start the command
        // gives false.
        ArrayList<String> output = ShellCommandRunner.runCommand(ShellCommandRunner.CheckCommand.check_su_binary);
        return output != null && !output.isEmpty();
    }

    public static class ShellCommandRunner {

        private static String TAG = ShellCommandRunner.class.getName();

        public enum CheckCommand {

            /**
             * which prints a path when it finds su, so any output line counts as found.
             */
            check_su_binary(new String[]{"/system/xbin/which", "su"});

            public static CheckCommand parse(String name) {
                return Enum.valueOf(CheckCommand.class, name);
            }

            String[] commandArgs = null;

            CheckCommand(String[] args) {
                commandArgs = args;
            }

        }

        /**
         * Returns null only when the process cannot be started. Otherwise it returns the standard
         * output lines read until end of stream, or the lines read so far if a read fails.
         */
        public static ArrayList<String> runCommand(CheckCommand command) {
            Process process = null;

            final ArrayList<String> commandOutput = new ArrayList<String>();

            try {
                process = Runtime.getRuntime().exec(command.commandArgs);
            } catch (Exception e) {
                return null;
            }

            final BufferedWriter bufferedOutputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            final BufferedReader bufferedInputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line = null;
                while ((line = bufferedInputReader.readLine()) != null) {
                    commandOutput.add(line);
                }
            } catch (Exception c) {
            }

            return commandOutput;
        }
    }

    /**
     * Starting su, sending exit 0 and getting exit status 0 counts as rooted. A failure to start,
     * any other status or any exception leaves the result false, and the finally block destroys
     * the process on every path.
     */
    public static boolean canExecuteSu() {
        Process p = null;
        boolean rooted = false;
        try {
            p = Runtime.getRuntime().exec(new String[]{"su"});
            // try executing commands
            execCommand(p,"exit 0", true);
            // Blocks until the su process ends, which the exit command written just before lets it
            // do.
            int code = p.waitFor();
            if (code != 0) {
                throw new Exception("Root check result with exit command " + code);            }
            rooted = true;
        } catch (java.io.IOException e) {
            // an IOException means su could not be run, so the device is treated as not rooted
            if (p != null) {
                p.destroy();
            }
        } catch (Exception e) {
            if (p != null) {
                p.destroy();
            }
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return rooted;
    }

    /**
     * Writes one command line to the process's standard input, then reads up to 1024 bytes from
     * its error and output streams only when bytes are already available, so it does not wait for
     * a reply. With forceClose true, error output is only logged; with false, more than one byte
     * of it throws. The return value is the whole buffer as text, including unused zero bytes.
     */
    private static String execCommand(Process process,String commands, boolean forceClose) throws Exception {
        byte[] buffer = new byte[1024];

        process.getOutputStream().write((commands + "\n").getBytes());
        process.getOutputStream().flush();

        if (process.getErrorStream().available() > 0) {
            int read = process.getErrorStream().read(buffer);
            if (read > 1) {
                Log.e(TAG, new String(buffer, 0, read));
                if (!forceClose) {
                    throw new Exception(new String(buffer, 0, read));
                }
            }
        }
        if (process.getInputStream().available() > 0) {
            int read = process.getInputStream().read(buffer);
            Log.i(TAG, new String(buffer, 0, read));
        }

        return new String(buffer);
    }
}
