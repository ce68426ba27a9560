// Plays JavaScript for the React Native stand-in: starts the app under Robolectric, then calls native modules by name (see ./run).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import be.dordavel.mobile.otp.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches MainActivity with a launcher intent (extras: the key=value arguments), prints the
 * component name and launch options, then runs stdin lines "Module.method {json}" until EOF.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
  private ReactContext context;
  private int printedEvents;

  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      System.out.println("resolve " + json(value));
    }

    @Override
    public void reject(String code, String message) {
      System.out.println("reject " + code + " " + message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      // The throwable is dropped; only the code and the message are printed.
      reject(code, message);
    }
  };

  /** Robolectric runs only in its JUnit runner: run {@link #console()} there. */
  public static void main(String[] args) {
    System.setProperty("console.extras", String.join("\n", args));
    Result result = new JUnitCore().run(Console.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void console() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    for (String extra : System.getProperty("console.extras", "").split("\n")) {
      int eq = extra.indexOf('=');
      if (eq > 0) {
        intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
      }
    }
    Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("component " + rootView.getJSModuleName());
    System.out.println("launchOptions " + json(rootView.getAppProperties()));
    context = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (!line.isBlank()) {
        call(line.trim());
      }
      shadowOf(Looper.getMainLooper()).idle();
      // getEmittedEvents belongs to this ReactContext, not to React Native's, which has no such
      // method. printedEvents counts the events already shown, so each line prints only the new
      // ones.
      List<Map.Entry<String, Object>> events = context.getEmittedEvents();
      for (; printedEvents < events.size(); printedEvents++) {
        System.out.println("event " + events.get(printedEvents).getKey() + " " + json(events.get(printedEvents).getValue()));
      }
    }
  }

  /**
   * Calls the @ReactMethod: a ReadableMap parameter gets the JSON object, a Promise one the
   * printing promise, any other one the JSON object's next value.
   */
  private void call(String line) {
    int space = line.indexOf(' ');
    String name = space < 0 ? line : line.substring(0, space);
    int dot = name.indexOf('.');
    NativeModule module = dot < 0 ? null : context.getNativeModule(name.substring(0, dot));
    Method method = null;
    for (Method m : module == null ? new Method[0] : module.getClass().getMethods()) {
      if (m.getName().equals(name.substring(dot + 1)) && m.isAnnotationPresent(ReactMethod.class)) {
        method = m;
      }
    }
    if (method == null) {
      System.out.println("error unknown " + (module == null ? "module " : "method ") + name);
      return;
    }
    try {
      JSONObject json = space < 0 ? null : new JSONObject(line.substring(space + 1));
      Iterator<String> keys = json == null ? Collections.emptyIterator() : json.keys();
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0; i < args.length; i++) {
        if (types[i] == Promise.class) {
          args[i] = promise;
        } else if (types[i] == ReadableMap.class) {
          args[i] = json == null ? null : Arguments.makeNativeMap(toMap(json));
        } else if (keys.hasNext()) {
          args[i] = value(json.opt(keys.next()));
        }
      }
      Object result = method.invoke(module, args);
      if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
        System.out.println(json(result));
      }
    } catch (InvocationTargetException e) {
      System.out.println("error " + name + ": " + e.getCause());
    } catch (Exception e) {
      System.out.println("error " + name + ": " + e);
    }
  }

  private static Object value(Object json) {
    return json instanceof JSONObject ? toMap((JSONObject) json) : json == JSONObject.NULL ? null : json;
  }

  private static Map<String, Object> toMap(JSONObject json) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, value(json.opt(key)));
    }
    return map;
  }

  private static String json(Object value) {
    if (value instanceof Bundle) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (String key : ((Bundle) value).keySet()) {
        map.put(key, ((Bundle) value).get(key));
      }
      value = map;
    }
    if (value instanceof ReadableMap) {
      value = ((ReadableMap) value).toHashMap();
    }
    if (value instanceof Map) {
      return new JSONObject((Map<?, ?>) value).toString();
    }
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
