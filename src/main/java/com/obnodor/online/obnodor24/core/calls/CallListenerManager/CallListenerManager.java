package com.obnodor.online.obnodor24.core.calls.CallListenerManager;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.ILogicItem;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.LogicDir;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.LogicFile;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem.EState;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem.IStateItem;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem.StatesLogic;
import com.obnodor.online.obnodor24.core.calls.service.SimpleCall;

import dev.gardetia.lib.util.LibUtil;
import dev.gardetia.lib.util.Logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the file a separate recording program wrote for a call. It compares a directory scan taken
 * before the call with one taken after it.
 */
public class CallListenerManager {
    private static String dirRecords;
    private static boolean bCustomRecord;
    private static boolean bProcessing = false;
    private static final Object bProcessingLock = new Object();
    private static final int MAX_RECURSE_LEVEL = 2;
    private static CallListenerManager instance;
    public static CallListenerManager instance() {
        if (instance == null) {
            instance = new CallListenerManager();
        }
        return instance;
    }
    private static LogicDir snapshot;

    public static void init() {
        instance(); // --> call constructor to init if not
        onChangePath();
    }

    public static boolean isCustomRecording() {
        return bCustomRecord;
    }

    /**
     * Re-reads the recording settings. A new baseline snapshot is scanned in the background only
     * when custom recording is on.
     */
    public static void onChangePath() {
        bCustomRecord = MySettings.getBool("recordUseDifferentProgram", false);
        dirRecords = MySettings.getString("recordDifferentProgramPath", "");
Logger.w("changed path to " + dirRecords);

        if (bCustomRecord) {
            LibUtil.createAsyncTask()
                    .runnable(() -> {
                        // Replacing the snapshot and the comparison in onEndCall both hold
                        // bProcessingLock, so neither sees a half-built scan.
                        synchronized (bProcessingLock) {
                            bProcessing = true;
                            snapshot = scanDir(new File(dirRecords));
                            bProcessing = false;
                        }
                        return true;
                    }).start();
        }
    }

    /**
     * Unlike onChangePath, this rescans whether or not custom recording is on. onEndCall compares
     * against whichever snapshot was taken last.
     */
    public static void makeSnapshot() {
        LibUtil.createAsyncTask()
            .runnable(() -> {
                synchronized (bProcessingLock) {
                    bProcessing = true;
                    snapshot = scanDir(new File(dirRecords));
                    bProcessing = false;
                }
                return true;
            }).start();
    }

    /**
     * Runs in the background. Each path below ends in exactly one callback: onAdd with
     * call.filePath set, or onRemove.
     */
    public static void onEndCall(SimpleCall call, IDecision callback) {
Logger.w("10");
        // how to distinguish what file is record of this call?
        // function have to find any changes in directory, that has files.
        // records.size() == 0 -> no file was written. abort.
        // records.size() == 1 -> bingo!
        // records.size() > 1  -> filter by "last modified", then by duration;

        LibUtil.createAsyncTask()
            .runnable(() -> {
                ArrayList<IStateItem> changes;
Logger.w("12");
                synchronized (bProcessingLock) {
Logger.w("13");
                    bProcessing = true;
Logger.w("14");
                    LogicDir files = scanDir(new File(dirRecords));
Logger.w("15");
                    // Holds only added or modified audio files. It is null when dirRecords is
                    // unset.
                    changes = findChanges(snapshot, files);
Logger.w("16");
                    bProcessing = false;
                }
Logger.w("18");

                Logger.w("SNAPSHOT #1");
                for (ILogicItem item : snapshot.getFiles()) {
                    Logger.w("item = " + item.getName());
                }
                // This second scan runs outside the lock and is used only for the log.
                LogicDir tempDir = scanDir(new File(dirRecords));
                Logger.w("SNAPSHOT #2");
                for (ILogicItem item : tempDir.getFiles()) {
                    Logger.w("item = " + item.getName());
                }
                if (changes == null) {
Logger.w("17");
                    callback.onRemove(call);
                    return true;
                }

                if (changes.size() == 0){
Logger.w("17");
                    callback.onRemove(call);
                    return true;
                }
                if (changes.size() == 1){
                    call.filePath = changes.get(0).getFile().getPath();
                    callback.onAdd(call);
                    return true;
                }
                // более одного файла в списке
                // сложноватый вариант
                // один плохой момент - тут идет переоткрытие каждого файла когда определяется его длительность
                // может очень сильно подтормаживать на куче файлов и большой очереди
                long delta = 0;
                {
                    // Call length in ms, e.g. a call from 14:00:00 to 14:02:30 gives 150000.
                    delta = call.timeEnd.getTime() - call.timeStart.getTime();
                }
                // Keeps files modified within 10 s of the call end, bounds excluded. For an end
                // time t, that is t-9999 to t+9999.
                ArrayList<IStateItem> tempByDate = filterByLastModified(changes, call.timeEnd.getTime(), 10000l);
                ArrayList<IStateItem> candidates = tempByDate;
                if (tempByDate.size() == 1) {
                    call.filePath = tempByDate.get(0).getFile().getPath();
                    callback.onAdd(call);
                    return true;
                }
                // If no file matches by time, the duration filter runs over all changed files
                // instead.
                if (tempByDate.size() == 0) {
                    // по дате ничего не нашли - идем другим путем
                    // остается проверка по длительности
                    candidates = changes;
                }
                // Keeps files whose duration is within 10 s of the call length. For 150000 that is
                // 140001 to 159999 ms. Every candidate file is opened to read its metadata.
                ArrayList<IStateItem> tempByDuration = filterByDuration(candidates, delta, 10000l);
                if (tempByDuration.size() == 1) {
                    call.filePath = tempByDuration.get(0).getFile().getPath();
                    callback.onAdd(call);
                    return true;
                }
                if (tempByDuration.size() != 0) {
                    // если более 1 - берем последний
                    call.filePath = tempByDuration.get(tempByDuration.size()-1).getFile().getPath();
                    Logger.e("We founded " + tempByDuration.size() + " records, but took last. Call = " + call.toString());
                    callback.onAdd(call);
                    return true;
                }
                if (tempByDuration.size() == 0) {
                    Logger.e("We founded " + tempByDuration.size() + " differences. [2nd case]");
                    for (IStateItem temp : changes) {
                        Logger.e("temp.item = " + temp.getName());
                    }
                    // Only reached with two or more time matches, since a single match returned
                    // earlier. With no time match the call is removed.
                    if (tempByDate.size() > 0) {
                        Logger.e("but took last tempByDate. Path: " + tempByDate.get(tempByDate.size()-1).getName());
                        call.filePath = tempByDate.get(tempByDate.size()-1).getFile().getPath();
                        callback.onAdd(call);
                        return true;
                    }
                    callback.onRemove(call);
                    return true;
                }
                return true;
            }).onDone(result -> {
            })
            .start();
        Logger.w("11");
    }

    private static void do_nothing() {

    }

    //################### THREAD METHODS ###################

    private static LogicDir scanDir(final File file) {
        // If listing fails (missing path, not a directory, unreadable), an empty dir is returned,
        // so the comparison sees no files.
        LogicDir dir = new LogicDir(file);
        File[] list = file.listFiles();
        if (list == null) {
            return dir;
        }
        scanDir(dir, list);
        return dir;
    }

    /**
     * Recurses into every subdirectory with no depth limit. Only files that pass
     * checkFileExtension are kept, but every subdirectory is added, even one with no matching
     * files.
     */
    private static void scanDir(LogicDir parent, final File[] list) {

        for (File temp : list) {
            if (temp.isDirectory()) {
                parent.add(scanDir(temp));
            } else {
                if (checkFileExtension(temp.getName()))
                    parent.add(new LogicFile(temp));
            }
        }
    }

    /**
     * Changed files more than MAX_RECURSE_LEVEL directory levels below the compared list are left
     * out of the result.
     */
    private static ArrayList<IStateItem> findChanges(final LogicDir oldValue, final LogicDir newValue) {
        if (dirRecords == null) {
            Logger.e("path not set!");
            return null;
        }

        ArrayList<IStateItem> differences = null;
        try {

            Logger.iocf("findChanges run");

            differences = StatesLogic.getDifferences(oldValue, newValue);

            return getDifferences(differences, MAX_RECURSE_LEVEL);

        } catch (Exception ex) {
            Logger.eocf(ex);
        }

        return differences;
    }

    private static ArrayList<IStateItem> filterByLastModified(ArrayList<IStateItem> files, long timeEnd, long threshold) {
        ArrayList<IStateItem> res = new ArrayList<>();
        for (IStateItem oItemFile : files) {
            File temp = oItemFile.getFile();
            if ((temp.lastModified() > timeEnd - threshold) &&
                (temp.lastModified() < timeEnd + threshold)) {
                res.add(oItemFile);
            }
        }
        return res;
    }
    private static ArrayList<IStateItem> filterByDuration(ArrayList<IStateItem> files, long timeDelta, long threshold) {
        ArrayList<IStateItem> res = new ArrayList<>();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        for (IStateItem oItemFile : files) {
            Uri uri = Uri.parse(oItemFile.getFile().getPath());
            mmr.setDataSource(MySettings.getContext(), uri);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file without a duration yet, such as one still being written, is no match.
            if (durationStr == null)
                continue;
            long duration = Integer.parseInt(durationStr);
            if (duration > timeDelta - threshold &&
                duration < timeDelta + threshold) {
                res.add(oItemFile);
            }
        }
        try {
            mmr.release();
        } catch (IOException e) {
            Logger.e(e);
        }
        return res;
    }

    /**
     * Flattens the change tree into a list of changed files. Items in any state other than ADDED
     * or MODIFIED are skipped. At level 0, files are still collected but subdirectories are not
     * entered.
     */
    private static ArrayList<IStateItem> getDifferences(final List<IStateItem> collection, final int recursionLevel){
        boolean doRecurse = (recursionLevel > 0);

        final ArrayList<IStateItem> differenceList = new ArrayList<>();

        for (final IStateItem file : collection) {

            if (file.getState() != EState.NONE) {

                if (file.getState() == EState.ADDED || file.getState() == EState.MODIFIED) {
                    if (!file.isFile()) {
                        if (doRecurse) {
                            differenceList.addAll(getDifferences(file.getFiles(), recursionLevel - 1));
                        }
                    } else {
                        differenceList.add(file);
                    }
                }
            }
        }

        return differenceList;
    }

    /**
     * Matches only the text after the last dot, and the match is case-sensitive. "a.b.m4a" passes;
     * "call.MP3", "noext" and "file." fail, since the trailing empty part is dropped by split.
     */
    private static boolean checkFileExtension(final String filename) {
        if (filename == null) {
            return false;
        }

        final String filepaths[] = filename.split("\\.");
        final String extension_of_file;
        if (filepaths.length > 1) {
            extension_of_file = filepaths[filepaths.length-1];
        }
        else {
            return false;
        }

        final String[] additional_extensions = new String[]{
                "aac",
                "aac2",
                "3gp",
                "amr",
                "wav",
                "mp3",
                "m4a",
        };

        for (int i = 0; i < additional_extensions.length; i++) {
            if (additional_extensions[i].equals(extension_of_file)) {
                return true;
            }
        }
        return false;
    }

    //################### /THREAD METHODS ###################

    //################### INTERFACE ###################

    public interface IDecision {
        void onAdd(SimpleCall call);
        void onRemove(SimpleCall call);
    }
    //################### /INTERFACE ###################
}
