/*
 * Plays level 0 on a phone whose record store is a file, then starts a second phone and checks, by
 * reflection on that phone's own classes, what came back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Test;

/*
 * Job 14: the language, the open levels, stars, best scores and coins survive a restart. The
 * second start is a fresh phone in a class loader of its own, reading the same record store file.
 */
public class ProgressTest {
   static void delete(File file) {
      File[] inside = file.listFiles();
      for(int i = 0; inside != null && i < inside.length; ++i) {
         delete(inside[i]);
      }

      file.delete();
   }

   @Test
   public void progressAndLanguageSurviveARestart() throws Exception {
      // Deleting the emulator's folder in the home directory makes the file record store start
      // empty.
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      Phone.startToMainMenu("file", 1);
      Phone.toBoard(0);
      // One tap on cell 10 solves level 0 and opens the result screen.
      Phone.tapCell(10);
      Phone.waitFor(14);
      int coins = GameData.getCoins();

      String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
      URL[] urls = new URL[path.length];
      for(int i = 0; i < path.length; ++i) {
         urls[i] = new File(path[i]).toURI().toURL();
      }

      // The loader's parent is the system loader's parent, so game and emulator classes load again
      // with statics of their own rather than the first phone's.
      ClassLoader phone = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
      phone.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object)new String[]{"--rms", "file", "--appclassloader", "system", "--resizableDevice", "360", "640", "GameMidlet"});
      Class canvas = phone.loadClass("BaseCanvas");
      // With the language saved, the second start stops at the sound question, 2, and skips the
      // language list.
      for(int i = 0; i < 600 && canvas.getField("screen").getInt(null) != 2; ++i) {
         Thread.sleep(50);
      }

      assertEquals(2, canvas.getField("screen").getInt(null));
      String[] messages = (String[])phone.loadClass("TextUtil").getField("messages").get(null);
      assertEquals(BaseCanvas.readLines("/4/1")[25], messages[25]);
      assertEquals(Boolean.FALSE, phone.loadClass("GameScreen").getMethod("isSlotLocked", int.class).invoke(null, 1));
      assertEquals(coins, phone.loadClass("GameData").getMethod("getCoins").invoke(null));
      java.lang.reflect.Field saved = phone.loadClass("GameScreen").getDeclaredField("saveBuffer");
      saved.setAccessible(true);
      byte[] record = (byte[])saved.get(null);
      // Slot 0's entry at offset 12 keeps 3 stars, and the int at 14 keeps the best score, 330.
      assertEquals(3, record[12]);
      assertEquals(330, BaseCanvas.readInt(record, 14));
   }
}
