/*
 * Provides helpers for deleting and writing files, each as a blocking call and as a variant that
 * runs on a new thread and reports an FO_* code through OnCompletionListener. Static helpers also
 * find storage mount points and move whole files to and from byte arrays. Deletion goes through
 * FileOperationBase, which walks a tree depth first and keeps in its fields whether the counted
 * deletes all succeeded and which directory must be kept. Each call builds a fresh
 * FileOperationBase, so that state never spans calls. The thread variants return FO_ONGOING at
 * once and call the listener on the worker thread.
 */
package com.tellania.yidaticket.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileOperationHelper
{
    // tag used for logs
    static final String TAG = "com.android.anyibao.base.FileOperationHelper";
    /**
     * When true, deletion steps are passed to Debug.log.
     */
    static final boolean DEBUG = true;
    /**
     * FO_ONGOING comes only from the thread-starting variants and FO_WRONG_PARAM only from their
     * parameter checks. FO_SUCCESS and FO_FAILED report finished work, both as return values and
     * through onCompletion.
     */
    public static final int FO_ONGOING = 0; // operation is on going
    public static final int FO_SUCCESS = 1; // operation is done successfully
    public static final int FO_FAILED = 2; // operation is failed
    public static final int FO_NOSUCH_PATH = 3; // operation is failed
    public static final int FO_WRONG_PARAM = 4; // operation is failed
    /**
     * Files whose names begin with this prefix are skipped by the recursive delete and are not
     * counted as failures.
     */
    public static final String PROTECT_FILE = ".Android.Security";

    // delete file thread
    class DeleteFileThread extends Thread
    {
        String mPath;
        Boolean mDeleteRoot;
        OnCompletionListener mOnCompletionCallback;
        /**
         * Must be called before start(), because run reads these fields on the new thread.
         */
        public void setParam( String path, boolean deleteRoot,
                OnCompletionListener onCompletionCallback )
        {
            mPath = path;
            mDeleteRoot = deleteRoot;
            mOnCompletionCallback = onCompletionCallback;
        }
        
        @Override
        public void run()
        {
            boolean deleteRet = false;
            FileOperationBase op = new FileOperationBase();
            // A null path is reported as FO_FAILED instead of being passed to FileOperationBase.
            if ( mPath == null )
            {
                if ( mOnCompletionCallback != null )
                {
                    mOnCompletionCallback.onCompletion( FO_FAILED );
                }
                return;
            }
            deleteRet = op.deleteFile( mPath, mDeleteRoot );

            if ( mOnCompletionCallback != null )
            {
                mOnCompletionCallback.onCompletion(
                        deleteRet ? FO_SUCCESS : FO_FAILED );
            }
        }
    }

    // delete path, support dir and file
    public int deletePath( String path, boolean deleteRoot )
    {
        // Blocking delete. It also returns FO_SUCCESS when the path does not exist, because
        // deleteFileLocal treats a missing path as already done.
        boolean deleteRet = false;
        FileOperationBase op = new FileOperationBase();
        deleteRet = op.deleteFile( path, deleteRoot );
        return deleteRet ? FO_SUCCESS : FO_FAILED;
    }
    
    // the callback function of delete process
    public interface OnCompletionListener
    {
        // is called when delete done
        public void onCompletion( int nResult );
    }
    
    // delete path, support dir and file
    // if the operation is not valid, return FO_WRONG_PARAM;
    // if the operation is in progress, return FO_ONGOING;
    // the end result is report in listener
    public int deletePath( String path, boolean deleteRoot,
            OnCompletionListener onCompletionCallback )
    {
        // check parameters
        if ( onCompletionCallback == null )
        {
            // Without a listener the result could not be reported, so no thread is started.
            return FO_WRONG_PARAM;
        }
        // create new thread to delete files
        DeleteFileThread thread = new DeleteFileThread();
        thread.setParam( path, deleteRoot, onCompletionCallback );
        thread.start();

        // The real outcome arrives later through onCompletion, on the worker thread.
        return FO_ONGOING;
    }
    
    public int writeToFile( String path, String content, boolean append )
    {
        int result = FO_FAILED;

        if ( path != null && content != null )
        {
            // FileWriter uses the platform default charset. append true adds to the end of the
            // file, false replaces its content. try-with-resources closes the writer even when
            // write throws.
            try ( FileWriter writer = new FileWriter( path, append ) )
            {
                writer.write( content );
                result = FO_SUCCESS;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                result = FO_FAILED;
            }
        }
        else
        {
            // A null path or content is rejected without touching the file system.
            result = FO_WRONG_PARAM;
        }
        return result;
    }
    
    // write file thread
    class WriteFileThread extends Thread
    {
        String mWriteFilePath;
        String mWriteText;
        boolean mWriteAppend;
        OnCompletionListener mOnCompletionCallback;
        public void setParam( String path, String text, boolean append, OnCompletionListener onCompletionCallback)
        {
            mWriteFilePath = path;
            mWriteText = text;
            mWriteAppend = append;
            mOnCompletionCallback = onCompletionCallback;
        }
        
        @Override
        public void run()
        {
            // Calls the enclosing helper's blocking writeToFile, so the listener receives
            // FO_SUCCESS, FO_FAILED or FO_WRONG_PARAM.
            int writeRet = writeToFile( mWriteFilePath, mWriteText, mWriteAppend );
            if ( mOnCompletionCallback != null )
            {
                mOnCompletionCallback.onCompletion( writeRet );
            }
        }
    }
    
    public int writeToFile( String filePath, String text, boolean append,
            OnCompletionListener onCompletionCallback )
    {
        // check parameters
        if ( filePath == null || text == null 
                || onCompletionCallback == null )
        {
            return FO_WRONG_PARAM;
        }

        WriteFileThread thread = new WriteFileThread();
        thread.setParam( filePath, text, append, onCompletionCallback );
        thread.start();

        return FO_ONGOING;
    }
    
    public static String getLastMountPath(String path){
        if(path==null || path.length()<=0) return path;
        int lastStarIndex=path.lastIndexOf('*');
        if((lastStarIndex>-1)&&(lastStarIndex<path.length()-1)){
            return path.substring(lastStarIndex+1);
        }else{
            return path;
        }
    }
    
    public static String getSDCardPath() {
        String output = null;
        try {
        	Runtime runtime = Runtime.getRuntime();
        	Process proc = runtime.exec("mount");
       
			InputStream is = proc.getInputStream();    
        
			InputStreamReader isr = new InputStreamReader(is);    
			String mountPaths = new String();    
			BufferedReader br = new BufferedReader(isr);    
			String line;    
			while ((line = br.readLine()) != null) 
				{    
				if(line.contains("secure"))continue;    
					if(line.contains("asec"))continue;    
					if(line.contains("fat"))
					{    
						String columns[]=line.split(" ");    
						if(columns!=null && columns.length >1) 
						{    
							mountPaths=mountPaths.concat("*"+columns[1]);    
						}    
				 
					}else if(line.contains("fuse"))
						{    
							String columns[]=line.split(" ");    
							if(columns!=null && columns.length >1) 
							{    
								mountPaths=mountPaths.concat("*"+columns[1]);    
							}
						}
			}
			br.close();
			proc.destroy();
			// The list starts with '*', so values[0] is empty and values[1] is the first collected
			// entry.
			String values[] = mountPaths.split("\\*");    
			int nonEmptyCount=values.length;  
			for(int i=0;i<values.length;i++)
			{    
				if(values[i]==null || values[i].equals(""))
				{    
					nonEmptyCount--;    
				}    
			}    
			if(nonEmptyCount<=1)
				return null;
			
			output = values[1];    
			// compareTo is lexicographic, so the entry later in string order wins.
			if(getLastMountPath(mountPaths).compareTo(output) > 0)
				output = getLastMountPath(mountPaths);
			
		} catch (FileNotFoundException e) {
			output = null;
			e.printStackTrace();
		} catch (IOException e) {
			output = null;
			e.printStackTrace();
		}	
        return output;    
    }
    
    public static String getFlashPath() {
        // Returns null unless the external storage state is MEDIA_MOUNTED.
        boolean sdCardExist=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(!sdCardExist)
                return null;
        return Environment.getExternalStorageDirectory().toString();
    }
    
    /**
     * Reads the whole file into memory in 1024-byte chunks. Returns null if the file cannot be
     * opened or a read fails.
     */
    public static byte[] getByteArrayFromFile(String file)
	{  
		byte[] byteArray = null;  
		FileInputStream inStream = null;  
		ByteArrayOutputStream bos = null;  
		try
		{  
			inStream = new FileInputStream(new File(file));  
			bos = new ByteArrayOutputStream(); 
			byte[] buffer = new byte[1024];  
			int len = 0;  
			while ((len = inStream.read(buffer)) != -1)
			{
				bos.write(buffer, 0, len);
			} 
			byteArray = bos.toByteArray(); 
		}catch (FileNotFoundException ex){  
			ex.printStackTrace();
		}catch (IOException ex){  
			ex.printStackTrace();
		}finally
		{  
			if(inStream != null)
			{
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}  
			if(bos != null)
			{  
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		return byteArray;  
	} 
    
    /**
     * Creates FilePath if it is missing and overwrites FilePath/FileName with byteArray. Returns
     * true only after the data has been flushed, and false on any exception, including a null
     * array.
     */
    public static boolean convertByteArrayToFile(byte[] byteArray,String FilePath, String FileName)
	{  
		boolean isWritten = false;
		BufferedOutputStream bos = null;  
		FileOutputStream fos = null;  
		try { 
			File dir = new File(FilePath);
			
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			File file = new File(FilePath + File.separator + FileName);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(byteArray);
			bos.flush();
			isWritten = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isWritten;
	}
    
    // deletes files and directories recursively
    class FileOperationBase
    {
        /**
         * mAllDeleted records whether every counted file delete in one walk succeeded. mRootPath
         * holds the path of the directory to keep, or an empty string when the root is deleted
         * too.
         */
        boolean mAllDeleted;
        String mRootPath = "";

        /**
         * Wraps deleteFileLocal so that any exception becomes a false result.
         */
        public boolean deleteFile( String path, boolean deleteRoot )
        {
            boolean deleteRet = false;
            try
            {
                if ( DEBUG )
                {
                    Debug.log( TAG, "start delete file : " + path );
                }
                deleteRet = deleteFileLocal( path, deleteRoot );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                if ( DEBUG )
                {
                    Debug.log( TAG, "Delete failed. " + e.getMessage() );
                }
            }
            return deleteRet;
        }

        /**
         * A path that does not exist returns true without any work. Otherwise both fields are
         * reset before the walk, so the result reflects only this call.
         */
        private boolean deleteFileLocal( String path, boolean deleteRoot )
        {
            boolean deleteRet = true;
            File file = new File( path );
            if ( file.exists() )
            {
                mAllDeleted = true;
                if ( !deleteRoot )
                    mRootPath = file.getPath();
                else
                    mRootPath = "";
                deleteFileRecursion( file );
                if ( DEBUG )
                {
                    Debug.log( TAG, path + " delete over. result=" + mAllDeleted );
                }
                deleteRet = mAllDeleted;
            }
            return deleteRet;
        }

        /**
         * Works depth first: a file is deleted directly, and a directory has its children removed
         * before the directory itself is deleted, unless its path equals mRootPath. Only file
         * failures clear mAllDeleted: a non-hidden file whose delete returns false, or any file
         * whose delete throws. Directory failures are only logged. A protected file stays in
         * place, so its parent directory cannot be removed either.
         */
        void deleteFileRecursion( File file )
        {
            // if file, delete it.
            if ( file.isFile() )
            {
                try
                {
                    if ( !file.getName().startsWith( PROTECT_FILE ) && !file.delete() )
                    {
                        if ( !file.isHidden() )
                            mAllDeleted = false;
                        if ( DEBUG )
                        {
                            Debug.log( TAG, "Delete file failed! file name: " + file.getPath() );
                        }
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    mAllDeleted = false;
                    if ( DEBUG )
                    {
                        Debug.log( TAG, "Delete file exception! file name: " + file.getPath() );
                        Debug.log( TAG, "Exception: " + e.getMessage() );
                    }
                }
            }
            // if directory, go into and recursive on.
            else if ( file.isDirectory() )
            {
                // list all the files
                File[] childFile = file.listFiles();
                // listFiles returns null for an unreadable directory; that case is handled like an
                // empty one, and only the directory itself is tried.
                if ( childFile == null || childFile.length == 0 )
                {
                    // delete empty path
                    try
                    {
                        // Children are built from the root's own File path, so only the root
                        // matches mRootPath exactly.
                        if ( !file.getPath().equals( mRootPath ) && !file.delete() )
                        {
                            if ( DEBUG )
                            {
                                Debug.log( TAG, "Delete path failed! file name: " + file.getPath() );
                            }
                        }
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                        if ( DEBUG )
                        {
                            Debug.log( TAG, "Delete path exception! file name: " + file.getPath() );
                            Debug.log( TAG, "Exception: " + e.getMessage() );
                        }
                    }
                    return;
                }
                for ( File f : childFile )
                {
                    // delete child file
                    deleteFileRecursion( f );
                }
                // delete current empty path
                try
                {
                    if ( !file.getPath().equals( mRootPath ) && !file.delete() )
                    {
                        if ( DEBUG )
                        {
                            Debug.log( TAG, "Delete path failed! file name: " + file.getPath() );
                        }
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    if ( DEBUG )
                    {
                        Debug.log( TAG, "Delete path exception! file name: " + file.getPath() );
                        Debug.log( TAG, "Exception: " + e.getMessage() );
                    }
                }
            }
        }
    }

    
}
