/*
 * Offers the choice of whether to go on with the update. Yes hands control back to Main to show
 * the download view. No deletes the XML info file through ToolKit and exits. The check box writes
 * the autoupgrade setting into update.ini, in the program's current path, each time it is toggled.
 */
package gui.panels;

import gui.Main;

import info.DefaultFont;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import util.Debug;
import util.LangPacks;
import util.ParseIniFile;
import util.ToolKit;

/*
 * 断点续传中用户自己选择是否需要升级
 */
public class AskIfDownLoadPanel extends JPanel {
	private JButton yesButton, noButton;
	private JCheckBox automatismCheckBox;
	Main parent;

	/**
	 * init runs before parent is assigned; the listeners read parent only when clicked, and by
	 * then the field is set.
	 */
	public AskIfDownLoadPanel(Main parent) {
		init();
		this.parent = parent;
	}

	void init() {
		setLayout(null);
		setBounds(0, 0, 350, Main.HEIGHT);

		String text = LangPacks.getString("szCheckDownLoadText");
		JTextArea isUpgradeArea = new JTextArea(text);
		isUpgradeArea.setLineWrap(true);
		isUpgradeArea.setEnabled(false);
		isUpgradeArea.setBounds(20, 20, 300, 30);
		isUpgradeArea.setWrapStyleWord(true);
		isUpgradeArea.setDisabledTextColor(Color.black);
		isUpgradeArea.setOpaque(false);
		add(isUpgradeArea);

		yesButton = new JButton(LangPacks.getString("szYes"));
		yesButton.setBounds(180, 85, 70, 25);
		yesButton.setFont(DefaultFont.getFont());
		add(yesButton);
		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				parent.showDownloadPanel();
			}
		});

		noButton = new JButton(LangPacks.getString("szNo"));
		noButton.setBounds(260, 85, 70, 25);
		noButton.setFont(DefaultFont.getFont());
		add(noButton);
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ToolKit.getInstance().delXmlInfoFile();
				System.exit(0);
			}
		});

		automatismCheckBox = new JCheckBox(
				LangPacks.getString("szCloseUpdate"), false);
		automatismCheckBox.setBounds(20, 60, 250, 25);
		automatismCheckBox.setFont(DefaultFont.getFont());
		automatismCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The box's state is written on every toggle, not when the panel closes.
				setAutoupgradeFlag(automatismCheckBox.isSelected());
			}
		});

		add(automatismCheckBox);
	}

	/*
	 *用户选择是否需要自动升级，主要设置update.ini文件
	 */
	private void setAutoupgradeFlag(boolean flag) {
		String iniFile = ToolKit.getInstance().getCurrentPath()
				.concat(File.separator).concat("update.ini");
		ParseIniFile parse = new ParseIniFile(iniFile, "1");
		// A missing file is logged, reported in a dialog and ends the process with -1, so this
		// method never creates the file.
		if (!new File(iniFile).exists()) {
			Debug.writeLogFile(null, "Ini file " + iniFile + "not exists!");
			ToolKit.showWarningMessage(parent, "Ini file " + iniFile + "not exists! exit!");
			System.exit(-1);
		}
		parse.readIniFile();

		// The value is the inverse of the check box: checked writes autoupgrade=0 under the
		// setting section, and unchecked writes 1.
		if (flag) {
			parse.setValue("setting", "autoupgrade", "0");
		} else {
			parse.setValue("setting", "autoupgrade", "1");
		}
		parse.writeIniFile(iniFile, "1");
	}

}
