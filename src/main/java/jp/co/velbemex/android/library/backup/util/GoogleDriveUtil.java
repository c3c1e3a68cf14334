/*
 * Wraps the Drive calls used by backup and restore. It can list every file across result pages,
 * find the backup folder by title and parent, list the .eba files in it, create the folder chain,
 * upload a zip and download a file's content. Lookups scan one full in-memory listing, matching on
 * titles and parent ids, and the first match wins. extractDriveData joins a download to
 * BackupFileManager.extractZip, which unpacks into the tmp folder.
 */
package jp.co.velbemex.android.library.backup.util;

import android.content.Context;
import android.os.Environment;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ゴーグルドライブに対する操作
 * 
 */
public class GoogleDriveUtil {
	
	@SuppressWarnings("unused")
	private static final String TAG = "GoogleDriveUtil";
	
	/**
	 * SDディレクトリパス(ELECOMフォルダ)
	 */
	private static final String VELBEMEX_SD_PATH = Environment.getExternalStorageDirectory() + "/VELBEMEX/";
	/**
	 * SDディレクトリパス(BACKUPフォルダ)
	 */
	private static final String BACKUP_SD_PATH = VELBEMEX_SD_PATH + "BACKUP/";
	/**
	 * SDディレクトリパス(tmpフォルダ)
	 */
	private static final String TMP_SD_PATH = BACKUP_SD_PATH + "tmp/";
	
	/**
	 * 指定されたファイル情報からゴーグルドライブのファイルをダウンロードする
	 * 
	 * @param service 
	 * @param file ダウンロードファイルのgoogle.api.services.Drive.model.File
	 * @return ＜InputStream＞ダウンロードしたファイルの中身のInputStreamを返す
	 */
	public static InputStream downloadFile(Drive service, File file) throws Exception {
		// A file whose download URL is null or empty yields null, and no request is sent.
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			HttpResponse resp =
					service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
			return resp.getContent();
		} else {
			return null;
		}
	}
	
	/**
	 * 指定されたファイルを再帰的に削除する
	 * 
	 * @param root
	 */
	public static final void clean(java.io.File root) {
		if (root == null)
			return;
		if (!root.exists())
			return;
		if (root.isFile()) {
			if (root.exists()) {
				if (!root.delete()) {
					root.deleteOnExit();
				}
			}
		} else {
			// Children are deleted first, so each directory is empty when its own delete runs;
			// failed deletes fall back to deleteOnExit.
			java.io.File[] list = root.listFiles();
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
	 * 指定されたファイルをダウンロードし、その中身を解凍する
	 * 
	 * @param service
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static boolean extractDriveData(Context context, Drive service, File file) throws Exception {
		// The downloaded stream goes straight to extractZip, which wipes the tmp folder and
		// unpacks into it. The result is true only if extraction finished without an I/O error.
		InputStream driveInputStream = downloadFile(service, file);
		boolean ret = BackupFileManager.extractZip(context, driveInputStream);
		return ret;
	}
	
	/**
	 * Drive上の全ファイルを、一覧の全ページを辿って取得
	 */
	private static List<File> getAllFiles(Drive service) throws Exception {
		Drive.Files.List request = service.files().list();
		List<File> fileList = new ArrayList<File>();
		// Each page's next token is set on the same request, and the loop ends when a response
		// carries no token, so the list holds every file the query returns.
		do {
			FileList list = request.execute();
			fileList.addAll(list.getItems());
			request.setPageToken(list.getNextPageToken());
		} while (request.getPageToken() != null);
		return fileList;
	}

	/**
	 * 指定されたフォルダ配下の「Backup」フォルダを取得
	 * 
	 * @param folderName バックアップファイルがおさめられているフォルダの名前
	 * @return 「Backup」フォルダが見つかった場合はそのファイル、見つからない場合はnullを返す
	 * @throws Exception  
	 */
	public static File getFolder(Drive service, String folderName) throws Exception {
		List<File> fileList = getAllFiles(service);

		// Takes the id of the first file titled folderName, whatever its type or location, then
		// returns the first file titled "Backup" that lists that id among its parents. Example: if
		// two "Backup" folders exist, only the one under the named folder is returned. If the name
		// is not found, the result is null and the backup task creates the chain.
		String scheduleStFolderId = findFolderId(fileList, folderName);
		
		if(scheduleStFolderId != null) {
			for(int i=0; i<fileList.size(); i++) {
				if(fileList.get(i).getTitle().equals("Backup")) {
					//親チェック
					List<ParentReference> parentList = fileList.get(i).getParents();
					boolean isScheFolderExist = false;
					for(int j=0; j <parentList.size(); j++) {
						if(scheduleStFolderId.equals(parentList.get(j).getId())) {
							isScheFolderExist = true;
						}
					}

					if(isScheFolderExist) {
						return fileList.get(i);
					} else {
						continue;
					}
				}
				
			}
		}
		return null;
	}
	
	/**
	 * 指定されたフォルダ内のバックアップファイル一覧を取得
	 * 
	 * @param folder 取得対象フォルダ
	 * @return folderに格納されている.ebaファイルのリスト
	 * @throws Exception 
	 */
	public static List<File> getFileList(Drive service, File folder) throws Exception {
		List<File> fileList = new ArrayList<File>();
		
		List<File> driveFileList = getAllFiles(service);
		
		for(int i=0; i<driveFileList.size(); i++) {
			List<ParentReference> parentList = driveFileList.get(i).getParents();
			for(int j=0; j<parentList.size(); j++) {
				if(parentList.get(j).getId().equals(folder.getId())) {
					// Any title containing ".eba" counts, not only titles ending with it. The
					// break adds a file once even if several of its parent entries match.
					if(driveFileList.get(i).getTitle().indexOf(".eba") != -1) {
						fileList.add(driveFileList.get(i));
						break;
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * ファイルリストから指定されたファイル名のファイルIDを取得する  
	 * 
	 * @param fileList ファイルリスト
	 * @param folderName 検索対象のファイル名
	 * @return 見つかったファイルのID、見つからなかった場合はnullを返す
	 */
	private static String findFolderId(List<File> fileList, String folderName) {
		String id = null;
		for(int i=0; i<fileList.size(); i++) {
			// Returns the id of the first title match, or null if no title matches.
			if(fileList.get(i).getTitle().equals(folderName)){
				id = fileList.get(i).getId();
				return id;
			}
		}
		return id;
	}
	
	/**
	 * フォルダ作成
	 * 
	 * @return 
	 * @throws Exception 
	 */
	public static File folderCreate(Drive service, String folderName) throws Exception {
		// Inserts three folders in turn, each taking its parent id from the folder just created: a
		// fixed-title top folder, then folderName, then "Backup", which is returned. Every call
		// inserts a new chain rather than reusing existing folders.
		File folder = new File();
		folder.setTitle("VELBEMEX");
		folder.setMimeType("application/vnd.google-apps.folder");

		File velbemexFolder = service.files().insert(folder).execute();
		
		ParentReference parent = new ParentReference();
		parent.setId(velbemexFolder.getId());
		List<ParentReference> parents = new ArrayList<ParentReference>();
		parents.add(parent);
		
		File folder1 = new File();
		folder1.setTitle(folderName);
		folder1.setParents(parents);
		folder1.setMimeType("application/vnd.google-apps.folder");
		
		File scFolder = service.files().insert(folder1).execute();
		parent = new ParentReference();
		parent.setId(scFolder.getId());
		parents = new ArrayList<ParentReference>();
		parents.add(parent);
		
		//バックアップフォルダ
		File folder2 = new File();
		folder2.setTitle("Backup");
		folder2.setParents(parents);
		folder2.setMimeType("application/vnd.google-apps.folder");
		
		File g_Folder = service.files().insert(folder2).execute();
		return g_Folder;
	}
	
	/**
	 * ファイル作成
	 * @throws Exception 
	 * 
	 */
	public static void fileCreate(Drive service, File g_Folder, java.io.File uploadFile) throws Exception {
		ParentReference parent = new ParentReference();
		parent.setId(g_Folder.getId());
		List<ParentReference> parents = new ArrayList<ParentReference>();
		parents.add(parent);
		
		File file = new File();
		file.setParents(parents);
		file.setTitle(uploadFile.getName());
		// The upload is placed in the given folder, titled with the local file name, and its
		// content is sent as application/zip.
		file.setMimeType("application/zip");
		FileContent mediaContent = new FileContent("application/zip", uploadFile);
		service.files().insert(file, mediaContent).execute();
	}
}
