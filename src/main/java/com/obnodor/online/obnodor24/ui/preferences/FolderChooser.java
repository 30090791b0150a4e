/*
 * Lets the user browse the file system, starting at external storage, and pick a directory.
 * browseTo enters a readable directory, records it as currentDirectory and absPath, and calls fill
 * to rebuild the list. A click either resolves the row's name against absPath or goes up through
 * upOneLevel. The Select button returns absPath, the last directory entered, as the data Uri of a
 * RESULT_OK intent.
 */
package com.obnodor.online.obnodor24.ui.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnodor.online.obnodor24.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderChooser extends ListActivity {
    private List<String> directoryEntries = new ArrayList<String>();
    private File currentDirectory = new File("/");
    private String absPath = "";
    private String externalStorage = Environment.getExternalStorageDirectory().getPath();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_chooser);
        //browse to the root of the external storage
        browseTo(new File(Environment.getExternalStorageDirectory().getPath()));
        Button selectButton = findViewById(R.id.buttonSelect);
        selectButton.setOnClickListener(view -> {
            Intent result = new Intent();
            result.setData(Uri.parse(absPath));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void upOneLevel() {
        // Going up from the external storage directory, or from any sibling of it, jumps straight
        // to "/". With storage at /storage/emulated/0, for example, ".." there opens "/" rather
        // than /storage/emulated.
        if (this.currentDirectory.getParent() != null) {
            if (!this.currentDirectory.getParentFile().equals(new File(externalStorage).getParentFile()))
                this.browseTo(this.currentDirectory.getParentFile());
            else
                this.browseTo(new File("/"));
        }
    }

    private void browseTo(final File aDirectory) {
        // An unreadable target or a plain file shows a toast and leaves the current directory, the
        // list and absPath unchanged.
        if (!aDirectory.canRead()) {
            Toast.makeText(this, R.string.msg_err_read_dir, Toast.LENGTH_LONG).show();
        } else if (aDirectory.isDirectory()) {
            this.currentDirectory = aDirectory;
            fill(aDirectory.listFiles());
            ((TextView)findViewById(R.id.titleManager)).setText(aDirectory.getAbsolutePath());
            absPath = aDirectory.getAbsolutePath();
        } else {
            Toast.makeText(this, R.string.msg_err_read_file, Toast.LENGTH_LONG).show();
        }
    }

    private void fill(File[] files) {
        this.directoryEntries.clear();
        // A directory whose listing fails is shown empty.
        if (files == null)
            files = new File[0];

        // The root has no parent, so it gets no ".." row.
        if (this.currentDirectory.getParent() != null)
            this.directoryEntries.add("..");

        // Directories come first, then files, each group sorted in case-sensitive string order of
        // their full paths; only the names are kept for display.
        List<String> tmp = new ArrayList<>(files.length);
        List<String> listEntry = new ArrayList<>();

        for (File file : files) {
            if (file.isDirectory())
                listEntry.add(file.getAbsolutePath());
        }
        Collections.sort(listEntry);
        tmp.addAll(listEntry);
        listEntry.clear();
        for (File file : files) {
            if (!file.isDirectory())
                listEntry.add(file.getAbsolutePath());
        }
        Collections.sort(listEntry);
        tmp.addAll(listEntry);

        for (String currentFile : tmp) {
            File file = new File(currentFile);
            this.directoryEntries.add(file.getName());
        }

        ArrayAdapter<String> directoryList = new ArrayAdapter<>(this, R.layout.folder_chooser_row, directoryEntries);

        this.setListAdapter(directoryList);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final String selectedFileString = this.directoryEntries.get(position);
        if (selectedFileString.equals("..")) {
            this.upOneLevel();
        } else {
            // Rows hold bare names, so the path is rebuilt from absPath. At the root this gives
            // "//name", which File normalizes to a single slash.
            File clickedFile = new File(absPath + "/" + selectedFileString);
            this.browseTo(clickedFile);
        }
    }
}
