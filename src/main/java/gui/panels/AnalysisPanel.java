/*
 * Builds the first view: a read-only message above a progress bar, plus a cancel button that exits
 * the process when LocalInfo.resType is null.
 */
package gui.panels;

import gui.Main;

import info.DefaultFont;
import info.LocalInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import util.LangPacks;

/*
 * 分析界面，带进度条
 */
public class AnalysisPanel extends JPanel {

	private JButton quitButton;
	/**
	 * Static, so the class-level getter and setter act on the bar of the most recently built
	 * panel.
	 */
	private static JProgressBar proBar;

	public AnalysisPanel() {
		init();
	}

	void init() {
		setLayout(null);
		setBounds(0, 0, Main.WIDTH, Main.HEIGHT);
		setPreferredSize(new Dimension(Main.WIDTH, 140));

		String text = LangPacks.getString("szConnectText");
		JTextArea infoArea = new JTextArea(text);
		infoArea.setLineWrap(true);
		// A disabled text area with black disabled text and no background reads as a plain
		// wrapping label.
		infoArea.setEnabled(false);
		infoArea.setBounds(15, 15, 430, 30);
		infoArea.setWrapStyleWord(true);
		infoArea.setDisabledTextColor(Color.black);
		infoArea.setOpaque(false);
		add(infoArea);

		proBar = new JProgressBar();
		// Without resType, the bar is 350 wide beside the button. Otherwise it spans from 15 to
		// 484, nearly the right edge the button would have had (390 + 95 = 485).
		if (LocalInfo.resType == null) {
			proBar.setBounds(15, 60, 350, 20);
			quitButton = new JButton(LangPacks.getString("szCancel"));
			quitButton.setBounds(390, 60, 95, 25);
			quitButton.setFont(DefaultFont.getFont());
			add(quitButton);
			quitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);

				}
			});
		} else {
			proBar.setBounds(15, 60, 469, 20);
		}
		add(proBar);
	}

	// 获取当前下载进度条位置
	public static int getProgressBarValue() {
		return proBar.getValue();
	}

	// 设置当前下载进度条位置
	public static void setProgressBar(int step) {
		// Adds step to the current value, and the bar's model clamps the result to its range; with
		// the default 0 to 100 range, 95 plus 10 gives 100.
		proBar.setValue(proBar.getValue() + step);
	}
}
