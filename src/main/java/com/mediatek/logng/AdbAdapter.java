/*
 * Runs the adb executable from the JVM's working directory as a child process and returns its
 * merged stdout and stderr as a list of lines. executeSN targets one device by adding "-s <sn>",
 * while execute passes its arguments straight through. Both build a command array and hand it to
 * executeCommand, which logs the command, starts the process, reads its output on a second thread
 * and waits up to a timeout in seconds. calculateTimeout turns a byte size into such a timeout.
 */
package com.mediatek.logng;

import com.mediatek.logng.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class AdbAdapter {

    public static final String ADB = "adb";

    /**
     * Public, static and not final, so callers can change the timeout used by the overloads that
     * take none.
     */
    public static long DEFAULT_TIME_OUT = 30; //unit: second

    public static CopyOnWriteArrayList<String> executeSN(String sn, ArrayList<String> parameter, long timeout){
        // An empty path resolves to the current working directory, so adb must sit there.
        String path=new File("").getAbsolutePath();
        String adbPath=path+File.separator+ADB;
        int len = 0;

        if (parameter != null) {
            len = parameter.size();
        }
        // Slots 0 to 2 hold the path, "-s" and the serial, and the parameters fill from index 3. A
        // null list gives a command with no extra arguments.
        String[] command= new String[3+len];
        command[0]=adbPath;
        command[1]="-s";
        command[2]=sn;
        for(int i=3;i<command.length;i++){
            command[i]=parameter.get(i-3);
        }
        return executeCommand(command, timeout);
    }

    public static CopyOnWriteArrayList<String> executeSN(String sn, ArrayList<String> parameter) {
        return executeSN(sn, parameter, DEFAULT_TIME_OUT);
    }

    public static CopyOnWriteArrayList<String> execute(ArrayList<String> parameter) {

        String path=new File("").getAbsolutePath();
        String adbPath=path+File.separator+ADB;
        int len = 0;
        if (parameter != null) {
            len = parameter.size();
        }
        String[] command= new String[1+len];
        command[0]=adbPath;
        for(int i=1;i<command.length;i++){
            command[i]=parameter.get(i-1);
        }
        return executeCommand(command, DEFAULT_TIME_OUT);
    }

    private static CopyOnWriteArrayList<String> executeCommand(String[] command, long timeout) {
        Process p;
        CopyOnWriteArrayList<String> result = new CopyOnWriteArrayList<String>();

        try {
            // Starts at index 1 to skip the absolute path, so the log shows "adb" followed by the
            // arguments.
            String cmdStr =">>"+ADB;
            for (int i=1;i<command.length;i++) {cmdStr+=" "+command[i]; }
            Log.log(cmdStr);
            ProcessBuilder pb = new ProcessBuilder(command);
            // With stderr merged into stdout, the one reader thread drains both streams.
            pb.redirectErrorStream(true);
            p = pb.start();

            // Reads the process output into the result list and signals when done.
            class ClearStdout implements Runnable {
                private Process mProcess;
                private CopyOnWriteArrayList<String> mResult;
                /**
                 * Written in run's finally block and read by the waiting thread, both while
                 * holding this object's lock.
                 */
                private boolean mResultReady;

                public ClearStdout(CopyOnWriteArrayList<String> s, Process p) {
                    mProcess = p;
                    mResult = s;
                    mResultReady = false;
                }

                public void setResultReady(boolean ok) {
                    mResultReady = ok;
                }

                public boolean isResultReady() {
                    return mResultReady;
                }

                @Override
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                        String line = null;
                        while ((line = in.readLine()) != null) {
                            mResult.add(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.log(e.toString());
                    } finally {
                        synchronized (this) {
                            mResultReady = true;
                            notifyAll();
                        }
                    }
                }
            }

            ClearStdout r = new ClearStdout(result, p);
            Thread task = new Thread(r);
            task.start();
            // waitFor returns false if the process is still running after the timeout. Killing it
            // ends its output, so the reader can reach end of stream and raise the flag.
            if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
                Log.log("ADB execution timeout! --> " + timeout);
                p.destroyForcibly();
            }

            // Blocks until the reader has finished, so result holds every line before it is logged
            // and returned. An interrupt is only printed, and the loop keeps waiting.
            synchronized (r) {
                while (!r.isResultReady()) {
                    try {
                        r.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.log(e.toString());
        } finally {
            // Also runs after an IOException, returning whatever lines were collected, which may
            // be none. Blank lines are not logged.
            for (String out : result) {
                if (!out.trim().equals("")) {
                    // For executeSN, index 3 is the first argument after "-s sn". Progress lines
                    // of a pull containing "%]" are kept out of the log but stay in the result.
                    if (command.length > 3 && command[3].equals("pull") &&
                            out.contains("%]")) {
                        continue;
                    } else {
                        Log.log("<<" + out);
                    }
                }
            }
            return result;
        }
    }

    public static long calculateTimeout(long size)
    {
        long timeout = 0, fileSizeMB;

        // Sizes below 1 GiB use fixed steps. For example, 50 MiB falls below 100 MiB and gives 60
        // seconds.
        if (size < 1 * 1024 * 1024)
            timeout = 10;
        else if (size < 10 * 1024 * 1024)
            timeout = 20;
        else if (size < 100 * 1024 * 1024)
            timeout = 60;
        else if (size < 500 * 1024 * 1024)
            timeout = 300;
        else if (size < 1024 * 1024 * 1024)
            timeout = 600;
        else {
            fileSizeMB = size / (1024 * 1024);
            // Integer division truncates to whole MiB before the cast truncates again. For
            // example, 1025 MiB / 1.5 = 683.33, which gives 683 seconds.
            timeout = (long) (fileSizeMB / 1.5);
        }

        return timeout;
    }

}
