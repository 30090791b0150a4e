/*
 * Compares two scan trees by walking them recursively side by side, matching entries by class and
 * name, and builds a new tree of IStateItem marks. Directories are compared before they are
 * marked, so a directory's mark can depend on its children's marks. The input trees are only read.
 */
package com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem;

import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.ILogicItem;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.LogicDir;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem.LogicFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatesLogic {

    /**
     * Gives the items of the new scan, each marked against the old scan: one missing there is
     * ADDED, a file whose size or date changed and a directory with any change inside are
     * MODIFIED, the rest NONE. Items only in the old scan follow, marked REMOVED.
     */
    public static ArrayList<IStateItem> getDifferences(LogicDir oldDir, LogicDir newDir) {
        return compare(oldDir.getFiles(), newDir.getFiles());
    }

    /**
     * For each new item, finds its old counterpart and recurses into directories, then appends
     * each old item missing from the new list as REMOVED. Example: old [a.txt of 10 bytes], new
     * [a.txt of 12 bytes, dir b] gives a.txt MODIFIED, b ADDED.
     */
    private static ArrayList<IStateItem> compare(List<ILogicItem> oldList, List<ILogicItem> newList) {
        ArrayList<IStateItem> res = new ArrayList<>();
        for (ILogicItem item : newList) {
            ILogicItem old = find(oldList, item);
            EState state = old == null ? EState.ADDED : EState.NONE;
            List<IStateItem> children = new ArrayList<>();
            // find matches on class, so when item is a LogicDir, old is one too, and in the else
            // branch both are LogicFile, which keeps the casts valid.
            if (item instanceof LogicDir) {
                // A new directory is compared against an empty list, so everything inside it comes
                // back ADDED. The directory itself stays ADDED, because the loop below upgrades
                // only when old exists.
                children = compare(old == null ? new ArrayList<>() : ((LogicDir) old).getFiles(),
                        ((LogicDir) item).getFiles());
                for (IStateItem child : children) {
                    if (old != null && child.getState() != EState.NONE)
                        state = EState.MODIFIED;
                }
            } else if (old != null && (((LogicFile) old).size != ((LogicFile) item).size
                    || ((LogicFile) old).lastModified != ((LogicFile) item).lastModified)) {
                state = EState.MODIFIED;
            }
            res.add(new StateItem(state, item, children));
        }
        for (ILogicItem old : oldList) {
            // A removed directory gets no children, so its contents are not listed one by one.
            if (find(newList, old) == null)
                res.add(new StateItem(EState.REMOVED, old, new ArrayList<>()));
        }
        return res;
    }

    /**
     * A linear search on exact class and name, so a file and a directory sharing a name never
     * match. With duplicate names the first one wins.
     */
    private static ILogicItem find(List<ILogicItem> list, ILogicItem item) {
        for (ILogicItem other : list) {
            if (other.getClass() == item.getClass() && other.getName().equals(item.getName()))
                return other;
        }
        return null;
    }

    /**
     * An immutable mark pairing a scanned item with its state and child marks. Files and removed
     * items carry an empty child list.
     */
    private static class StateItem implements IStateItem {
        private final EState state;
        private final ILogicItem item;
        private final List<IStateItem> files;

        StateItem(EState state, ILogicItem item, List<IStateItem> files) {
            this.state = state;
            this.item = item;
            this.files = files;
        }

        public EState getState() { return state; }
        public boolean isFile() { return item instanceof LogicFile; }
        public List<IStateItem> getFiles() { return files; }
        public File getFile() { return item.getFile(); }
        public String getName() { return item.getName(); }
    }
}
