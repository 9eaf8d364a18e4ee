/*
 * Shows a window for choosing a project directory, either from a history list or through a
 * directory chooser, and opens the choice through the program. The history and the window bounds
 * live in the program's configuration under "project_select_frame"; the history is stored as one
 * string of paths joined by the platform path separator. refresh enables the confirm button only
 * when the selected directory holds a readable consoliframe.project.properties, and reports the
 * problem otherwise. Confirming writes the chosen path first in the history, closes the window
 * (which saves the configuration) and then calls program.open.
 */
package co.ralsaza.frame.graphical;

import co.ralsaza.frame.GraphicalProgram;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.configuration.Configuration;

public class ProjectSelectFrame extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	private final GraphicalProgram program;
	private final Configuration config;
	
	/**
	 * History as loaded at construction; the browse handler rebuilds the combo from this snapshot,
	 * not from what the combo holds now.
	 */
	private final File[] files;
	
	private final JComboBox<File> history;
	private final JButton browse;
	private final JLabel error;
	private final JButton ok;
	private final JButton cancel;
	
	private final JFileChooser browser;
	
	public ProjectSelectFrame(GraphicalProgram program) {
		this.program = program;
		this.config = this.program.config().subset("project_select_frame");
		
		this.setTitle("consoliframe - プロジェクト選択");
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setMinimumSize(new Dimension(320, 160));
		this.setBounds(
				this.config.getInt("left", 100),
				this.config.getInt("top", 100),
				this.config.getInt("width", 640),
				this.config.getInt("height", 240));
		
		List<File> list = new ArrayList<File>();
		{
			String blob = this.config.getString("history", "");
			// The stored string is split on the literal path separator and empty pieces are
			// skipped; on a system using ":", "/a:/b::" gives [/a, /b].
			for (String item : blob.split(Pattern.quote(File.pathSeparator))) {
				if (item.isEmpty()) {
					continue;
				}
				list.add(new File(item));
			}
		}
		this.files = list.toArray(new File[list.size()]);
		
		this.setLayout(new BorderLayout());
		
		JPanel column = new JPanel();
		column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		{
			JPanel titleRow = new JPanel();
			titleRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
			{
				JLabel label = new JLabel("<html><font style=bold>プロジェクトディレクトリ選択</font></html>");
				titleRow.add(label);
				
				titleRow.add(Box.createHorizontalGlue());
			}
			column.add(titleRow);
			
			JPanel historyRow = new JPanel();
			historyRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			historyRow.setLayout(new BoxLayout(historyRow, BoxLayout.X_AXIS));
			{
				JLabel label = new JLabel();
				label.setText("プロジェクト:");
				historyRow.add(label);
				
				historyRow.add(Box.createRigidArea(new Dimension(4, 4)));
				
				JComboBox<File> history = new JComboBox<File>(this.files);
				// A zero minimum and unbounded maximum width let the combo fill the row without
				// long paths widening the window.
				history.setMinimumSize(new Dimension(0, history.getMinimumSize().height));
				history.setMaximumSize(new Dimension(Short.MAX_VALUE, history.getMinimumSize().height));
				historyRow.add(history);
				this.history = history;
				
				historyRow.add(Box.createRigidArea(new Dimension(4, 4)));
				
				JButton button = new JButton("選択...");
				historyRow.add(button);
				this.browse = button;
			}
			column.add(historyRow);
			
			JPanel errorRow = new JPanel();
			errorRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			errorRow.setLayout(new BoxLayout(errorRow, BoxLayout.X_AXIS));
			{
				JLabel label = new JLabel();
				errorRow.add(label);
				this.error = label;
				
				errorRow.add(Box.createHorizontalGlue());
			}
			column.add(errorRow);
			
			column.add(Box.createVerticalGlue());
			
			JPanel buttonRow = new JPanel();
			buttonRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
			{
				buttonRow.add(Box.createHorizontalGlue());
				
				JButton button = new JButton("決定");
				buttonRow.add(button);
				this.ok = button;
				
				buttonRow.add(Box.createRigidArea(new Dimension(4, 4)));
				
				button = new JButton("キャンセル");
				buttonRow.add(button);
				this.cancel = button;
			}
			column.add(buttonRow);
		}
		this.add(column, BorderLayout.CENTER);
		
		JFileChooser browser = new JFileChooser();
		browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		this.browser = browser;
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ProjectSelectFrame frame = ProjectSelectFrame.this;
				frame.config.setProperty("left", frame.getX());
				frame.config.setProperty("top", frame.getY());
				frame.config.setProperty("width", frame.getWidth());
				frame.config.setProperty("height", frame.getHeight());
				try {
					frame.program.config().save();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		this.history.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ProjectSelectFrame frame = ProjectSelectFrame.this;
				frame.refresh();
			}
		});
		
		this.browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ProjectSelectFrame frame = ProjectSelectFrame.this;
				int itr = frame.history.getSelectedIndex();
				// The chooser opens at the selected history entry, or at the user's home directory
				// when none is selected.
				if (itr < 0) {
					frame.browser.setCurrentDirectory(new File(System.getProperty("user.home")));
				} else {
					frame.browser.setSelectedFile(frame.history.getItemAt(itr));
				}
				int status = frame.browser.showOpenDialog(frame);
				if (status != JFileChooser.APPROVE_OPTION) {
					return;
				}
				// Rebuilds the list with the chosen directory first, followed by the loaded
				// history minus that directory; choosing /b when the history is [/a, /b] gives
				// [/b, /a].
				File selected = frame.browser.getSelectedFile().getAbsoluteFile();
				frame.history.removeAllItems();
				frame.history.addItem(selected);
				for (File i : frame.files) {
					if (!i.equals(selected)) {
						frame.history.addItem(i);
					}
				}
			}
		});
		
		this.ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ProjectSelectFrame frame = ProjectSelectFrame.this;
				int itr = frame.history.getSelectedIndex();
				// The button is enabled only after refresh finds a selection, so the index here is
				// not -1.
				File selected = frame.history.getItemAt(itr);
				{
					StringBuilder list = new StringBuilder();
					list.append(selected.getAbsolutePath());
					// Puts the selected path first and the others after it in combo order; with
					// [/a, /b, /c] and index 1, this stores "/b:/a:/c" on a system using ":".
					for (int i = 0; i < frame.history.getItemCount(); ++i) {
						if (i == itr) {
							continue;
						}
						list.append(File.pathSeparator);
						list.append(frame.history.getItemAt(i).getAbsolutePath());
					}
					
					frame.config.setProperty("history", list.toString());
				}
				// Sending WINDOW_CLOSING runs the close listener, which saves the history just
				// set, before the project is opened.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				frame.program.open(selected);
			}
		});
		
		this.cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ProjectSelectFrame frame = ProjectSelectFrame.this;
				// Cancelling follows the same close path, so the bounds are saved but the history
				// is left as it was.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		
		this.refresh();
	}
	
	/**
	 * A null or empty message clears the label; any other message is wrapped in red bold HTML.
	 */
	public void error(String error) {
		StringBuilder buf = new StringBuilder();
		if (error != null && !error.isEmpty()) {
			buf.append("<html><font color=red style=bold>");
			buf.append(error);
			buf.append("</font></html>");
		}
		this.error.setText(buf.toString());
	}
	
	/**
	 * Called at construction and on every combo action: confirming is allowed only when a
	 * directory is selected and its consoliframe.project.properties file exists and can be read.
	 */
	public void refresh() {
		int itr = this.history.getSelectedIndex();
		if (itr < 0) {
			this.ok.setEnabled(false);
			this.error("ディレクトリが選択されていません");
			return;
		}
		File selected = this.history.getItemAt(itr);
		
		File file = new File(selected, "consoliframe.project.properties");
		if (!file.exists() || !file.canRead()) {
			this.ok.setEnabled(false);
			this.error("consoliframe.project.propertiesファイルが見つかりません");
			return;
		}
		
		this.ok.setEnabled(true);
		this.error("");
	}
	
}
