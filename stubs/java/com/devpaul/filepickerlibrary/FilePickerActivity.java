// Stand-in for FilePickerActivity of the file picker library com.devpaul.filepickerlibrary (no
// reachable registry serves it); only what the app uses. Built in code: it must not use the app's R.
package com.devpaul.filepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the folders (first) and files of a folder under external storage; a tap on a folder opens
 * it, ".." goes up (never above external storage), a tap on a file finishes with RESULT_OK and
 * the file's absolute path in the extra "fileExtraPath". The caller's extras are not used.
 */
public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {

    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    private void open(File dir) {
        setTitle(dir.getAbsolutePath());
        files.clear();
        adapter.clear();
        if (!dir.equals(root)) {
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : children) {
                files.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("fileExtraPath", file.getAbsolutePath()));
            finish();
        }
    }
}
