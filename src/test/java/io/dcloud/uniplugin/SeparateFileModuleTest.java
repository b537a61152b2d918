/*
 * Exercises the file module's public methods directly on files in a fresh temporary folder.
 * Asynchronous methods report through cb, which queues every answer; answer() waits for the next
 * one, so each test reads an answer before its next call. Synchronous methods return their
 * JSONObject. createModule runs before every test and builds the module from the first plug-in
 * entry in the app's assets, so the tests also break if that entry stops naming this class.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SeparateFileModuleTest {

  /**
   * JUnit makes a new folder before each test and deletes it afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private SeparateFileModule module;
  /**
   * Holds up to four unread answers; add throws IllegalStateException on a fifth, failing inside
   * the module's callback instead of blocking it.
   */
  private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);
  private final UniJSCallback cb = answers::add;

  /** Creates the module as the uni-app runtime does: by the class that the app's assets name. */
  @Before
  public void createModule() throws Exception {
    JSONObject plugin;
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
      // Takes only the first plugin of the first group; another order in the asset file fails the
      // name check below.
      plugin = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"))
          .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
    }
    assertEquals("SeparateFileModule", plugin.getString("name"));
    // The cast fails if the class named in the asset is not SeparateFileModule.
    module = (SeparateFileModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
  }

  private JSONObject answer() throws InterruptedException {
    // Waits up to 30 seconds; a timeout gives null, which fails with "no answer", as does an
    // answer that is not a JSONObject.
    Object data = answers.poll(30, TimeUnit.SECONDS);
    assertTrue("no answer", data instanceof JSONObject);
    return (JSONObject) data;
  }

  /**
   * Builds options from key and value pairs: opts("path", p, "size", 0) gives {"path": p, "size":
   * 0}; an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
   * ClassCastException.
   */
  private static JSONObject opts(Object... kv) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  private File file(String name, byte[] content) throws Exception {
    File f = new File(tmp.getRoot(), name);
    // Makes parent folders so names such as dir/sub/c.mp4 work; Files.write replaces existing
    // content, which the move test relies on.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content);
    return f;
  }

  @Test
  public void md5FileAsyncFunc() throws Exception {
    File f = file("abc.txt", "abc".getBytes("UTF-8"));
    module.md5FileAsyncFunc(opts("path", f.getPath()), cb);
    JSONObject r = answer();
    assertEquals("success", r.getString("code"));
    // The expected lowercase hex digest of the three bytes abc written above.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", r.getString("md5code"));

    module.md5FileAsyncFunc(opts("path", f.getPath() + ".missing"), cb);
    assertEquals("file is not exists", answer().getString("code"));
  }

  @Test
  public void separateFileAsyncFunc_splitsIntoPiecesThatJoinBack() throws Exception {
    byte[] content = new byte[25000];
    // A fixed seed gives the same 25,000 bytes on every run.
    new Random(7).nextBytes(content);
    File f = file("video.mp4", content);
    module.separateFileAsyncFunc(opts("path", f.getPath(), "size", 0), cb);
    // A size of 0 must be refused before any piece is written, so no .0.tmp file exists.
    assertEquals("faild", answer().getString("code"));
    assertFalse(new File(f.getPath() + ".0.tmp").exists());

    module.separateFileAsyncFunc(opts("path", f.getPath(), "size", 10000), cb);
    JSONObject r = answer();
    assertEquals("success", r.getString("code"));
    // 25,000 bytes in 10,000-byte pieces round up to 3 pieces: 10,000, 10,000 and 5,000.
    assertEquals(3, r.getIntValue("total"));

    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    int[] sizes = {10000, 10000, 5000};
    for (int i = 0; i < 3; i++) {
      // Pieces are named after the source as path.i.tmp, counted from 0.
      byte[] piece = Files.readAllBytes(new File(f.getPath() + "." + i + ".tmp").toPath());
      assertEquals(sizes[i], piece.length);
      joined.write(piece);
    }
    // Joined in index order, the pieces must give back every original byte.
    assertArrayEquals(content, joined.toByteArray());
  }

  @Test
  public void mergeFileAsyncFunc_joinsInListOrderAndFailsAtAMissingOrUnreadablePart() throws Exception {
    File a = file("a.tmp", "first-".getBytes("UTF-8"));
    File b = file("b.tmp", "second".getBytes("UTF-8"));
    File target = new File(tmp.getRoot(), "out/merged.bin");
    // The output folder is made here, so the module is not asked to create it.
    target.getParentFile().mkdirs();
    // The list puts b before a, so the expected secondfirst- shows parts are joined in list order,
    // not by name.
    module.mergeFileAsyncFunc(opts("path", target.getPath(), "list", new JSONArray(List.of(b.getPath(), a.getPath()))), cb);
    assertEquals("success", answer().getString("code"));
    assertEquals("secondfirst-", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

    String missing = new File(tmp.getRoot(), "gone.tmp").getPath();
    module.mergeFileAsyncFunc(opts("path", target.getPath(), "list", new JSONArray(List.of(a.getPath(), missing))), cb);
    // A missing part is reported with its path in the code.
    assertEquals("file is not exists : " + missing, answer().getString("code"));

    // The folder itself cannot be opened for reading as a part, and the code must begin with the
    // exception's class name.
    module.mergeFileAsyncFunc(opts("path", target.getPath(), "list", new JSONArray(List.of(a.getPath(), tmp.getRoot().getPath()))), cb);
    assertTrue(answer().getString("code").startsWith("java.io.FileNotFoundException"));
  }

  @Test
  public void deleteTmpFileSyncFunc_removesEachPiece() throws Exception {
    File f = file("big.bin", new byte[1]);
    // Pieces 0 to 2 sit beside the source; size here is the piece count, not a byte size.
    for (int i = 0; i < 3; i++) file("big.bin." + i + ".tmp", new byte[1]);
    assertEquals("success", module.deleteTmpFileSyncFunc(opts("path", f.getPath(), "size", 3)).getString("code"));
    for (int i = 0; i < 3; i++) assertFalse(new File(f.getPath() + "." + i + ".tmp").exists());
    // Only the pieces go; the source file stays.
    assertTrue(f.exists());
  }

  @Test
  public void MoveFileSyncFunc_replacesTheDestinationInANewFolder() throws Exception {
    File src = file("src.txt", "new".getBytes("UTF-8"));
    // Neither made nor dir exists yet, so the move must create them.
    File dest = new File(tmp.getRoot(), "made/dir/dest.txt");
    JSONObject r = module.MoveFileSyncFunc(opts("path", src.getPath(), "destPath", dest.getPath()));
    assertEquals("success", r.getString("code"));
    // Rewrites the source so the second move must overwrite an existing destination.
    file("src.txt", "newer".getBytes("UTF-8"));
    assertEquals("success", module.MoveFileSyncFunc(opts("path", src.getPath(), "destPath", dest.getPath())).getString("code"));
    assertFalse(src.exists());
    assertEquals("newer", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));

    // The source is gone after the move, so a third move reports a missing path.
    assertEquals("the path is not exists", module.MoveFileSyncFunc(opts("path", src.getPath(), "destPath", dest.getPath())).getString("code"));
  }

  @Test
  public void getFileListAsyncFunc_filtersByExtnamesWithAndWithoutSubfolders() throws Exception {
    // Builds dir with a.mp4 of 3 bytes, b.txt, and sub/c.mp4 of 5 bytes; the sizes tell the
    // entries apart.
    File top = file("dir/a.mp4", new byte[3]);
    file("dir/b.txt", new byte[1]);
    File deep = file("dir/sub/c.mp4", new byte[5]);
    String dir = top.getParent();

    // Without subfiles only the top folder is searched, and extnames mp4, given without a dot,
    // leaves b.txt out.
    module.getFileListAsyncFunc(opts("path", dir, "extnames", "mp4"), cb);
    JSONObject r = answer();
    assertEquals("success", r.getString("code"));
    assertEquals(List.of("a.mp4 3 " + top.getAbsolutePath()), entries(r));

    // With subfiles true the search also reaches sub, adding c.mp4.
    module.getFileListAsyncFunc(opts("path", dir, "extnames", "mp4", "subfiles", true), cb);
    assertEquals(List.of("a.mp4 3 " + top.getAbsolutePath(), "c.mp4 5 " + deep.getAbsolutePath()), entries(answer()));

    module.getFileListAsyncFunc(opts("path", dir + "/none"), cb);
    assertEquals("file is not exists", answer().getString("code"));
  }

  /** Each listed file as "name size fullPath", sorted. */
  private static List<String> entries(JSONObject r) {
    List<String> out = new ArrayList<>();
    for (Object o : (List<?>) r.get("list")) {
      // JSON.toJSON turns each item, whatever type the module used, into a JSONObject read by
      // field name.
      JSONObject item = (JSONObject) JSON.toJSON(o);
      out.add(item.getString("name") + " " + item.getLongValue("size") + " " + item.getString("fullPath"));
    }
    // Natural-order sorting makes the check independent of the order in which the module lists
    // files.
    out.sort(null);
    return out;
  }

  @Test
  public void getVideoThumbnailAsyncFunc_writesAJpegAndFailsWithoutAFrame() throws Exception {
    File video = file("clip.mp4", new byte[16]);
    String path = video.getAbsolutePath();
    // The shadow keys metadata and frames by the exact path string, so the module is given this
    // same absolute path.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    frame.eraseColor(0xFF3366CC);
    // The frame is registered at 1,000,000 microseconds, one second into the 2000 ms duration set
    // above.
    ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, frame);

    File thumb = new File(tmp.getRoot(), "thumb.jpg");
    module.getVideoThumbnailAsyncFunc(opts("path", path, "savepath", thumb.getPath()), cb);
    JSONObject r = answer();
    assertEquals("success", r.getString("code"));
    assertEquals(thumb.getAbsolutePath(), r.getString("thumbnail"));
    byte[] jpeg = Files.readAllBytes(thumb.toPath());
    // A JPEG file starts with the bytes FF D8.
    assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

    File none = new File(tmp.getRoot(), "none.jpg");
    // blank.mp4 has no metadata or frame in the shadow, so the module must answer faild and write
    // no file.
    module.getVideoThumbnailAsyncFunc(opts("path", file("blank.mp4", new byte[16]).getPath(), "savepath", none.getPath()), cb);
    assertEquals("faild", answer().getString("code"));
    assertFalse(none.exists());
  }

  @Test
  public void dealySyncFunc_waitsTheTimeGiven() {
    long start = System.nanoTime();
    assertEquals("success", module.dealySyncFunc(opts("time", 200)).getString("code"));
    // Only a lower bound is checked: 200 ms is 200,000,000 ns, and a slower run still passes.
    assertTrue(System.nanoTime() - start >= 200_000_000L);
  }

  @Test
  public void getAvailableSize_multipliesAvailableBlocksByBlockSize() {
    // Registers 2,000,000 total, 1,100,000 free and 1,000,000 available blocks for the data
    // directory.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_100_000, 1_000_000);
    // 1,000,000 available blocks of 4096 bytes give 4,096,000,000; the free count would give
    // 4,505,600,000. The result is past the int range, so the product must be a long.
    assertEquals(4_096_000_000L, SeparateFileModule.getAvailableSize());
  }
}
