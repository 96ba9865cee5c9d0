/*
 * Builds the download view, a message above a progress bar with an optional cancel button. It
 * exposes the bar and button through static members shared by all instances, so they refer to the
 * most recently built panel.
 */
package gui.panels;

import gui.Main;

import info.DefaultFont;
import info.LocalInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import util.LangPacks;

/*
 * 下载过程界面
 */
public class DownloadPanel extends JPanel {
	/**
	 * Stays null unless some panel was built while LocalInfo.resType was null.
	 */
	private static JButton quitButton;
	private JLabel downloadLabel;
	private static JProgressBar proBar;
	private Main parent;

	public DownloadPanel(Main parent) {
		this.parent = parent;
		init();
	}

	void init() {
		setLayout(null);
		setBounds(0, 0, Main.WIDTH, Main.HEIGHT);

		String text = LangPacks.getString("szDownLoadText");
		JTextArea downloadArea = new JTextArea(text);
		downloadArea.setLineWrap(true);
		downloadArea.setEnabled(false);
		downloadArea.setBounds(15, 15, 440, 30);
		downloadArea.setWrapStyleWord(true);
		downloadArea.setDisabledTextColor(Color.black);
		downloadArea.setOpaque(false);
		add(downloadArea);

		proBar = new JProgressBar();

		if (LocalInfo.resType == null) {
			proBar.setBounds(15, 60, 350, 20);
			quitButton = new JButton(LangPacks.getString("szCancel"));
			quitButton.setBounds(390, 60, 95, 25);
			quitButton.setFont(DefaultFont.getFont());
			add(quitButton);
			quitButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Cancel does not exit; it only asks Main to set the suspend flag, leaving
					// this panel on screen.
					parent.suspendDownload();
				}
			});
		} else {
			proBar.setBounds(15, 60, 469, 20);
		}
		add(proBar);
	}

	public static JButton getQuitButton() {
		return quitButton;
	}

	/*
	 * 设置当前下载进度条位置
	 */
	public static void setDownloadProStep() {
		// Posts the update to the Swing event thread, so callers on other threads do not touch the
		// bar directly. Each call advances it by one, so 100 calls fill a bar with the default 0
		// to 100 range.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				proBar.setValue(getDownloadProStep() + 1);
			}
		});
	}

	/*
	 * 获取当前下载进度条的位置
	 */
	public static int getDownloadProStep() {
		return proBar.getValue();
	}

	public static JProgressBar getProBar() {
		return proBar;
	}

}
