// Stand-in for MaterialFilePicker's builder: starts the file picker screen for a result.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {

    private Activity mActivity;
    private String mRootPath;
    private Pattern mFileFilter;
    private int mRequestCode;

    public MaterialFilePicker withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public MaterialFilePicker withRootPath(String rootPath) {
        mRootPath = rootPath;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern pattern) {
        mFileFilter = pattern;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(mActivity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_START_PATH, mRootPath);
        if (mFileFilter != null) {
            intent.putExtra(FilePickerActivity.ARG_FILTER, mFileFilter.pattern());
        }
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
