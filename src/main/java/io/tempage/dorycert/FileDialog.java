package io.tempage.dorycert;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folders from a start folder: choosing a folder opens it, ".." goes up,
 * choosing a file tells the file listeners. With the directory option on, only folders are listed
 * and a button chooses the folder shown.
 */
public class FileDialog {
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    private final List<DirectorySelectedListener> directoryListeners = new ArrayList<>();
    private final Activity activity;
    private final String fileEndsWith;
    private boolean selectDirectoryOption;
    private File currentPath;

    public FileDialog(Activity activity, File startDir) {
        this(activity, startDir, null);
    }

    /**
     * fileEndsWith null lists every file.
     */
    public FileDialog(Activity activity, File startDir, String fileEndsWith) {
        this.activity = activity;
        this.fileEndsWith = (fileEndsWith == null) ? null : fileEndsWith.toLowerCase();
        this.currentPath = startDir;
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        directoryListeners.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    /**
     * The entries of the current folder: ".." where there is a parent, then the folders (ending in
     * "/"), then the files that match, each sorted by name.
     */
    String[] listEntries() {
        List<String> directories = new ArrayList<>();
        List<String> files = new ArrayList<>();
        File[] children = currentPath.listFiles();
        for (File child : (children == null) ? new File[0] : children) {
            if (child.isDirectory()) {
                directories.add(child.getName() + "/");
            } else if (!selectDirectoryOption
                    && (fileEndsWith == null || child.getName().toLowerCase().endsWith(fileEndsWith))) {
                files.add(child.getName());
            }
        }
        String[] sortedDirectories = directories.toArray(new String[0]);
        String[] sortedFiles = files.toArray(new String[0]);
        Arrays.sort(sortedDirectories);
        Arrays.sort(sortedFiles);
        List<String> entries = new ArrayList<>();
        if (currentPath.getParentFile() != null) {
            entries.add(PARENT_DIR);
        }
        entries.addAll(Arrays.asList(sortedDirectories));
        entries.addAll(Arrays.asList(sortedFiles));
        return entries.toArray(new String[0]);
    }

    public void showDialog() {
        final String[] entries = listEntries();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (DirectorySelectedListener listener : directoryListeners) {
                        listener.directorySelected(currentPath);
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(entries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File chosen = entries[which].equals(PARENT_DIR)
                        ? currentPath.getParentFile() : new File(currentPath, entries[which]);
                dialog.dismiss();
                if (chosen.isDirectory()) {
                    currentPath = chosen;
                    showDialog();
                } else {
                    for (FileSelectedListener listener : fileListeners) {
                        listener.fileSelected(chosen);
                    }
                }
            }
        });
        builder.show();
    }
}
