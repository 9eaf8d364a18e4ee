/*
 * Builds the window for one project directory, where the user starts and stops a server and runs a
 * precompile step, each with an architecture and environment picked from lists in the project's
 * properties file. The chosen values, the port and the window bounds are restored from a local
 * properties file when the frame is built, and written to disk only when the window closes. Button
 * handlers set a status on the event thread, then queue the slow call on a one-thread worker. The
 * worker reports back through the invokeSet methods, which re-enter the event thread, and because
 * there is one thread, queued jobs run strictly in click order.
 */
package co.ralsaza.frame.graphical;

import co.ralsaza.frame.GraphicalProgram;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ProjectMainFrame extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * setServerStatus enables the inputs only in STANDBY and the stop button only in RUNNING;
	 * STARTING and STOPPING disable every server control, so a second click cannot queue a
	 * conflicting job.
	 */
	public enum ServerStatus {
		STANDBY,
		STARTING,
		RUNNING,
		STOPPING,
	}
	
	public enum PrecompileStatus {
		STANDBY,
		RUNNING,
	}
	
	/**
	 * Pairs a configuration key (value) with the label the combo box shows through toString; a
	 * null value stands for an entry whose key was empty.
	 */
	public static class NamedStringValue {
		private final String value;
		private final String name;
		
		public NamedStringValue(String value, String name) {
			this.value = value;
			this.name = name;
		}
		
		public String value() {
			return this.value;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	private final GraphicalProgram program;
	private final File base;
	/**
	 * projectConfig only supplies the architecture and environment lists; localConfig is the file
	 * saved on close.
	 */
	private final FileConfiguration projectConfig;
	private final FileConfiguration localConfig;
	/**
	 * View of localConfig under the "project_main_frame" prefix, so every setProperty made through
	 * it lands in localConfig and is written by the save in the close handler.
	 */
	private final Configuration config;
	
	private final NamedStringValue[] architectures;
	private final NamedStringValue[] environments;
	/**
	 * Single thread: start, stop, precompile and the close-time stop never overlap and run in the
	 * order they were submitted.
	 */
	private final Executor worker;
	
	private final JComboBox<NamedStringValue> serverArchitecture;
	private final JComboBox<NamedStringValue> serverEnvironment;
	private final JSpinner serverPort;
	private final JButton serverStart;
	private final JButton serverStop;
	
	private final JComboBox<NamedStringValue> precompileArchitecture;
	private final JComboBox<NamedStringValue> precompileEnvironment;
	private final JButton precompileOutput;
	
	private final JTextArea logText;
	private final JScrollPane logScroll;
	
	public ProjectMainFrame(GraphicalProgram program, File base) {
		this.program = program;
		this.base = base;
		// A load failure is rethrown unchecked, so no frame exists without both configurations.
		try {
			this.projectConfig = new PropertiesConfiguration(new File(this.base, "consoliframe.project.properties"));
			this.localConfig = new PropertiesConfiguration(new File(this.base, "consoliframe.local.properties"));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		this.config = this.localConfig.subset("project_main_frame");
		
		List<NamedStringValue> architectures = new ArrayList<NamedStringValue>();
		Configuration architectureConfig = this.projectConfig.subset("architecture");
		Iterator<String> architectureKeys = architectureConfig.getKeys();
		while (architectureKeys.hasNext()) {
			String key = architectureKeys.next();
			// An empty key becomes a null value, which the selection restore below matches only
			// when no choice was saved.
			architectures.add(new NamedStringValue(key.isEmpty() ? null : key, architectureConfig.getString(key)));
		}
		this.architectures = architectures.toArray(new NamedStringValue[architectures.size()]);
		
		List<NamedStringValue> environments = new ArrayList<NamedStringValue>();
		Configuration environmentConfig = this.projectConfig.subset("environment");
		Iterator<String> environmentKeys = environmentConfig.getKeys();
		while (environmentKeys.hasNext()) {
			String key = environmentKeys.next();
			environments.add(new NamedStringValue(key.isEmpty() ? null : key, environmentConfig.getString(key)));
		}
		this.environments = environments.toArray(new NamedStringValue[environments.size()]);
		
		this.worker = Executors.newFixedThreadPool(1);
		
		/* build user-interface */ {
			this.setTitle("consoliframe - " + base.getAbsolutePath());
			// Closing only hides the frame; the windowClosing listener saves settings, and the
			// process ends when the queued stop calls System.exit.
			this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			this.setMinimumSize(new Dimension(640, 240));
			// Bounds come from the last saved close, defaulting to 100,100 at 640x480 on first
			// use.
			this.setBounds(
					this.config.getInt("left", 100),
					this.config.getInt("top", 100),
					this.config.getInt("width", 640),
					this.config.getInt("height", 480));
			
			this.setLayout(new BorderLayout());
			
			JPanel column = new JPanel();
			column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
			{
				JPanel serverGroup = new JPanel();
				serverGroup.setBorder(BorderFactory.createTitledBorder("サーバ"));
				serverGroup.setLayout(new BorderLayout());
				{
					JPanel serverRow = new JPanel();
					serverRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
					serverRow.setLayout(new BoxLayout(serverRow, BoxLayout.X_AXIS));
					{
						JLabel archLabel = new JLabel();
						archLabel.setText("対象:");
						serverRow.add(archLabel);
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JComboBox<NamedStringValue> architecture = new JComboBox<NamedStringValue>(this.architectures);
						// Capping the maximum at the minimum keeps BoxLayout from stretching the
						// combo across the row.
						architecture.setMaximumSize(architecture.getMinimumSize());
						{
							// Selects the first entry whose value equals the saved string; with
							// entries [null, "x86"], a saved "x86" picks index 1 and no saved
							// value picks index 0. If nothing matches, the combo keeps its default
							// selection.
							String selected = this.config.getString("server.architecture");
							int itr = -1;
							for (NamedStringValue i : this.architectures) {
								++itr;
								if (i.value() == null) {
									if (selected == null) {
										architecture.setSelectedIndex(itr);
										break;
									}
								} else if (i.value().equals(selected)) {
									architecture.setSelectedIndex(itr);
									break;
								}
							}
						}
						serverRow.add(architecture);
						this.serverArchitecture = architecture;
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JLabel envLabel = new JLabel();
						envLabel.setText("環境:");
						serverRow.add(envLabel);
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JComboBox<NamedStringValue> environment = new JComboBox<NamedStringValue>(this.environments);
						environment.setMaximumSize(environment.getMinimumSize());
						{
							String selected = this.config.getString("server.environment");
							int itr = -1;
							for (NamedStringValue i : this.environments) {
								++itr;
								if (i.value() == null) {
									if (selected == null) {
										environment.setSelectedIndex(itr);
										break;
									}
								} else if (i.value().equals(selected)) {
									environment.setSelectedIndex(itr);
									break;
								}
							}
						}
						serverRow.add(environment);
						this.serverEnvironment = environment;
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JLabel portLabel = new JLabel();
						portLabel.setText("ポート:");
						serverRow.add(portLabel);
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						// The port is restored from server.port, defaulting to 8080 and held
						// within 0 to 65535 in steps of 1.
						JSpinner port = new JSpinner(new SpinnerNumberModel(this.config.getInt("server.port", 8080), 0, 65535, 1));
						JSpinner.NumberEditor portEditor = new JSpinner.NumberEditor(port, "0");
						portEditor.getTextField().setColumns(6);
						((DefaultFormatter)portEditor.getTextField().getFormatter()).setAllowsInvalid(false);
						port.setEditor(portEditor);
						port.setMaximumSize(port.getMinimumSize());
						serverRow.add(port);
						this.serverPort = port;
						
						serverRow.add(Box.createHorizontalGlue());
						
						JButton start = new JButton("開始");
						serverRow.add(start);
						this.serverStart = start;
						
						serverRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JButton stop = new JButton("停止");
						serverRow.add(stop);
						this.serverStop = stop;
					}
					serverGroup.add(serverRow, BorderLayout.CENTER);
				}
				// Pins the group to its minimum height so any extra vertical space goes to the log
				// group.
				serverGroup.setMaximumSize(new Dimension(Short.MAX_VALUE, serverGroup.getMinimumSize().height));
				column.add(serverGroup);
				
				JPanel precompileGroup = new JPanel();
				precompileGroup.setBorder(BorderFactory.createTitledBorder("プリコンパイル"));
				precompileGroup.setLayout(new BorderLayout());
				{
					JPanel precompileRow = new JPanel();
					precompileRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
					precompileRow.setLayout(new BoxLayout(precompileRow, BoxLayout.X_AXIS));
					{
						JLabel archLabel = new JLabel();
						archLabel.setText("対象:");
						precompileRow.add(archLabel);
						
						precompileRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JComboBox<NamedStringValue> architecture = new JComboBox<NamedStringValue>(this.architectures);
						architecture.setMaximumSize(architecture.getMinimumSize());
						{
							String selected = this.config.getString("precompile.architecture");
							int itr = -1;
							for (NamedStringValue i : this.architectures) {
								++itr;
								if (i.value() == null) {
									if (selected == null) {
										architecture.setSelectedIndex(itr);
										break;
									}
								} else if (i.value().equals(selected)) {
									architecture.setSelectedIndex(itr);
									break;
								}
							}
						}
						precompileRow.add(architecture);
						this.precompileArchitecture = architecture;
						
						precompileRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JLabel envLabel = new JLabel();
						envLabel.setText("環境:");
						precompileRow.add(envLabel);
						
						precompileRow.add(Box.createRigidArea(new Dimension(4, 4)));
						
						JComboBox<NamedStringValue> environment = new JComboBox<NamedStringValue>(this.environments);
						environment.setMaximumSize(environment.getMinimumSize());
						{
							String selected = this.config.getString("precompile.environment");
							int itr = -1;
							for (NamedStringValue i : this.environments) {
								++itr;
								if (i.value() == null) {
									if (selected == null) {
										environment.setSelectedIndex(itr);
										break;
									}
								} else if (i.value().equals(selected)) {
									environment.setSelectedIndex(itr);
									break;
								}
							}
						}
						precompileRow.add(environment);
						this.precompileEnvironment = environment;
						
						precompileRow.add(Box.createHorizontalGlue());
						
						JButton output = new JButton("実行");
						precompileRow.add(output);
						this.precompileOutput = output;
					}
					precompileGroup.add(precompileRow, BorderLayout.CENTER);
				}
				precompileGroup.setMaximumSize(new Dimension(Short.MAX_VALUE, precompileGroup.getMinimumSize().height));
				column.add(precompileGroup);
				
				JPanel logGroup = new JPanel();
				logGroup.setBorder(BorderFactory.createTitledBorder("ログ"));
				logGroup.setLayout(new BorderLayout());
				{
					JTextArea text = new JTextArea();
					text.setEditable(false);
					text.setLineWrap(true);
					text.setFont(new Font("Monospaced", Font.PLAIN, 11));
					logText = text;
					
					// With line wrap on and no horizontal bar, long log lines wrap instead of
					// scrolling sideways.
					JScrollPane scroll = new JScrollPane(logText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					logGroup.add(scroll, BorderLayout.CENTER);
					logScroll = scroll;
				}
				column.add(logGroup);
				
			}
			this.add(column, BorderLayout.CENTER);
			
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					ProjectMainFrame frame = ProjectMainFrame.this;
					// Bounds are stored with the selections the button handlers already set, and
					// one save writes them all; a failed save is only printed and shutdown still
					// goes ahead.
					frame.config.setProperty("left", frame.getX());
					frame.config.setProperty("top", frame.getY());
					frame.config.setProperty("width", frame.getWidth());
					frame.config.setProperty("height", frame.getHeight());
					try {
						frame.localConfig.save();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// Stop is queued on the worker so it runs after any start still pending; the
					// program exits once it has run.
					frame.worker.execute(new Runnable() {
						@Override
						public void run() {
							try {
								frame.program.stop();
							} catch (Throwable ex) {
								frame.program.logger().error("failed on stop server", ex);
							}
							System.exit(0);
						}
					});
				}
			});
			
			// Reads the port and selections on the event thread, saves them, and queues the server
			// start on the worker.
			this.serverStart.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ProjectMainFrame frame = ProjectMainFrame.this;
					Object value = frame.serverPort.getValue();
					// Leaves without starting if the spinner's value is not an Integer.
					if (!(value instanceof Integer)) {
						return;
					}
					final int port = ((Integer)value).intValue();
					// The port is stored before the start is tried, so it is remembered even when
					// the start fails.
					frame.config.setProperty("server.port", port);
					
					String architecture;
					{
						int itr = frame.serverArchitecture.getSelectedIndex();
						// An index of -1 means nothing is selected: null is passed on and the
						// saved choice is left as it was.
						if (itr >= 0) {
							architecture = frame.serverArchitecture.getItemAt(itr).value();
							frame.config.setProperty("server.architecture", architecture);
						} else {
							architecture = null;
						}
					}
					
					String environment;
					{
						int itr = frame.serverEnvironment.getSelectedIndex();
						if (itr >= 0) {
							environment = frame.serverEnvironment.getItemAt(itr).value();
							frame.config.setProperty("server.environment", environment);
						} else {
							environment = null;
						}
					}
					
					// Disabling the controls before queueing means a second click cannot queue
					// another start while this one waits.
					frame.setServerStatus(ServerStatus.STARTING);
					frame.worker.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// This runs on the worker thread, so the status change is sent
								// back through invokeSetServerStatus: RUNNING on success, or
								// STANDBY after any Throwable is logged.
								frame.program.start(frame.base, port, architecture, environment);
								frame.invokeSetServerStatus(ServerStatus.RUNNING);
							} catch (Throwable ex) {
								frame.program.logger().error("failed on start server", ex);
								frame.invokeSetServerStatus(ServerStatus.STANDBY);
							}
						}
					});
				}
			});
			
			this.serverStop.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ProjectMainFrame frame = ProjectMainFrame.this;
					// Controls stay disabled until the stop finishes; if the stop fails, the state
					// returns to RUNNING so the user can try again.
					frame.setServerStatus(ServerStatus.STOPPING);
					frame.worker.execute(new Runnable() {
						@Override
						public void run() {
							try {
								frame.program.stop();
								frame.invokeSetServerStatus(ServerStatus.STANDBY);
							} catch (Throwable ex) {
								frame.program.logger().error("failed on stop server", ex);
								frame.invokeSetServerStatus(ServerStatus.RUNNING);
							}
						}
					});
				}
			});
			
			this.precompileOutput.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ProjectMainFrame frame = ProjectMainFrame.this;
					String architecture;
					{
						// Same selection handling as the server start, but stored under the
						// precompile keys.
						int itr = frame.precompileArchitecture.getSelectedIndex();
						if (itr >= 0) {
							architecture = frame.precompileArchitecture.getItemAt(itr).value();
							frame.config.setProperty("precompile.architecture", architecture);
						} else {
							architecture = null;
						}
					}
					String environment;
					{
						int itr = frame.precompileEnvironment.getSelectedIndex();
						if (itr >= 0) {
							environment = frame.precompileEnvironment.getItemAt(itr).value();
							frame.config.setProperty("precompile.environment", environment);
						} else {
							environment = null;
						}
					}
					
					frame.setPrecompileStatus(PrecompileStatus.RUNNING);
					frame.worker.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// The output directory is always "out" inside the project base.
								frame.program.output(frame.base, new File(frame.base, "out"), architecture, environment);
							} catch (Exception ex) {
								frame.program.logger().error("failed on precompile", ex);
							}
							// Re-enables the run button once output returns or its exception has
							// been logged.
							frame.invokeSetPrecompileStatus(PrecompileStatus.STANDBY);
						}
					});
				}
			});
			
			// Sets the initial button states after every control and listener exists.
			this.setServerStatus(ServerStatus.STANDBY);
			this.setPrecompileStatus(PrecompileStatus.STANDBY);
		}
	}
	
	/**
	 * Disables every server control first, then enables only those the state allows; STARTING and
	 * STOPPING fall to default and leave all of them off.
	 */
	protected void setServerStatus(ServerStatus status) {
		this.serverPort.setEnabled(false);
		this.serverArchitecture.setEnabled(false);
		this.serverEnvironment.setEnabled(false);
		this.serverStart.setEnabled(false);
		this.serverStop.setEnabled(false);
		switch (status) {
		case STANDBY:
			this.serverPort.setEnabled(true);
			this.serverArchitecture.setEnabled(true);
			this.serverEnvironment.setEnabled(true);
			this.serverStart.setEnabled(true);
			break;
		case RUNNING:
			this.serverStop.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * For callers off the event thread, such as worker jobs; the change is queued with invokeLater
	 * rather than applied at once.
	 */
	protected void invokeSetServerStatus(final ServerStatus status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ProjectMainFrame.this.setServerStatus(status);
			}
		});
	}
	
	/**
	 * The run button is enabled only in STANDBY, so a second precompile cannot be queued while one
	 * runs.
	 */
	protected void setPrecompileStatus(PrecompileStatus status) {
		this.precompileOutput.setEnabled(false);
		switch (status) {
		case STANDBY:
			this.precompileOutput.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	protected void invokeSetPrecompileStatus(final PrecompileStatus status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ProjectMainFrame.this.setPrecompileStatus(status);
			}
		});
	}
	
	/**
	 * Appends the text as given, adding no line break, then moves the vertical scrollbar to its
	 * maximum to keep the newest output in view.
	 */
	public void log(String logItem) {
		this.logText.append(logItem);
		this.logScroll.invalidate();
		this.logScroll.getVerticalScrollBar().setValue(this.logScroll.getVerticalScrollBar().getMaximum());
	}
	
}
