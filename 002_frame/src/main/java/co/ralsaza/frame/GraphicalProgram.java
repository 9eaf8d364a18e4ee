/*
 * Starts the desktop interface. run() routes logging into a GraphicalLogWriter, loads per-user
 * settings from a properties file in the home directory, and switches Swing to the system look
 * with monospaced fonts. It then shows a project chooser, or the project window when a base
 * directory was given. A setup failure is printed and startup continues. open() attaches each new
 * window to the log writer before showing it, so later log lines appear there.
 */
package co.ralsaza.frame;

import co.ralsaza.frame.graphical.ProjectMainFrame;
import co.ralsaza.frame.graphical.ProjectSelectFrame;

import java.io.File;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class GraphicalProgram extends Program {

  private FileConfiguration config;

  private GraphicalLogWriter writer;

  protected void loggerSetup() throws Exception {
    // open() uses this writer, so loggerSetup must run before any project is opened.
    writer = new GraphicalLogWriter();
    PatternLayout format = new PatternLayout(DEFAULT_LOG_FORMAT);
    WriterAppender sink = new WriterAppender(format, writer);
    BasicConfigurator.configure(sink);
    Logger.getRootLogger().setLevel(Level.INFO);
  }

  protected void configSetup() throws Exception {
    String home = System.getProperty("user.home");
    if (home == null) {
      throw new RuntimeException("user's home directory not found");
    }
    File file = new File(home, "consoliframe.user.properties");
    config = new PropertiesConfiguration(file);
  }

  protected void swingSetup() throws Exception {
    // use the system look and feel, with every default font replaced by a monospaced one
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    Enumeration<Object> keys = UIManager.getDefaults().keys();
    while(keys.hasMoreElements()) {
        Object key = keys.nextElement();
        Object raw = UIManager.get(key);
        if (raw instanceof FontUIResource) {
            FontUIResource font = (FontUIResource) raw;
            // Only the family changes; style and size are kept, so a bold 12-point font becomes
            // bold 12-point Monospaced.
            UIManager.put(key, new FontUIResource("Monospaced", font.getStyle(), font.getSize()));
        }
    }
  }

  public FileConfiguration config() {
    return config;
  }

  protected void show(final JFrame frame) {
    // Made visible on the event dispatch thread, where Swing components are meant to be touched.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        frame.setVisible(true);
      }
    });
  }

  public void open(File base) {
    ProjectMainFrame frame = new ProjectMainFrame(this, base);
    writer.setFrame(frame);
    show(frame);
  }

  @Override
  public void run() {
    try {
      loggerSetup();
      configSetup();
      swingSetup();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    File base = option().base();
    if (base == null) {
      show(new ProjectSelectFrame(this));
    } else {
      open(base);
    }
  }
}
