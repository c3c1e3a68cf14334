/*
 * Moves backup data between the app's private data folder, external storage and a temporary
 * staging folder on external storage. Files to back up are copied into the staging folder under a
 * "private" or "public" subfolder. A zip stream can be unpacked into the same folder after wiping
 * it, and the "private" branch can then be copied back into the app's data folder.
 * getTmpFolderPath resolves and creates the staging folder for every staging operation. Copy
 * errors are returned as Exception values rather than thrown.
 */
package jp.co.velbemex.android.library.backup.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velbemex.backuplibrary.R;

/**
 * バックアップ・リストアに関係するファイルの操作 
 * 
 */
public class BackupFileManager {

    private static final String TAG = "BackupFileManager";

    /**
     * バックアップファイルを一時格納する場所
     */
    // SD＞ベースフォルダ＞BACKUP＞tmp
    private static final String BASE_FOLDER_PATTERN = Environment.getExternalStorageDirectory() + File.separator + "%1$s" + File.separator;
    /**
     * BACKUP/ and tmp/ are appended to the formatted base pattern, external storage/<base>/, whose
     * %1$s takes the backup_base_folder_name string.
     */
    private static final String BACKUP_FOLDER_NAME = "BACKUP" + File.separator;
    private static final String BACKUP_TMP_FOLDER_NAME = "tmp" + File.separator;

    /**
     * Supplies the app data folder (the parent of getFilesDir), used both to classify files as
     * private and to restore them.
     */
    private Context mContext;

    public BackupFileManager(Context context) {
        mContext = context;
    }

    /**
     * private側ファイルを復旧する
     * @return エラーが発生した場合、その例外を返す
     */
    public Exception restoreTmpFolder() {
        File tmpFolder = new File(getTmpFolderPath(mContext));
        File[] tmpParentFiles = tmpFolder.listFiles();
        // Only a top-level entry named "private" is copied back, recursively and with its relative
        // path kept, into the app data folder; a "public" entry is left in place. The first failed
        // copy stops the restore and is returned, and files copied before it stay.
        for (File tmpFile : tmpParentFiles) {
            if (tmpFile.getName().equals("private")) {
                Exception retException = transferApplicationDataFile(tmpFile, "");
                if (retException != null) {
                    return retException;
                }
            }
        }
        return null;
    }

    /**
     * 引数のファイルを一時フォルダに保存する
     * 
     * @param srcFileList 保存ファイルリスト
     * @return エラーが発生した場合、その例外を返す
     */
    public Exception saveTmpFolder(List<File> srcFileList) {
        Exception retException = null;
        File tmpDataFolder = new File(getTmpFolderPath(mContext));
        if (!tmpDataFolder.exists()) {
            tmpDataFolder.mkdirs();
        }
        for (File srcFile : srcFileList) {
            String outputFilePath;
            String appFolderPath = mContext.getFilesDir().getParent();
            // Paths containing the app data folder go under tmp/private with that prefix stripped,
            // and all others go under tmp/public with the external storage root stripped. Example:
            // with data folder /data/data/app, /data/data/app/databases/a.db becomes
            // <tmp>private/databases/a.db, the layout restoreTmpFolder later reverses.
            if (srcFile.getPath().indexOf(appFolderPath) != -1) {
                String purePath = srcFile.getPath().replace(appFolderPath, "");
                outputFilePath = getTmpFolderPath(mContext) + "private" + purePath;
            } else {
                String purePath = srcFile.getPath().replace(Environment.getExternalStorageDirectory().getPath(), "");
                outputFilePath = getTmpFolderPath(mContext) + "public" + purePath;
            }
            File outputFile = new File(outputFilePath);
            // Parent folders must exist before the copy opens the target for writing.
            outputFile.getParentFile().mkdirs();
            retException = transferFile(srcFile.getPath(), outputFilePath);
            // Stops at the first failed copy and returns it; files already staged stay in the tmp
            // folder.
            if (retException != null) {
                break;
            }
        }
        return retException;
    }

    /**
     * 指定されたファイルを再帰的に削除する
     * 
     * @param root
     */
    public static final void clean(File root) {
        if (root == null) {
            return;
        }
        if (!root.exists()) {
            return;
        }
        if (root.isFile()) {
            if (root.exists()) {
                // A failed delete is deferred with deleteOnExit instead of being reported, so the
                // caller cannot tell whether the tree is gone.
                if (!root.delete()) {
                    root.deleteOnExit();
                }
            }
        } else {
            // Children are removed depth first, so the directory is empty by the time its own
            // delete runs.
            File[] list = root.listFiles();
            int length = list.length;
            for (int i = 0; i < length; i++) {
                clean(list[i]);
            }
            if (root.exists()) {
                if (!root.delete()) {
                    root.deleteOnExit();
                }
            }
        }
    }

    /**
     * tmpフォルダ以下を削除する
     */
    public static void cleanTmpFolder(Context context) {
        File tmpFolder = new File(getTmpFolderPath(context));
        if (tmpFolder.exists()) {
            clean(tmpFolder);
        }
    }

    /**
     * 指定されたInputStreamの内容をtmpフォルダに解凍する
     * 
     * @param context Context
     * @param srcInputStream 解凍元のInputStream
     * @return 解凍した結果、エラーが発生した場合はFalseを返し、つつがなく終了すればTrueを返す。 
     */

    public static boolean extractZip(Context context, InputStream srcInputStream) {
        boolean ret = true;
        ZipInputStream in = null;
        BufferedOutputStream out = null;

        File tmpFolder = new File(getTmpFolderPath(context));

        // The tmp folder is wiped and recreated first, so after extraction it holds only this
        // archive's entries.
        if (tmpFolder.exists()) {
            clean(tmpFolder);
        }
        tmpFolder.mkdirs();

        try {
            /* zipの取得 */
            in = new ZipInputStream(srcInputStream);

            ZipEntry zipEntry = null;

            /* zip内のエントリをループ */
            while ((zipEntry = in.getNextEntry()) != null) {

                /* エントリ名からファイルオブジェクトを作成 */
                File newfile = new File(zipEntry.getName());

                /* 解凍先がtmpフォルダの外を指すエントリは飛ばす */
                File targetFile = new File(tmpFolder.getPath() + "/" + zipEntry.getName());
                // Each entry path is resolved canonically, and any entry that would land outside
                // the tmp folder, such as "../x", is skipped rather than written.
                if (!targetFile.getCanonicalPath().startsWith(tmpFolder.getCanonicalPath() + File.separator)) {
                    in.closeEntry();
                    continue;
                }

                String parent = "";
                // Entry names may carry subfolders, such as "private/databases/a.db"; the matching
                // folders under tmp are created before the file is opened.
                if (newfile.getParent() != null) {
                    parent = newfile.getParent() + "/";

                    /* 解凍先のディレクトリが無ければ作成 */
                    File parentfolder = new File(tmpFolder.getPath() + "/" + parent);
                    if (!parentfolder.exists()) {
                        parentfolder.mkdirs();
                    }
                }

                /* FileOutputStreamの取得 */
                out = new BufferedOutputStream(new FileOutputStream(tmpFolder.getPath() + "/" + parent + newfile.getName()));
                /* バッファを作成 */
                byte[] buffer = new byte[1024];
                int len = 0;
                /* 読み込み */
                while ((len = in.read(buffer)) != -1) {
                    // Each entry gets its own output, which is closed before the next entry is
                    // read, so only one file is open at a time. The finally block closes whatever
                    // remains open if a read or write fails midway.
                    out.write(buffer, 0, len);
                }

                /* Entryを閉じる */
                in.closeEntry();            

                /* ストリームを閉じる */
                out.close();    
            }

            /* ストリームを閉じる */
            srcInputStream.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Any I/O failure turns the result to false; files extracted before the failure stay
            // in tmp.
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            /* エラー時もストリームを閉じる */
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 一時フォルダ内のファイルをアプリケーションのデータフォルダにコピーする
     * 
     * @param dataFolder コピー元のフォルダ
     * @param parentFolderName データフォルダからの相対フォルダ名
     * @return コピー中にエラーが発生した場合、その例外を返す
     */
    private Exception transferApplicationDataFile(File dataFolder, String parentFolderName) {
        Exception retException = null;

        // Recurses into subfolders, appending "name/" to parentFolderName. For example,
        // tmp/private/databases/a.db is copied to <data folder>/databases/a.db. The loop breaks on
        // the first error, including one returned from a nested call.
        File[] dataSubFolders = dataFolder.listFiles();
        for (int i = 0; i < dataSubFolders.length; i++) {
            if (dataSubFolders[i].isDirectory()) {
                retException = transferApplicationDataFile(dataSubFolders[i], parentFolderName + dataSubFolders[i].getName() + "/");
            } else {

                // Creates the target folder on demand so the copy can open the file inside it.
                File parentFolder = new File(mContext.getFilesDir().getParent() + File.separator + parentFolderName);
                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
                retException = transferFile(dataSubFolders[i].getPath(), mContext.getFilesDir().getParent() + File.separator + parentFolderName + dataSubFolders[i].getName());
            }
            if (retException != null) {
                break;
            }
        }
        return retException;
    }

    /**
     * 指定されたファイルをコピーする
     * 
     * @param src コピー元のファイルパス
     * @param target コピー先のファイルパス
     * @return コピーの結果、エラーが発生した場合は例外を返す 
     */

    private Exception transferFile(String src, String target) {
        Exception retException = null;
        FileChannel channelSource = null;
        FileChannel channelTarget = null;

        LogWriter.d(TAG, "transferFile src=" + src + " target=" + target);

        File outputFile = new File(target);
        // An existing target is deleted first, so the copy replaces the file instead of writing
        // into it.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        try {
            channelSource = new FileInputStream(src).getChannel();
            channelTarget = new FileOutputStream(outputFile).getChannel();

            // Copies the source through file channels, from offset 0 to its size at this moment.
            channelSource.transferTo(0, channelSource.size(), channelTarget);
        } catch (FileNotFoundException e) {
            // Errors are returned to the caller instead of thrown. Each channel that was opened is
            // closed in the finally block, even if opening the second one failed.
            retException = e;
            e.printStackTrace();
        } catch (IOException e) {
            retException = e;
            e.printStackTrace();
        } finally {
            if (channelSource != null) {
                try {
                    channelSource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (channelTarget != null) {
                try {
                    channelTarget.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retException;

    }

    /**
     * ファイルサイズ取得(byte)
     * 
     * @param srcFileList 対象ファイルのリスト
     * @return srcFileListのファイルサイズの合計
     */
    public static long getTotalFileSize(List<File> srcFileList) {
        long size = 0;
        for (File file : srcFileList) {
            // File.length() gives 0 for a missing file, so an absent entry adds nothing to the
            // total.
            size = size + file.length();
        }
        return size;
    }

    /**
     * ファイルサイズ取得(byte)
     * 
     * @param srcFileList 対象ファイルの名前(string)のリスト
     * @return srcFileListのファイルサイズの合計
     */
    public static long getTotalFileSizeByName(List<String> srcFileList) {
        long size = 0;
        for (String fileName : srcFileList) {
            // Each name is treated as a path; a missing file counts as 0 bytes.
            File file = new File(fileName);
            size = size + file.length();
        }
        return size;
    }

    /**
     * アプリに直接保存されたファイルリストを取得
     * 
     * @param context Context
     * @return バックアップ対象ファイルのリスト
     */
    public static ArrayList<String> getBackupFileList(Context context) {
        ArrayList<String> backupFileList = new ArrayList<String>();

        // データベースファイル(databases直下)
        File databaseFolder = context.getDatabasePath("dummy").getParentFile();
        // getDatabasePath is called with a placeholder name only to locate the databases folder;
        // its direct entries are listed, not recursed.
        File[] databaseFiles = databaseFolder.listFiles();
        // listFiles gives null when the folder is absent; that group is then skipped, and the list
        // may come back empty.
        if (databaseFiles != null) {
            for (int i=0; i<databaseFiles.length; i++) {
                backupFileList.add(databaseFiles[i].getPath());
            }
        }

        // 設定ファイル(shared_prefs)
        File preferenceFolder = new File(context.getFilesDir().getParent(), "shared_prefs");
        LogWriter.d(TAG, "preferenceFolder=" + preferenceFolder.getPath());
        // shared_prefs sits beside the files folder inside the app data folder, and its entries
        // are added the same way.
        File[] preferenceFiles = preferenceFolder.listFiles();
        if (preferenceFiles != null) {
            for (int i=0; i<preferenceFiles.length; i++) {
                backupFileList.add(preferenceFiles[i].getPath());
            }
        }

        return backupFileList;
    }

    // tmpフォルダーのパスを取得する
    public static String getTmpFolderPath(Context context) {
        // Example: with base name "App" the result is <external storage>/App/BACKUP/tmp/. It
        // always ends in a separator, so callers append relative names directly.
        String baseFolderPath = String.format(BASE_FOLDER_PATTERN, context.getString(R.string.backup_base_folder_name));
        String tmpFolderPath = baseFolderPath + BACKUP_FOLDER_NAME + BACKUP_TMP_FOLDER_NAME;

        File tmpDataFolder = new File(tmpFolderPath);
        // The folder is created as a side effect, so any caller that receives this path can write
        // into it.
        if (!tmpDataFolder.exists()) {
            tmpDataFolder.mkdirs();
        }

        return tmpFolderPath;
    }

    // SDへのバックアップを保存するパスを取得する
    public static String getBackupSdcardPath(Context context) {
        // Returns the BACKUP folder, the parent of tmp, without creating it.
        String baseFolderPath = String.format(BASE_FOLDER_PATTERN, context.getString(R.string.backup_base_folder_name));
        String backupFolderPath = baseFolderPath + BACKUP_FOLDER_NAME;
        return backupFolderPath;
    }
}
