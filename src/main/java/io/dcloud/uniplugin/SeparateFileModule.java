/*
 * Exposes file utilities to the uni-app JavaScript layer: splitting a file into numbered pieces,
 * merging files into one, deleting pieces, MD5 hashing, directory listing, video thumbnails,
 * moving a file, a sleep, and free-storage size. Each async method checks its options on the
 * calling thread and answers bad input at once through the callback. Otherwise it starts a new
 * Thread running one of the inner Runnable handlers, which invokes the callback with a JSONObject.
 * Each handler's result starts as code "faild" with the options echoed back, and becomes "success"
 * or an exception string. Pieces are named path + "." + index + ".tmp", the scheme both the split
 * and delete methods use.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeparateFileModule extends UniModule {

  String TAG = "SeparateFileModule";
  public static int REQUEST_CODE = 1000;

  /**
   * Streams the file at path through an MD5 digest in 8192-byte reads and reports the lowercase
   * hex string as "md5code".
   */
  class Md5FileModuleHandler implements Runnable {
    String path = null;
    UniJSCallback cb = null;
    JSONObject options = null;
    JSONObject result = new JSONObject();

    public Md5FileModuleHandler(String path, UniJSCallback cb, JSONObject options) {
      this.path = path;
      this.cb = cb;
      this.options = options;
      // Preset failure code, left in place if run returns early on a null path.
      result.put("code", "faild");
      result.put("options", options);
    }

    @Override
    public void run() {
      if (path == null) {
        if (cb != null) cb.invoke(result);
        return;
      }
      boolean ok = true;
      // 创建一个文件输入流对象
      FileInputStream inputStream = null;
      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        inputStream = new FileInputStream(path);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
          md.update(buffer, 0, length);
        }
        byte[] key = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
          // Masking with 0xFF turns a signed byte into 0..255 so the hex is never negative; byte
          // -1 becomes "ff", and byte 5 becomes "5", padded to "05", giving 32 hex characters for
          // the 16-byte digest.
          String hex = Integer.toHexString(0xFF & b);
          if (hex.length() == 1) {
            sb.append('0');
          }
          sb.append(hex);
        }
        result.put("md5code", sb.toString());
      } catch (Exception e) {
        // Covers both a missing MD5 algorithm and any read failure; ok stays false so the
        // exception text is what the caller sees.
        result.put("code", e.toString());
        ok = false;
      } finally {
        // 关闭文件输入流
        try {
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (ok) {
        result.put("code", "success");
      }
      if (cb != null) cb.invoke(result);
    }
  }

  /**
   * Concatenates the files named in list, in list order, into path, overwriting it, and reports
   * "success" only when every listed file was copied.
   */
  class MergeFileModuleHandler implements Runnable {
    String path = null;
    JSONArray list = null;
    UniJSCallback cb = null;
    JSONObject options = null;
    JSONObject result = new JSONObject();

    public MergeFileModuleHandler(String path, JSONArray list, UniJSCallback cb, JSONObject options) {
      this.path = path;
      this.list = list;
      this.cb = cb;
      this.options = options;
      result.put("code", "faild");
      result.put("options", options);
    }

    @Override
    public void run() {
      // An empty or null list fails before the target file is opened, so no output file is
      // created.
      if (list == null || list.size() <= 0) {
        if (cb != null) cb.invoke(result);
        return;
      }

      OutputStream os = null;
      try {
        // Opened with append false, so any existing content at path is truncated before the first
        // part is written.
        os = new FileOutputStream(path, false);
        int copied=0;
        for (int j = 0; j < list.size(); j++) {

          String tmppath = list.get(j).toString();
          File file = new File(tmppath);
          // A missing part stops the merge; the parts already written remain in the target, and
          // the finally block still closes it before the early return.
          if (!file.exists()) {

            if (cb != null) {
              result.put("code", "file is not exists : " + tmppath);
              cb.invoke(result);
            }

            return;
          }

          InputStream is = null;
          try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
              os.write(buffer, 0, length);
            }
            copied+=1;
          } catch (Exception e) {
            result.put("code", e.toString());
            // Leaving the loop here keeps copied below list.size(), so the exception text stays as
            // the code instead of being replaced by "success".
            break;
          } finally {
            if (is != null) {
              // An exception from closing a part escapes this inner try and is reported by the
              // outer catch.
              is.close();
            }
          }
        }

        // success needs every part copied.
        if(copied==list.size()){
          result.put("code", "success");
        }

      } catch (Exception e) {
        result.put("code", e.toString());
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      if (cb != null) cb.invoke(result);
    }
  }

  /**
   * Builds a list of maps (modify time, name, size, absolute path twice) for files under path,
   * either one directory level or recursively, filtered by comma-separated extensions in options.
   */
  class FileListModuleHandler implements Runnable {
    String path = null;
    UniJSCallback cb = null;
    JSONObject options = null;
    JSONObject result = new JSONObject();

    public FileListModuleHandler(String path, UniJSCallback cb, JSONObject options) {
      this.path = path;
      this.cb = cb;
      this.options = options;
      result.put("code", "faild");
      result.put("options", options);
    }

    /**
     * Walks directory depth first, adding matching files to fileList; an extnames array holding
     * just "*" accepts every file and every subdirectory.
     */
    private void getAllFiles(File directory, String[] extnames, List<File> fileList) {
      File[] files = directory.listFiles();
      if (files != null) {
        for (File file : files) {

          if (file.isDirectory()) {
            // 如果是文件夹，则递归调用函数来获取子文件夹中的所有文件
            if (extnames.length == 1 && extnames[0].equals("*")) {
              getAllFiles(file, extnames, fileList);
            } else {

              // In filtered mode, reaching a directory with this name ends the scan of the current
              // directory, so later entries at that level are not visited.
              if (file.getName().equals("damsmobile")) {
                return;
              }

              getAllFiles(file, extnames, fileList);
            }
          } else {
            // 如果是文件，则将其添加到列表中
            if (extnames.length == 1 && extnames[0].equals("*")) {
              fileList.add(file);
            } else {
              for (String name : extnames) {
                // Suffix test: for "a.mp4" and ".mp4", lastIndexOf gives 1 and 1 + 4 equals the
                // length 5, so it matches; the name must be longer than the extension, so a file
                // named exactly ".mp4" is not listed.
                if (file.getName().length() > name.length() && (file.getName().lastIndexOf(name) + name.length()) == file.getName().length()) {
                  fileList.add(file);
                }
              }
            }
          }
        }
      }
    }

    @Override
    public void run() {
      if (path == null) {
        if (cb != null) cb.invoke(result);
        return;
      }

      File dir = new File(path);
      File[] files = dir.listFiles();

      List<Map<String, Object>> rootfiles = new ArrayList<>();
      // Recursive mode needs both an extnames key and subfiles set to true; anything else falls
      // back to listing only the top level.
      if (options != null && options.containsKey("extnames") && options.containsKey("subfiles") && options.getBooleanValue("subfiles")) {

        List<File> fileList = new ArrayList<>();
        getAllFiles(dir, options.getString("extnames").split(","), fileList);

        for (File file : fileList) {

          Map<String, Object> map = new HashMap<>();
          map.put("modify", file.lastModified());
          map.put("name", file.getName());
          map.put("size", file.length());
          map.put("fullPath", file.getAbsolutePath());
          map.put("__PURL__", file.getAbsolutePath());

          rootfiles.add(map);
        }
      } else if (files != null) {
        for (File file : files) {

          Map<String, Object> map = new HashMap<>();
          map.put("modify", file.lastModified());
          map.put("name", file.getName());
          map.put("size", file.length());
          map.put("fullPath", file.getAbsolutePath());
          map.put("__PURL__", file.getAbsolutePath());

          // Top-level filtering uses endsWith on each comma-separated extension, e.g. "mp4,jpg";
          // without extnames every entry, folders included, is listed.
          if (options != null && options.containsKey("extnames") && options.get("extnames") != null) {
            String[] extnames = options.getString("extnames").split(",");
            for (String ename : extnames) {
              if (file.getName().endsWith(ename)) {
                rootfiles.add(map);
              }
            }
          } else {
            rootfiles.add(map);
          }
        }
      }
      // Reported as success even when listFiles returned null (path not a directory), which yields
      // an empty list.
      result.put("list", rootfiles);
      result.put("code", "success");
      if (cb != null) cb.invoke(result);
    }
  }

  /**
   * Creates a MINI_KIND video frame thumbnail for path and saves it as a JPEG at savepath, reusing
   * an existing file there.
   */
  class GetVideoThumbnailHandler implements Runnable {
    String path = null;
    String savepath = null;
    UniJSCallback cb = null;
    JSONObject options = null;
    JSONObject result = new JSONObject();

    public GetVideoThumbnailHandler(String path, String savepath, UniJSCallback cb, JSONObject options) {
      this.path = path;
      this.savepath = savepath;
      this.cb = cb;
      this.options = options;
      result.put("code", "faild");
      result.put("options", options);
    }

    @Override
    public void run() {

      if (path == null || savepath == null) {
        if (cb != null) {
          cb.invoke(result);
        }
        return;
      }

      // Set first and overwritten only if the bitmap is null or writing it throws.
      result.put("code", "success");

      File dest = new File(savepath);
      // An existing file at savepath is returned as is, without checking whether it came from this
      // video.
      if (dest.exists()) {
        result.put("thumbnail", dest.getAbsolutePath());
      } else {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND); // 创建视频缩略图

        if (bitmap != null) {
          FileOutputStream fileOutputStream = null;
          try {
            fileOutputStream= new FileOutputStream(dest,false);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
          } catch (Exception e) {
            result.put("code", e.toString());
          }finally {
            if(fileOutputStream!=null){
              try {
                fileOutputStream.close();
              } catch (IOException e) {
              }
            }
          }
        } else {
          result.put("code", "faild");
        }

        // The thumbnail path is included even when the code reports a failure.
        result.put("thumbnail", dest.getAbsolutePath());
      }

      if (cb != null) {
        cb.invoke(result);
      }
    }
  }

  /**
   * Requires options.path to exist before starting FileListModuleHandler on a new thread.
   */
  @UniJSMethod(uiThread = true)
  public void getFileListAsyncFunc(JSONObject options, UniJSCallback cb) {
    JSONObject result = new JSONObject();
    result.put("code", "faild");
    String path = options.getString("path");
    if (path == null) {
      if (cb != null) cb.invoke(result);
      return;
    }
    File folder = new File(path);
    if (!folder.exists()) {
      result.put("code", "file is not exists");
      if (cb != null) cb.invoke(result);
      return;
    }

    (new Thread(new FileListModuleHandler(path, cb, options))).start();
  }

  /**
   * Requires both path and savepath and an existing video file before starting the thumbnail
   * thread.
   */
  @UniJSMethod(uiThread = true)
  public void getVideoThumbnailAsyncFunc(JSONObject options, UniJSCallback cb) {
    JSONObject result = new JSONObject();
    result.put("code", "faild");

    String path = options.getString("path");
    String savepath = options.getString("savepath");
    if (path == null || savepath == null) {
      if (cb != null) cb.invoke(result);
      return;
    }

    File file = new File(path);
    if (!file.exists()) {
      result.put("code", "file is exists");
      if (cb != null) cb.invoke(result);
      return;
    }

    (new Thread(new GetVideoThumbnailHandler(path, savepath, cb, options))).start();
  }

  /**
   * Blocks the calling thread for options.time milliseconds, then returns success; with no time it
   * returns at once.
   */
  @UniJSMethod(uiThread = false)
  public JSONObject dealySyncFunc(JSONObject options) {

    Integer time = options.getInteger("time");

    if (time != null) {
      try {
        Thread.sleep(time);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    JSONObject result = new JSONObject();
    result.put("code", "success");

    return result;
  }

  /**
   * Free bytes on the device data partition, from StatFs block counts.
   */
  @UniJSMethod(uiThread = false)
  public static long getAvailableSize() {
    File root = Environment.getDataDirectory();
    StatFs sf = new StatFs(root.getPath());
    // Both values are widened to long before multiplying, so 4096-byte blocks times 1,000,000
    // available blocks gives 4,096,000,000 bytes without int overflow.
    long blockSize = sf.getBlockSize();
    long availCount = sf.getAvailableBlocks();
    return availCount * blockSize;
  }

  /**
   * Moves path to destPath by rename, first deleting any file at the destination and creating
   * missing parent directories.
   */
  @UniJSMethod(uiThread = false)
  public JSONObject MoveFileSyncFunc(JSONObject options) {

    String path = options.getString("path");
    String dest_path = options.getString("destPath");
    JSONObject result = new JSONObject();

    if (path == null || dest_path == null) {
      result.put("code", "path or destPath is not exists");
      return result;
    }

    File srcfile = new File(path);
    if (!srcfile.exists()) {
      result.put("code", "the path is not exists");
      return result;
    }

    File destfile = new File(dest_path);
    if (destfile.exists()) {
      destfile.delete();
    }

    if (!destfile.getParentFile().exists()) {
      destfile.getParentFile().mkdirs();
    }

    // File.renameTo returns false rather than throwing when the move cannot be done, which is
    // reported as "faild".
    if (srcfile.renameTo(destfile)) {
      result.put("code", "success");
    } else {
      result.put("code", "faild");
    }

    return result;
  }

  /**
   * Deletes pieces path.0.tmp through path.(size-1).tmp, the names written by the split handler;
   * absent pieces are skipped and the result is always success.
   */
  @UniJSMethod(uiThread = false)
  public JSONObject deleteTmpFileSyncFunc(JSONObject options) {
    String path = options.getString("path");
    Integer size = options.getInteger("size");

    if (path != null) {
      if (size != null) {
        for (int i = 0; i < size; i++) {
          File file = new File(path + "." + i + ".tmp");
          if (file.exists()) {
            file.delete();
          }
        }
      }
    }

    JSONObject result = new JSONObject();
    result.put("code", "success");
    return result;
  }

  /**
   * Checks that options.path exists, then hashes it on a new thread.
   */
  @UniJSMethod(uiThread = true)
  public void md5FileAsyncFunc(JSONObject options, UniJSCallback cb) {
    JSONObject result = new JSONObject();
    result.put("code", "faild");
    String path = options.getString("path");
    if (path == null) {
      if (cb != null) cb.invoke(result);
      return;
    }
    File file = new File(path);
    if (!file.exists()) {
      result.put("code", "file is not exists");
      if (cb != null) cb.invoke(result);
      return;
    }

    (new Thread(new Md5FileModuleHandler(path, cb, options))).start();
  }

  /**
   * size is the byte length of each piece and must be positive; the file must exist and be
   * readable before splitting starts.
   */
  @UniJSMethod(uiThread = true)
  public void separateFileAsyncFunc(JSONObject options, UniJSCallback cb) {
    JSONObject result = new JSONObject();
    result.put("code", "faild");

    String path = options.getString("path");
    Integer size = options.getInteger("size");

    if (path == null || size == null || size <= 0) {
      if (cb != null) cb.invoke(result);
      return;
    }

    File file = new File(path);
    if (!file.exists()) {
      result.put("code", "file is not found");
      if (cb != null) cb.invoke(result);
      return;
    }
    if (!file.canRead()) {
      result.put("code", "file is not readable");
      if (cb != null) cb.invoke(result);
      return;
    }

    (new Thread(new SeparateFileModuleHandler(path, size, cb, options))).start();
  }

  /**
   * Any existing file at path is first renamed to path + ".tmp" so the merge writes into a fresh
   * target.
   */
  @UniJSMethod(uiThread = true)
  public void mergeFileAsyncFunc(JSONObject options, UniJSCallback cb) {
    JSONObject result = new JSONObject();
    result.put("code", "faild");

    String path = options.getString("path");
    JSONArray arr = options.getJSONArray("list");
    if (path == null || arr == null) {
      if (cb != null) cb.invoke(result);
      return;
    }

    File file = new File(path);

    if (file.exists()) {
      file.renameTo(new File(path + ".tmp"));
    }

    // 目标文件仍然存在（改名失败）时不合并
    if (file.exists()) {
      result.put("code", "file is exists");
      if (cb != null) cb.invoke(result);
      return;
    }

    (new Thread(new MergeFileModuleHandler(path, arr, cb, options))).start();
  }

  /**
   * Cuts the file at path into consecutive pieces of at most size bytes each, written to
   * path.0.tmp, path.1.tmp and so on, and reports the piece count as "total".
   */
  class SeparateFileModuleHandler implements Runnable {
    String path = null;
    Integer size = null;
    UniJSCallback cb = null;
    JSONObject options = null;
    JSONObject result = new JSONObject();

    /**
     * size is the byte count of each piece.
     */
    public SeparateFileModuleHandler(String path, Integer size, UniJSCallback cb, JSONObject options) {
      this.path = path;
      this.size = size;
      this.cb = cb;
      this.options = options;
      result.put("code", "faild");
      result.put("options", options);
    }

    @Override
    public void run() {

      // 文件总长度
      long totalLength = new File(path).length();

      // 循环读取文件内容
      RandomAccessFile raf_in = null;

      try {
        raf_in = new RandomAccessFile(new File(path), "r");
        boolean full = true;
        int i = 0;
        // Each pass writes one piece and moves currentPosition forward by size; a zero-length file
        // skips the loop and reports success with total 0.
        for (long currentPosition = 0; currentPosition < totalLength; ) {

          File dest_file = new File(path + "." + i + ".tmp");
          if (dest_file.exists()) {
            dest_file.delete();
          }

          // Seeking to the piece start is needed because the read loop can pull up to 8191 bytes
          // past the end of the previous piece.
          raf_in.seek(currentPosition);

          OutputStream os = null;
          try {
            os = new FileOutputStream(dest_file, false);
            byte[] buffer = new byte[8192];
            int length;
            int total_length = 0;
            while ((length = raf_in.read(buffer)) != -1) {
              total_length += length;
              // Trims the last read to the piece limit; with size 5000, one 8192-byte read gives
              // 8192 - (8192 - 5000) = 5000 bytes written.
              if (total_length > size) {
                os.write(buffer, 0, length - (total_length - size));
                break;
              }
              os.write(buffer, 0, length);
            }
            i += 1;
            // Example: 20000 bytes with size 8192 gives pieces of 8192, 8192 and 3616 bytes, and
            // total 3.
            currentPosition += size;
          } catch (Exception e) {
            result.put("code", e.toString());
            full = false;
            break;
          } finally {
            if (os != null) {
              os.close();
            }
          }
        }

        // full is false only after a piece failed, in which case the code keeps that exception
        // text.
        if (full) {
          result.put("code", "success");
          result.put("total", i);
        }
      } catch (Exception e) {
        result.put("code", e.toString());
      } finally {
        if (raf_in != null) {
          try {
            raf_in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      if (cb != null) cb.invoke(result);
    }
  }
}
