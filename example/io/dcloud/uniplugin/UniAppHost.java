/*
 * Module instances are built once before any call and kept in one map, so every line naming a
 * module reaches the same instance and whatever state it keeps. call() picks the arguments from
 * the method's parameters and, for callback methods, waits for the first answer.
 */
package io.dcloud.uniplugin;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the uni-app runtime's part, under Robolectric: registers the modules that the app's
 * dcloud_uniplugins.json names, then runs each call of the file that -Dcalls names, one a line,
 * `Module.method {options as JSON}`, and prints the line with the module's answer as JSON.
 * Run it with `mvn -q test -Dtest=UniAppHost -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("name the calls file with -Dcalls=FILE");

    // The device's part: Robolectric's StatFs knows no disk, so it gets this machine's real one.
    File disk = new File(".").getAbsoluteFile();
    // Counts are in 4096-byte blocks, the block size Robolectric's StatFs shadow reports, and go
    // in as total, free and available, so a module reading the data directory sees this disk.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
        (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));

    Map<String, Object> modules = new HashMap<>();
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
      JSONObject conf = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (Object group : conf.getJSONArray("nativePlugins")) {
        for (Object p : ((JSONObject) group).getJSONArray("plugins")) {
          JSONObject plugin = (JSONObject) p;
          if ("module".equals(plugin.getString("type"))) {
            // Only entries of type module are built, each with its no-argument constructor; a
            // missing class or constructor throws and ends the run before any call.
            modules.put(plugin.getString("name"), Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance());
          }
        }
      }
    }

    for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty()) continue;
      // Splits at the first run of whitespace, so the options JSON may contain spaces:
      // `SeparateFileModule.dealySyncFunc {"time": 200}` gives the name and `{"time": 200}`.
      String[] parts = line.split("\\s+", 2);
      // The module name ends at the first dot; a first word with no dot makes substring(0, -1)
      // throw and ends the run.
      int dot = parts[0].indexOf('.');
      Object module = modules.get(parts[0].substring(0, dot));
      String name = parts[0].substring(dot + 1);
      JSONObject options = parts.length > 1 ? JSON.parseObject(parts[1]) : new JSONObject();
      System.out.println(line + "\n  => " + JSON.toJSONString(call(module, name, options)));
    }
  }

  /**
   * Takes the first public annotated method with that name in getMethods order, which is
   * unspecified among overloads.
   */
  private static Object call(Object module, String name, JSONObject options) throws Exception {
    if (module == null) return "no such module";
    for (Method m : module.getClass().getMethods()) {
      if (!m.getName().equals(name) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
      Class<?>[] params = m.getParameterTypes();
      if (params.length == 0) return m.invoke(module);
      if (params[params.length - 1] != UniJSCallback.class) return m.invoke(module, options);
      // Holds one answer: offer drops any later one, and a null answer throws because the queue
      // takes no nulls.
      BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
      m.invoke(module, options, (UniJSCallback) answer::offer);
      // Waits here because a module may answer from another thread after invoke returns.
      Object data = answer.poll(1, TimeUnit.MINUTES);
      return data != null ? data : "no answer within a minute";
    }
    return "no such method";
  }
}
