// Stand-in for MaterialFilePicker's picker screen: lists folders and matching files, returns the tapped file's path.
package com.nbsp.materialfilepicker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends ListActivity {

    public static final String ARG_START_PATH = "arg_start_path";
    public static final String ARG_FILTER = "arg_filter";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private final List<File> mFiles = new ArrayList<>();
    private Pattern mFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filter = getIntent().getStringExtra(ARG_FILTER);
        mFilter = filter != null ? Pattern.compile(filter) : null;
        String start = getIntent().getStringExtra(ARG_START_PATH);
        show(new File(start != null ? start : "/"));
    }

    private void show(File dir) {
        mFiles.clear();
        File[] all = dir.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isDirectory() || mFilter == null || mFilter.matcher(f.getName()).matches()) {
                    mFiles.add(f);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (File f : mFiles) {
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        setTitle(dir.getAbsolutePath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getPath()));
            finish();
        }
    }
}
