// Stand-in for the Expresso framework's ConfigManager, which no registry serves: it reads the
// database settings (url, user, password) from db.properties in the configuration directory.
package com.jcorporate.expresso.core.misc;

import com.jcorporate.expresso.core.db.DBConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager
{
  static Properties fSettings = new Properties();

  public static void load(String configDir) throws IOException
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(new File(configDir, "db.properties")))
    {
      settings.load(in);
    }
    fSettings = settings;
  }

  public static void dbInitialize()
  {
    DBConnectionPool.initialize(fSettings.getProperty("url"), fSettings.getProperty("user", ""),
      fSettings.getProperty("password", ""));
  }
}
