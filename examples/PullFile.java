/*
 * Copies one device file (args[0]) to a local path (args[1]) from each ready adb device. It reads
 * the file's byte size with stat first, so the pull gets a size-based timeout.
 */
import com.mediatek.logng.AdbAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class PullFile {

    public static void main(String[] args) {
        String remote = args[0];
        String local = args[1];
        for (String line : AdbAdapter.execute(new ArrayList<String>(Arrays.asList("devices")))) {
            // Only lines ending in a tab then "device" name a usable device; all other lines are
            // skipped.
            if (!line.endsWith("\tdevice")) {
                continue;
            }
            String sn = line.substring(0, line.indexOf('\t'));
            long size = Long.parseLong(AdbAdapter.executeSN(sn,
                    new ArrayList<String>(Arrays.asList("shell", "stat", "-c", "%s", remote))).get(0).trim());
            AdbAdapter.executeSN(sn, new ArrayList<String>(Arrays.asList("pull", remote, local)),
                    AdbAdapter.calculateTimeout(size));
        }
    }
}
