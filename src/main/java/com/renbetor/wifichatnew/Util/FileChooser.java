/*
 * Shows one folder at a time in a list dialog, starting at the external storage root. It keeps two
 * parallel lists: entries holds the File for each row and the adapter holds its label, so a tapped
 * position maps straight to its File. Tapping ".." or a folder calls open to reload both lists;
 * tapping a file reports it and closes the dialog. The listener must be set before show, because
 * every callback path calls it without a null check. Callers check isPermissionGranted first and
 * call requestPermission otherwise.
 */
package com.renbetor.wifichatnew.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folders of the external storage and hands the chosen file to its
 * listener. Folders open when chosen; the ".." entry goes up to the parent folder.
 */
public class FileChooser extends DialogFragment {

    private static final String PARENT = "..";
    /**
     * The request code the activity receives back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1;

    public interface FileChooserListener {
        void onDirectoryChosen(File file);

        void onFileChosen(File file);

        void onCancel();
    }

    private FileChooserListener listener;
    private boolean showHidden = false;
    private File folder = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static boolean isPermissionGranted(Activity activity) {
        // Checks only read access, while requestPermission asks for write access as well.
        return activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity) {
        // Below Android 6.0 storage permissions are granted at install, so there is nothing to
        // request at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    public void setOnChosenListener(FileChooserListener listener) {
        this.listener = listener;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                // The parent row is matched by its label, so going up does not call
                // onDirectoryChosen even though the parent is a directory too.
                if (PARENT.equals(adapter.getItem(position))) {
                    open(file);
                } else if (file.isDirectory()) {
                    listener.onDirectoryChosen(file);
                    open(file);
                } else {
                    listener.onFileChosen(file);
                    // Dismissing from code does not call onCancel, so a chosen file is reported
                    // only through onFileChosen.
                    dismiss();
                }
            }
        });
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(folder.getAbsolutePath())
                .setView(list)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .create();
        // Called before the dialog is attached, so getDialog is still null during this call and
        // the title comes from the builder instead.
        open(folder);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }

    private void open(File dir) {
        folder = dir;
        entries.clear();
        adapter.clear();
        // At the filesystem root getParentFile is null, so no ".." row is added.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add(PARENT);
        }
        // listFiles returns null when the folder cannot be read, which leaves only the ".." row.
        File[] files = dir.listFiles();
        if (files != null) {
            // File compares by path string, so the order is case-sensitive; for example "Zed"
            // sorts before "abc".
            Arrays.sort(files);
            for (File file : files) {
                // On Android isHidden means the name starts with a dot.
                if (showHidden || !file.isHidden()) {
                    entries.add(file);
                    // The trailing "/" marks folders in the label only; entries keeps the File
                    // itself.
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        if (getDialog() != null) {
            getDialog().setTitle(dir.getAbsolutePath());
        }
    }
}
