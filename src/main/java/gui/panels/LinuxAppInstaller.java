/*
 * Shows a small window that asks for a password, checks it by running a trivial command through
 * sudo, and then installs a package under /tmp with dpkg. main turns the patch name from the XML
 * info into a path that must stay inside /tmp, then opens the window on the Swing event thread.
 * The install button disables the inputs, and a SwingWorker stops matching processes, waits one
 * second and runs dpkg in the background, logging its output. done then ends the process, at once
 * on failure or two seconds after success; three wrong passwords also end it, and closing is
 * refused while installing.
 */
package gui.panels;

import info.XmlFileParse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import util.Debug;

/**
 * 输入Root密码后通过dpkg安装新版本软件包
 */
public class LinuxAppInstaller
extends JFrame {
	private JLabel installingLabel;
	/**
	 * Counts wrong passwords across clicks; the third one ends the process.
	 */
	private int passwordAttempts;

	/**
	 * 创建安装界面。界面中有一个密码输入框和一个安装按钮，如果用户输入正确的密码，
	 * 程序将尝试关闭所有的Yozo进程，并安装软件包。
	 * 如果用户输入错误的密码达到3次，程序将退出。
	 * 
	 * @param packagePath 软件包路径
	 */
	public LinuxAppInstaller(String packagePath) {
		// 设置界面标题和大小
		setTitle("请输入Root密码来进行新版本安装！");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(400, 150);
		setLocationRelativeTo(null);
		setResizable(false);
		ImageIcon icon = new ImageIcon("img/32.png");
		setIconImage(icon.getImage());

		// 创建密码输入框
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(2, 1));

		JLabel passwordLabel = new JLabel("Root密码:");
		passwordLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		panel.add(passwordLabel);

		final JPasswordField passwordField = new JPasswordField(30);
		panel.add(passwordField);

		// 创建安装按钮
		final JButton installButton = new JButton("安装");
		installingLabel = new JLabel("请先保存文档再进行升级", JLabel.CENTER);
		installButton.setFont(new Font("Arial", Font.BOLD, 16));
		installButton.setBackground(Color.BLUE);
		installButton.setForeground(Color.WHITE);

		// 设置界面关闭时的行为
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Closing is handled here instead of by a default operation. While the label shows the
		// text set when installing starts, the close is refused with a notice; in any other state
		// the window is disposed and the process exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (installingLabel.getText().equals("正在安装")) {
					JOptionPane.showMessageDialog(null, "请等待安装完成", "提示", JOptionPane.INFORMATION_MESSAGE);
				} else {
					dispose();
					System.exit(0);
				}
			}
		});

		// 给安装按钮添加事件监听器
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Inputs are disabled first so a second click cannot start another check or
				// install; they are re-enabled only after a wrong password.
				installButton.setEnabled(false);
				passwordField.setEnabled(false);
				// Kept for the worker, which passes it to sudo again when running dpkg.
				String password = new String(passwordField.getPassword());

				// The check runs on the event thread, so the window does not respond until sudo
				// returns.
				if (checkRootPassword(password)) {
					installingLabel.setText("正在安装");
					SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
						@Override
						protected Boolean doInBackground() throws Exception {
							// Matching processes are stopped before installing, with a one-second
							// pause before dpkg runs.
							killYozoProcess();
							Thread.sleep(1000);
							return installPackage(packagePath, password);
						}

						@Override
						protected void done() {
							// A failed install is reported and the program exits; otherwise the
							// program exits two seconds later.
							boolean installed = false;
							try {
								// get rethrows any exception from doInBackground, wrapped;
								// installed then stays false and is treated as a failed install.
								installed = get();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The exit here ends the process, so the success steps below run only
							// when installed is true.
							if (!installed) {
								JOptionPane.showMessageDialog(null, "安装失败", "错误", JOptionPane.ERROR_MESSAGE);
								dispose();
								System.exit(0);
							}
							installingLabel.setText("安装完成");
							// One-shot timer on the event thread: the completion text stays
							// visible for 2000 ms before the window closes and the process exits.
							Timer timer = new Timer(2000, new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									dispose();
									System.exit(0);
								}
							});
							timer.setRepeats(false);
							timer.start();
						}
					};
					worker.execute();
				} else {
					// The first and second wrong entries show a retry message and clear the field;
					// the third brings the count to 3 and exits.
					passwordAttempts++;
					if (passwordAttempts >= 3) {
						JOptionPane.showMessageDialog(null, "密码错误次数过多，程序将退出", "错误", JOptionPane.ERROR_MESSAGE);
						dispose();
						System.exit(0);
					} else {
						JOptionPane.showMessageDialog(null, "密码错误，请重新输入密码", "错误", JOptionPane.ERROR_MESSAGE);
						installButton.setEnabled(true);
						passwordField.setEnabled(true);
						passwordField.setText("");
					}
				}
			}
		});
		panel.add(installButton);

		// 设置文字大小和颜色
		installingLabel.setFont(new Font("Arial", Font.BOLD, 20));

		// 设置界面外观
		getContentPane().setBackground(new Color(240, 240, 240));
		setLayout(new BorderLayout());
		add(installingLabel, BorderLayout.CENTER);
		add(panel, BorderLayout.SOUTH);
		setVisible(true);

		// 初始化密码错误次数
		passwordAttempts = 0;
	}

	/**
	 * 检查是否是ROOT用户密码正确
	 * 
	 * @param password 密码
	 * @return true:密码正确 false:密码错误
	 */
	private boolean checkRootPassword(String password) {
		try {
			// sudo -S reads the password from standard input; ls only gives sudo something to run,
			// and exit code 0 means sudo accepted the password. Any I/O or interrupt failure
			// counts as a wrong password.
			Process process = Runtime.getRuntime().exec(new String[] { "sudo", "-S", "ls" });
			writePassword(process, password);
			process.waitFor();
			if (process.exitValue() == 0) {
				return true;
			}
			return false;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 通过标准输入把密码交给sudo，避免经过shell拼接命令
	 */
	private void writePassword(Process process, String password) {
		try (OutputStream out = process.getOutputStream()) {
			// Closing the stream after the newline gives the child end of input, so sudo does not
			// wait for more.
			out.write((password + "\n").getBytes());
			out.flush();
		} catch (IOException e) {
			// sudo可能未读取密码就已退出
		}
	}

	/**
	 * 杀死Yozo进程
	 */
	private void killYozoProcess() {
		String command = "pkill Yozo";
		try {
			// The fixed command is run through bash and its exit status is ignored, so finding no
			// process to stop is not treated as an error.
			Process process = Runtime.getRuntime().exec(new String[] { "bash", "-c", command });
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装软件
	 * 
	 * @param packagePath 软件包路径
	 * @param password    root密码
	 * @return true when dpkg ended with exit code 0
	 */
	private boolean installPackage(String packagePath, String password) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "sudo", "-S", "dpkg", "-i", packagePath });
			writePassword(process, password);
			// Standard output is read to the end before waitFor, logging each line, so the child
			// is not held up by a full output pipe.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Debug.writeLogFile(null, line);
			}
			int exit = process.waitFor();
			reader.close();
			process.getErrorStream().close();
			// Only dpkg's exit code decides success: 0 returns true, and any I/O or interrupt
			// failure returns false.
			return exit == 0;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 主函数，程序入口
	 * 
	 * @param args 命令行参数
	 */
	public static void main(final String[] args) {
		// resolvePackagePath rejects any name whose path would leave /tmp.
		String patchName = XmlFileParse.getPatchName();
		// 安装包位于/tmp目录
		final String packagePath = resolvePackagePath(patchName);
		if (packagePath == null) {
			Debug.writeLogFile(null, "Invalid patch name: " + patchName);
			// A rejected name ends the process with -1 before any window opens.
			System.exit(-1);
			return;
		}
		// The window is created on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Debug.writeLogFile(null, packagePath);
				new LinuxAppInstaller(packagePath);
			}
		});
	}

	/**
	 * 计算/tmp目录下的安装包路径，路径不在/tmp目录内时返回null
	 */
	private static String resolvePackagePath(String patchName) {
		try {
			Path base = Paths.get("/tmp");
			// Normalizing resolves . and .. before the check. app.deb gives /tmp/app.deb; ../etc/x
			// gives /etc/x and is rejected; an absolute name replaces the base and is rejected
			// unless it lies under /tmp; and . gives /tmp itself, also rejected. A null name
			// becomes the text null through String.valueOf.
			Path target = base.resolve(String.valueOf(patchName)).normalize();
			if (!target.startsWith(base) || target.equals(base)) {
				return null;
			}
			return target.toString();
		} catch (InvalidPathException e) {
			return null;
		}
	}

}
