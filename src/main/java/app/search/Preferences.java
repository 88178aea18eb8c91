/*
 * Keeps the non-private, non-final static fields of Settings in a properties file keyed by field
 * name. The first getInstance call copies the current field values into defaults, then loads the
 * file and writes each stored value back into its field. save writes every such field out, and
 * restoreDefaults writes back only the defaults named in tabKeys. copyFields converts in both
 * directions, so its modifier checks decide which fields persist.
 */
package app.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import sxPk.SxUtils;

/**
 * Persistence of Settings: the values are kept as a properties file
 * (field name = value) in the work directory, loaded at start, written at exit;
 * restoreDefaults() puts back the defaults of the Preferences tab.
 */
public class Preferences {
     private static Preferences instance = null;
     /**
      * Filled only by the constructor, so restoreDefaults sets nothing until getInstance has run
      * once.
      */
     private static Properties defaults = new Properties();
     // values shown in the Preferences tab (Restore Defaults)
     private static String tabKeys = " maxRetries threshold timeoutSeconds maxLines maxDepth retryCount proxyPort proxyHost strictMode"
               + " poolSize pageSize columnCount queueDepth useCache promptEnabled verbose debugLog keepAlive sandboxed verifyHost ";

     private Preferences() {
          // Defaults are taken before the file is read; taken afterwards, they would hold the
          // stored values instead of the initial ones.
          copyFields(defaults, true);
          Properties stored = new Properties();
          try {
               FileInputStream in = new FileInputStream(getFile());
               try {
                    stored.load(in);
               } finally {
                    in.close();
               }
          } catch (IOException e) {
               // A missing or unreadable file is only reported, and the fields keep their initial
               // values.
               SxUtils.printException(e);
          }
          // Keys absent from the file leave their field untouched.
          copyFields(stored, false);
     }

     public static Preferences getInstance() {
          if (instance == null)
               instance = new Preferences();
          return instance;
     }

     public static void save() {
          Properties values = new Properties();
          copyFields(values, true);
          try {
               getFile().getParentFile().mkdirs();
               FileOutputStream out = new FileOutputStream(getFile());
               try {
                    values.store(out, SxUtils.productName + " preferences");
               } finally {
                    out.close();
               }
          } catch (IOException e) {
               SxUtils.printException(e);
          }
     }

     public static void restoreDefaults() {
          Properties values = new Properties();
          // The blanks around the key make only whole names match, and tabKeys begins and ends
          // with a blank so its first and last names match too. windowWidth, for example, is not
          // listed and keeps its current value.
          for (String key : defaults.stringPropertyNames())
               if (tabKeys.indexOf(" " + key + " ") >= 0)
                    values.setProperty(key, defaults.getProperty(key));
          copyFields(values, false);
     }

     private static File getFile() {
          return new File(SxUtils.workDir + "" + SxUtils.productName + ".prf");
     }

     // toProperties: Settings fields -> values; else values -> Settings fields
     private static void copyFields(Properties values, boolean toProperties) {
          for (Field field : Settings.class.getDeclaredFields()) {
               // Only static, non-private, non-final fields take part, so durationChoices and the
               // private page and link fields are neither saved nor loaded.
               if (!Modifier.isStatic(field.getModifiers()) || Modifier.isPrivate(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                    continue;
               try {
                    if (toProperties) {
                         values.setProperty(field.getName(), String.valueOf(field.get(null)));
                         continue;
                    }
                    String value = values.getProperty(field.getName());
                    if (value == null)
                         continue;
                    Class type = field.getType();
                    // Integer.valueOf on non-numeric text throws before set, so that field keeps
                    // its value and the loop goes on. For boolean, any text other than true, in
                    // any case, gives false. Any other type gets a new StringBuilder.
                    field.set(null, type == int.class ? Integer.valueOf(value)
                              : type == boolean.class ? Boolean.valueOf(value)
                              : type == String.class ? value : new StringBuilder(value));
               } catch (Exception e) {
                    SxUtils.printException(e);
               }
          }
     }
}
