package jp.zallalix.android.ideamemo.backup;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * This class is a backup utility for preserving and restoring memos.
 * For backup, a memo is written as a file.
 * After all the above files are copied to a folder, the entire folder is compressed to zip.
 * For restore, the memo is returned from the file.
 */
public class BackupUtils {

    Context context;

    public static final String TEMP_FOLDER = "temp";                       /** Temporary folder name */
    public static final String DEF_ZIPFOLDER = "backupzip";                /** Backup folder name */
    public static final String DEF_FILE_ZIP_HEAD = "ideamemos";            /** Header of backup file name */
    public static final String DEF_FILE_ZIP_TAIL = ".zip";                 /** Tail of backup file name */
    public static final String DEF_FILE_IMAGE_TAIL = ".png";               /** Filename extension of file to write */

    /**
     * Constructor
     */
    public BackupUtils(Context context)
    {
        this.context = context;
    }

    /**
     * This method is for creating a directory.
     */
    public String mkdir(String dirname)
    {
        // Only one level is created, so the parent must already exist. The absolute path is
        // returned whether or not the directory was new.
        File dir = new File(context.getCacheDir(), dirname);
        if(dir.exists() == false)
            dir.mkdir();

        return dir.getAbsolutePath();
    }

    /**
     * Creates the requested directory under the temporary folder.
     * If there is a directory with the same name, temp creation starts with a new name.
     *
     * @return 'dirname/'
     */
    public String force_temp_mkdir(String orgname, String dirname, int ncount)
    {
        // The result is relative to the temp folder and ends with "/". The temp folder itself must
        // already exist, because mkdir does not create parents.
        String dir = dirname + "/";
        String full = TEMP_FOLDER + '/' + dir;

        File dirobj = new File(context.getCacheDir(), full);
        if(dirobj.exists())
        {
            // This retries until a name is free. For example, orgname "memo" with ncount 1 tries
            // "memo1", then "memo2", and so on.
            return force_temp_mkdir(orgname, orgname + ncount, ncount+1);
        }
        dirobj.mkdir();

        return dir;
    }

    public Boolean existsFile(String filepath)
    {
        Boolean blRet = false;

        File f = new File(filepath);
        if(f.exists())
            blRet = true;

        return blRet;
    }

    public String readAllfromFile(String filepath)
    {
        StringBuilder result = new StringBuilder();

        // A missing file gives "", the same result as an empty file.
        if(existsFile(filepath) == false)
            return "";

        try(BufferedReader br = new BufferedReader(new FileReader(filepath))) {
            String line = br.readLine();
            while (line != null) {
                // Every line, the last one included, ends with the platform separator. On a read
                // error the text read so far is returned.
                result.append(line + System.getProperty("line.separator"));

                line = br.readLine();
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException ie){
            ie.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Deletes the specified folder and its files recursively.
     */
    void deleteFolder(File file)
    {
        File[] files = file.listFiles();
        // Children go first because File.delete fails on a non-empty directory. The folder passed
        // in is not deleted.
        for(File f : files) {
            if(f.isDirectory()){
                deleteFolder(f);
            }
            f.delete();
        }

    }
    // Deletes everything inside the given folder of the cache directory
    public void deleteTempFiles(String fullpath)
    {
        File file = new File(context.getCacheDir(), fullpath);
        File[] files = file.listFiles();
        // Only the contents are removed; the folder under the cache directory stays.
        for(File f : files) {
            if(f.isDirectory()){
                deleteFolder(f);
            }
            f.delete();
        }
    }
    // byte[] -> File
    public void data2file(byte[] data, String path) throws Exception {
        // The path is relative to the cache directory. createNewFile does nothing if the file
        // exists, and FileOutputStream then truncates it.
        String full = context.getCacheDir() + "/" + path;

        FileOutputStream out = null;
        try {
            File file = new File(full);
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(data, 0, data.length);
            out.close();
        }catch (Exception e){
            // The stream is closed before rethrowing, so a failed write does not leave the file
            // open.
            if(out != null) {
                try {
                    out.close();
                } catch (Exception ee) {
                }
            }
            throw e;
        }
    }
    // File -> byte[]
    public byte[] file2data(String path) throws Exception
    {
        String full = context.getCacheDir() + "/" + path;

        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buf = new byte[1024];
        int sz = 0;

        try{
            in = new FileInputStream(full);
            out = new ByteArrayOutputStream();
            // The file is read in 1 KB chunks until read returns -1 at end of stream.
            while((sz = in.read(buf)) > 0 ){
                out.write(buf, 0, sz);
            }
            out.close();
            in.close();

            return out.toByteArray();
        }catch (Exception e){
            throw e;
        }finally {
            try{
                // These run again after the closes above. A second close has no effect on these
                // stream types.
                if(in != null) in.close();
                if(out != null) out.close();
            }catch (Exception e){}
        }
    }
    public String getTempFolder()
    {
        return context.getCacheDir() + "/" + TEMP_FOLDER;
    }

    public String getZipFileName()
    {
        // The name is fixed, so every backup targets the same path, for example
        // <cache>/backupzip/ideamemos.zip.
        return context.getCacheDir() + "/" + DEF_ZIPFOLDER + "/" + DEF_FILE_ZIP_HEAD + DEF_FILE_ZIP_TAIL;
    }

    public String getRestoreZipFileName(String fname)
    {
        return context.getCacheDir() + "/" + DEF_ZIPFOLDER + "/" + fname;
    }
    /**
     *
     * Compress the specified directory to zip.
     */
    public Boolean compressFiles(String dirpath, String zpath)
    {
        Boolean blRet = true;

        final File[] listFiles = new File(dirpath).listFiles();

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.FAST);

        final ZipFile zipFile = new ZipFile(zpath);
        try {
            // Each top-level entry is added on its own. The zip then holds the folder's contents
            // at its root, with subfolders under their own names.
            for(File file : listFiles) {
                System.out.println(file.getPath());
                if (file.isDirectory()) {
                    zipFile.addFolder(file, zipParameters);
                } else {
                    zipFile.addFile(file, zipParameters);
                }
            }

        }catch (ZipException e){
            // Any zip error returns false. Entries added before the error stay in the file.
            blRet = false;
        }

        return blRet;
    }
    /**
     * extract zip file to specified directory.
     */
    public Boolean extractFile(String zippath, String dirpath)
    {
        Boolean blRet = true;

        File zip = new File(zippath);
        // The backupzip folder is created when the zip is missing. Extracting a zip that does not
        // exist then fails and returns false.
        if(!zip.exists()){
            File parent = zip.getParentFile();
            parent.mkdirs();
        }

        final ZipFile zf = new ZipFile(zippath);

        try {
            zf.extractAll(dirpath);
        } catch (ZipException e) {
            e.printStackTrace();
            blRet = false;
        }

        return blRet;
    }
}
