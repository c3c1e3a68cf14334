/*
 * Runs a cloud backup off the UI thread. The listed files are staged into the tmp folder, the tmp
 * folder is zipped into a .eba file in the BACKUP folder, and the zip is uploaded to the Drive
 * backup folder and then deleted locally. Each step yields -1 for success or an ErrorId.
 * onPostExecute uses that code to open the end screen with the zip path or to show the error
 * dialog. The context must be an Activity, since it is cast to one there.
 */
package jp.co.velbemex.android.library.backup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velbemex.android.library.backup.CloudBackupEndActivity;
import jp.co.velbemex.backuplibrary.R;

/**
 * クラウドバックアップ実行クラス
 * 
 */
public class CloudBackupTask extends AsyncTask<Integer, Integer, Integer> {
	
	private static final String TAG = "CloudBackupTask";
	
	/**
	 * バックアップ対象ファイルのリスト
	 */
	private List<String> mBackupFileList;
	
	/**
	 * コンテキスト
	 */
	private Context mContext;
	
	/**
	 * ドライブサービス
	 */
	private Drive mDriveService;
	
	/**
	 * Googleアカウント
	 */
	private GoogleAccountCredential mGoogleAccountCredential;
	
	private String mBackupFileName;
	private String mZipFilePath;


	public CloudBackupTask(Drive service, GoogleAccountCredential credential, List<String> backupFileList, Context context, String backupFileName) {
		mDriveService = service;
		mGoogleAccountCredential = credential;
		mBackupFileList = backupFileList;
		mContext = context;
		mBackupFileName = backupFileName;
		// Example: backup name "data" gives <external storage>/<base>/BACKUP/data.eba. The zip
		// sits beside tmp, not inside it, so it is never packed into itself.
		mZipFilePath = BackupFileManager.getBackupSdcardPath(mContext) + mBackupFileName + ".eba";
	}

	@Override
	protected Integer doInBackground(Integer... arg0) {
		// バックアップ対象ファイルをtmpフォルダに保存
		List<File> backupFileObjectList = new ArrayList<File>();
		for(int i=0; i<mBackupFileList.size(); i++) {
			backupFileObjectList.add(new File(mBackupFileList.get(i)));
		}
		
		// Drive格納ファイル作成
		BackupFileManager fileManager = new BackupFileManager (mContext); 
		// A staging failure returns the upload error code without running the zip or upload steps.
		Exception error = fileManager.saveTmpFolder(backupFileObjectList);
		
		if (error != null) {
			return BackupErrorDialogCreater.ErrorId.FAILED_DRIVE_UPLOAD;
		} else {
			try {
				zipFileMake(BackupFileManager.getTmpFolderPath(mContext), mZipFilePath);		
			} catch (Exception e) {
				e.printStackTrace();
				// If zipping fails, the staged copies are removed before the error code is
				// returned.
				BackupFileManager.cleanTmpFolder(mContext);
				return BackupErrorDialogCreater.ErrorId.FAILED_DRIVE_UPLOAD;
			}
			
			int errorCode = uploadGoogleDrive();
			return errorCode;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// -1 is the success code and differs from every ErrorId; any other result is passed to
		// showDialog as the dialog id.
		if (result.intValue() == -1) {
			// バックアップ完了
			Intent intent = new Intent(mContext, CloudBackupEndActivity.class);
			intent.putExtra("saved_zip_file_path", mZipFilePath);
			mContext.startActivity(intent);
			((Activity)mContext).finish();
		} else {
			// エラーダイアログ表示
			((Activity)mContext).showDialog(result.intValue());
		}
	}
	
	/**
	 * ゴーグルドライブにアップロードする
	 * 
	 */
	private int uploadGoogleDrive() {
		int errorCode = -1;
		
		try {
			// Fetching the token first makes an auth failure throw here, and the catch below maps
			// it to FAILED_DRIVE_UPLOAD.
			mGoogleAccountCredential.getToken();
			
			com.google.api.services.drive.model.File parentFolder = GoogleDriveUtil.getFolder(mDriveService, mContext.getString(R.string.backup_drive_folder_name));
			
			// Creates the Drive folder chain when getFolder finds no backup folder under the named
			// folder.
			if(parentFolder == null) {
				// フォルダー作成されてない
				parentFolder = GoogleDriveUtil.folderCreate(mDriveService, mContext.getString(R.string.backup_drive_folder_name));
			}

			int driveFreeSizeChk = driveFreeSizeChk();
			if(driveFreeSizeChk == -1) {
				//ドライブ容量～OK
				GoogleDriveUtil.fileCreate(mDriveService, parentFolder, new java.io.File(mZipFilePath));
				java.io.File zip_file = new java.io.File(mZipFilePath);
				// The local zip is deleted after a successful upload, and also when Drive space is
				// short.
				zip_file.delete();
			} else {
				errorCode = driveFreeSizeChk;
				java.io.File zip_file = new java.io.File(mZipFilePath);
				zip_file.delete();
			}
			
		} catch (Exception e) {
			// A failure in the token fetch, folder lookup or creation, space check or upload maps
			// to FAILED_DRIVE_UPLOAD.
			errorCode = BackupErrorDialogCreater.ErrorId.FAILED_DRIVE_UPLOAD;
		}
		return errorCode;
	}
	
	/**
	 * ゴーグルドライブ空き容量チェック
	 * 
	 */
	 private int driveFreeSizeChk() { 
		 int errorCode = BackupErrorDialogCreater.ErrorId.TMP_STORAGE_MAX; 
		 try { 
		 //zipサイズ 
		 java.io.FileInputStream fis = new FileInputStream(mZipFilePath); 
		 // The zip size is taken from available() on a freshly opened stream.
		 long zipFileSize = fis.available(); 
		 fis.close(); 
		 //ドライブ空容量取得 
		 About about = mDriveService.about().get().execute(); 
		 about.getMaxUploadSizes(); 
		 Long total = about.getQuotaBytesTotal(); 
		 Long usage = about.getQuotaBytesUsedAggregate(); 
		 // Example: a total of 15000 and usage of 14000 leave 1000 free. An 800-byte zip then
		 // passes with -1, while a 1200-byte zip yields DRIVE_STORAGE_MAX.
		 Long freeSpaceSize = total - usage; 
		 //空容量と比較 
		 if(zipFileSize <= freeSpaceSize) { 
			 errorCode = -1; 
		 } else { 
			 errorCode = BackupErrorDialogCreater.ErrorId.DRIVE_STORAGE_MAX; 
		 } 
		 } catch (FileNotFoundException e) { 
			 e.printStackTrace(); 
			 errorCode = BackupErrorDialogCreater.ErrorId.FAILED_DRIVE_UPLOAD; 
		 } catch (IOException e) { 
			 e.printStackTrace(); 
			 errorCode = BackupErrorDialogCreater.ErrorId.FAILED_DRIVE_UPLOAD; 
		 } 
		 return errorCode; 
	 }
	
	 /**
	  * zip作成
	  */
	  private void zipFileMake(String dir,String zipfile) throws Exception {
	  
		  File zippath = new File(zipfile);
		  if (!zippath.getParentFile().exists()) {
			  zippath.getParentFile().mkdirs();
		  }
		  ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zipfile));
		  File tgtdir = new File(dir);
		  
		  File tgtpaths[] = tgtdir.listFiles();
		  
		  // Top-level entries of dir start with an empty prefix, so entry names are relative to
		  // tmp, for example private/databases/a.db. This matches the layout that extractZip and
		  // restoreTmpFolder expect.
		  for (int ii=0; ii<tgtpaths.length; ii++) {
			  zipFileMakeProc(zo,tgtpaths[ii], "");
	}
	
	zo.flush();
	zo.close();
}
	
	/**
	 * zip作成
	 */
	private void zipFileMakeProc(ZipOutputStream zo,File path,String hrc) throws Exception {
		
		if (!path.isDirectory()) {
			// A file becomes an entry named prefix plus file name. A directory adds "name/" to the
			// prefix and recurses, so an empty folder produces no entry.
			ZipEntry entry = new ZipEntry(hrc + path.getName().replace("\\", "/"));
			zo.putNextEntry(entry);
			byte buf[] = new byte[1024];
			BufferedInputStream in =new BufferedInputStream(new FileInputStream(path.getPath()));
			
			while (true) {
				int size = in.read(buf,0,1024);
				if (size == -1) break;
				zo.write(buf,0,size);
			}
			zo.closeEntry();
			in.close();
		} else {
			File files[] = path.listFiles();
			for (int ii=0; ii<files.length; ii++) {
				zipFileMakeProc(zo,files[ii],hrc + path.getName() + "/");
			}
			}
	}
}
