/*
 * Entry point and window of the updater. main claims a fixed local port so that a second copy
 * exits, reads one optional flag that switches to auto-upgrade mode, loads the language pack and
 * builds the frame. The constructor always hands this frame to an UpgradeInfoCheck and starts it.
 * The public show methods swap one child for the next inside the shared null-layout panel: the
 * analysis view is replaced by the ask view and then the download view, while showResDownload goes
 * from analysis straight to download.
 */
package gui;

import download.DownloadPatch;

import gui.panels.AnalysisPanel;
import gui.panels.AskIfDownLoadPanel;
import gui.panels.DownloadPanel;
import gui.panels.askUpgradePanel;

import info.Data;
import info.DefaultFont;
import info.LocalInfo;
import info.UpgradeInfoCheck;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import util.Debug;
import util.LangPacks;
import util.ToolKit;

/*
 * yzUpdate主程序
 */
public class Main extends JFrame {
	private Container contentPane;
	private JPanel panel;
	public AnalysisPanel analysisPanel;
	public DownloadPanel downloadPanel;
	public AskIfDownLoadPanel preDownLoadPanel;
	public static final int WIDTH = 500;
	public static final int HEIGHT = 120;
	public UpgradeInfoCheck upgradeInfoCheck;
	private DownloadPatch downloadPatch;
	public Data data;
	/**
	 * Static, so the bound socket stays referenced for the whole run; it is only assigned in main
	 * and never read again.
	 */
	private static ServerSocket server;

	public Main() {
		DefaultFont.prepareDefaultFont();

		// In auto-upgrade mode no window is built or shown, and only the check below runs.
		if (!LocalInfo.isAutoUpgrade) {

			// Every UI default whose key contains "font" in any case, such as Button.font, is set
			// to the shared font before init creates components, because Swing components take
			// their fonts from these defaults when they are built.
			Font font = DefaultFont.getFont();
			UIDefaults uidef = UIManager.getDefaults();
			Enumeration key = uidef.keys();
			while (key.hasMoreElements()) {
				String sKey = key.nextElement().toString();
				if (sKey.toLowerCase().lastIndexOf("font") != -1) {
					UIManager.put(sKey, font);
				}
			}
			init();
			setVisible(true);
		}

		// Created in both modes; the check receives this frame.
		data = new Data();
		upgradeInfoCheck = new UpgradeInfoCheck(this);
		upgradeInfoCheck.start();
	}

	/*
	 * 初始化主程序主要界面. 分析界面，下载过程界面，是否需要升级界面依次覆盖
	 */
	void init() {

		setUndecorated(true);
		setSize(WIDTH, HEIGHT);
		setTitle(LangPacks.getString("szCaption"));
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension dim = kit.getScreenSize();
		// Centers the window: on a 1920x1080 screen x is (1920-500)/2 = 710 and y is (1080-120)/2
		// = 480.
		int locx = (dim.width - WIDTH) / 2;
		int locy = (dim.height - HEIGHT) / 2;
		setLocation(locx, locy);
		setResizable(false);
		setIconImage(kit.getImage(ClassLoader.getSystemResource("img/32.png")));

		contentPane = getContentPane();
		panel = new JPanel();
		panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		// Null布局自己的坏处：每加一个控件就需要指定它的位置（即x、y）当窗口变大时不会伴随着扩展。
		panel.setLayout(null);
		// With a null layout, the bounds set here are the only placement the panel gets.
		panel.setBounds(0, 0, WIDTH, HEIGHT);

		analysisPanel = new AnalysisPanel();
		panel.add(analysisPanel);
		contentPane.add(panel);
	}

	/*
	 * 是否需要升级界面
	 */
	public void showAskIfDownLoadPanel() {
		// The ask panel is 350 wide, so the frame shrinks to match; showDownloadPanel restores the
		// full width.
		setSize(350, HEIGHT);
		// Needs init to have run, since panel and analysisPanel are built there.
		panel.remove(analysisPanel);
		panel.setBounds(0, 0, 350, HEIGHT);
		preDownLoadPanel = new AskIfDownLoadPanel(this);
		panel.add(preDownLoadPanel);
		contentPane.add(panel);
		// repaint and validate make the swapped child appear.
		panel.repaint();
		panel.validate();
	}

	/*
	 * 升级过程显示界面
	 */
	public void showDownloadPanel() {
		setSize(WIDTH, HEIGHT);
		// Removes preDownLoadPanel, so this must follow showAskIfDownLoadPanel; that panel's yes
		// button calls it.
		panel.remove(preDownLoadPanel);
		panel.setBounds(0, 0, WIDTH, HEIGHT);
		downloadPanel = new DownloadPanel(this);
		panel.add(downloadPanel);
		panel.repaint();
		panel.validate();
		// Started after the panel is added, so DownloadPanel's static progress bar has already
		// been created.
		startDownload();
	}

	/*
	 * 升级完成显示界面
	 */
	public void showFinishedDialog() {
		// Hides the frame in both modes. Interactive runs show the finish message and end the
		// process; auto runs open askUpgradePanel instead.
		this.setVisible(false);
		if (!LocalInfo.isAutoUpgrade) {
			ToolKit.showWarningMessage(LangPacks.getString("szMsgFinishText"));
			System.exit(0);
		} else {
			new askUpgradePanel();
		}
	}

	/*
	 * 开始升级
	 */
	public void startDownload() {
		// A new DownloadPatch bound to this frame is made on each call.
		downloadPatch = new DownloadPatch(this);
		downloadPatch.start();
	}

	/*
	 * 显示断点续传界面
	 */
	public void showResDownload() {
		// Resume path: goes from the analysis view straight to downloading without asking, and the
		// frame keeps the width set by init.
		panel.remove(analysisPanel);
		panel.setBounds(0, 0, WIDTH, HEIGHT);
		downloadPanel = new DownloadPanel(this);
		panel.add(downloadPanel);
		panel.repaint();
		panel.validate();
		startDownload();
	}

	/*
	 * 暂停升级
	 */
	public void suspendDownload() {
		// Only raises the shared static flag on DownloadPatch; the frame and its panel stay as
		// they are.
		DownloadPatch.bSuspended = true;
	}

	/*
	 * 主函数，主要负责解析自动升级调用启动传入的参数（-null -0 -1 -2 -pdf）
	 */
	public static void main(String[] args) throws Exception {

		String time = new Date().toString();
		// Each run appends a blank line and the start time to the log.
		Debug.writeLogFile(null, System.getProperty("line.separator"));
		Debug.writeLogFile(null, time);
		// If the port is already bound, the exception is logged and the process exits with status
		// -1 before any window appears.
		try {
			// 占用固定端口，防止程序重复启动
			server = new ServerSocket(12515);
		} catch (IOException e) {
			Debug.writeLogFile(null, e.toString());
			System.exit(-1);
		}

		// Only a single argument is examined, and matching ignores case, so -PDF sets appType to "
		// pdf". No arguments, several arguments or an unknown flag leave interactive mode with
		// appType unchanged.
		if ((args != null) && (args.length == 1)) {
			if (args[0].equalsIgnoreCase("-null")) {
				LocalInfo.appType = " null";
				LocalInfo.isAutoUpgrade = true;
			} else if (args[0].equalsIgnoreCase("-0")) {
				LocalInfo.appType = " 0";
				LocalInfo.isAutoUpgrade = true;
			} else if (args[0].equalsIgnoreCase("-1")) {
				LocalInfo.appType = " 1";
				LocalInfo.isAutoUpgrade = true;
			} else if (args[0].equalsIgnoreCase("-2")) {
				LocalInfo.appType = " 2";
				LocalInfo.isAutoUpgrade = true;
			} else if (args[0].equalsIgnoreCase("-pdf")) {
				LocalInfo.appType = " pdf";
				LocalInfo.isAutoUpgrade = true;
			}

		}
		// Set before the frame is built, because init reads its caption from the language pack.
		LangPacks.setLang(true);
		Main frame = new Main();
		frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
}
