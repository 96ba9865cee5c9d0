/*
 * Shows a small undecorated, always-on-top dialog that slides up into the bottom right of the
 * screen and offers two clickable labels: one abandons a pending upgrade, the other installs it.
 * Cancel removes the upgrade leftovers under ToolKit's current path and ends the program. Start
 * reads the patch file name from XmlFileParse and picks a route by its extension and, for .deb
 * packages, by the string OSReleaseChecker.OSversion() returns. Each of the four installing .deb
 * routes clears older matching packages in /tmp, moves the new one there, removes the leftovers,
 * then hands the package to an installer. The slide-in runs on a moveThread started as the last
 * step of init.
 */
package gui.panels;

import common.util.Message;

import info.DefaultFont;
import info.LocalInfo;
import info.XmlFileParse;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import util.Debug;
import util.LangPacks;
import util.ToolKit;

/**
 * Construction alone builds, shows and animates the dialog, so callers need nothing beyond the
 * constructor; every later action comes from the label click handlers.
 */
public class askUpgradePanel extends JDialog {
    /**
     * Dialog width and height in pixels; w also sets the cancel label's x position and the
     * dialog's distance from the screen's right edge, so changing it moves both.
     */
    public int w = 219;
    public int h = 141;
    /**
     * buttonWidth is the width of each clickable label; space is the start label's left margin and
     * also the gap between the cancel label's right edge and the dialog's right edge.
     */
    private int buttonWidth = 80;
    private int space = 40;


    public askUpgradePanel() {
        this.init();
    }

    /**
     * Order matters here: window flags first, then components and listeners, then adding, placing
     * and showing, and only then starting the slide animation.
     */
    private void init() {
        this.setAlwaysOnTop(true);
        // Swing only accepts setUndecorated while the dialog is not yet displayable, so this must
        // stay ahead of setVisible.
        this.setUndecorated(true);
        this.setSize(w, h);

        Toolkit kit = Toolkit.getDefaultToolkit();
        // The screen size is used only to place the dialog against the bottom right corner.
        Dimension dim = kit.getScreenSize();

        ImageIcon backgroundImg = new ImageIcon(kit.getImage(ClassLoader.getSystemResource("img/startPatch_2019.png")));
        JLabel backgroundLabel = new JLabel(backgroundImg);

        // The text area is read-only, unfocusable and transparent so it reads like a wrapped label
        // over the background image, wrapping on word boundaries inside its 200 by 40 box.
        JTextArea area = new JTextArea(LangPacks.getString("szCheckDownLoadText"));
        area.setLineWrap(true);
        area.setFocusable(false);
        area.setEditable(false);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setFont(DefaultFont.getFont());
        area.setBounds(15, 45, 200, 40);

        JLabel cancel = new JLabel("[" + LangPacks.getString("szCancel") + "]");
        // Cancel x = 219 - 80 - 40 = 99, so its right edge sits at 179, 40 pixels in from the
        // dialog's right side.
        cancel.setBounds(w - buttonWidth - space, 95, buttonWidth, 25);
        // With right-to-left orientation the label's default leading alignment puts the text at
        // the right of its 80 pixel box.
        cancel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        cancel.setForeground(Color.blue);
        cancel.setFont(DefaultFont.getFont());

        cancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button click acts; other buttons are ignored.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // The three leftovers are resolved against the current path on each click: the
                    // AutoUpgrade entry, OnUpgrade.ini and the Patch folder.
                    String current = ToolKit.getInstance().getCurrentPath();
                    File patchDir = new File(current.concat(File.separator).concat("Patch"));
                    File onUpgradeini = new File(current.concat(File.separator).concat("OnUpgrade.ini"));
                    File autoUpgrade = new File(current.concat(File.separator).concat("AutoUpgrade"));
                    // Each entry is passed to ToolKit.delTree only if it exists, so a missing one
                    // is simply skipped.
                    if (autoUpgrade.exists()) {
                        ToolKit.delTree(autoUpgrade);
                    }
                    if (onUpgradeini.exists()) {
                        ToolKit.delTree(onUpgradeini);
                    }

                    if (patchDir.exists()) {
                        ToolKit.delTree(patchDir);
                    }
                    // Logged before exiting, since nothing after System.exit runs.
                    Debug.writeLogFile(null, "AutoMode,Mouse Click CanelButton,delete Patch.");
                    // Ends the JVM with status 0 without installing anything.
                    System.exit(0);
                }
            }
        });

        // The hover cursor is set on the whole dialog rather than the label, and the mouseExited
        // listener below restores the default, so the hand shows only while the pointer is over
        // this label.
        cancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                askUpgradePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        });
        cancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                askUpgradePanel.this.setCursor(Cursor.getDefaultCursor());
            }
        });

        JLabel startUpgrade = new JLabel("[" + LangPacks.getString("szStartUpgrade") + "]");
        // The start label begins at x = 40, the same margin the cancel label keeps on the right.
        startUpgrade.setBounds(space, 95, buttonWidth, 25);
        startUpgrade.setForeground(Color.blue);
        startUpgrade.setFont(DefaultFont.getFont());

        startUpgrade.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // Only a left-button click starts the upgrade.
                if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
                    String patchName = XmlFileParse.getPatchName();
                    // lastIndexOf != -1 only means ".deb" appears somewhere in the name, not that
                    // it ends with it; ".deb" is tested before ".tar.gz", and a name with neither
                    // does nothing.
                    if (patchName.lastIndexOf(".deb") != -1) {
                        // OSversion() is called again for each else-if, and the first branch whose
                        // string matches wins, so the order of these tests decides the route.
                        if (OSReleaseChecker.OSversion().contains("Kylin")) {

                            // Example: current path "/opt/app/Upgrade" and patch "p.deb" give
                            // "/opt/app/Upgrade/Patch/p.deb".
                            String oldPatch = ToolKit.getInstance().getCurrentPath() + File.separator + "Patch" + File.separator + patchName;
                            // This string is only written to the log; the move itself runs from an
                            // argument array below.
                            String move = "mv " + oldPatch + " /tmp";
                            String directory = "/tmp";
                            File file = new File(directory);

                            // If /tmp is not a directory the handler returns here, leaving the
                            // dialog open with nothing moved or deleted.
                            if (!file.isDirectory()) {
                                Debug.writeLogFile(null, "指定的路径不是一个目录。");
                                return;
                            }

                            // listFiles returns null on an I/O error, in which case the cleanup
                            // loop is skipped.
                            File[] files = file.listFiles();

                            if (files != null) {
                                for (File f : files) {
                                    // Stale packages in /tmp are removed when their name starts
                                    // with this branch's fixed prefix and ends with ".deb".
                                    if (f.getParent().equals(directory) && f.getName().startsWith("com.yozosoft.yozo-office") && f.getName().endsWith(".deb")) {
                                        try {
                                            // delete reports failure by returning false rather
                                            // than throwing, so each outcome is logged and the
                                            // loop goes on to the next file.
                                            boolean deleted = f.delete();
                                            if (deleted) {
                                                Debug.writeLogFile(null, "Deleted file: " + f.getName());
                                            } else {
                                                Debug.writeLogFile(null, "Failed to delete file: " + f.getName());
                                            }
                                        } catch (Exception e) {
                                            Debug.writeLogFile(null, "Error deleting file: " + f.getName());
                                        }
                                    }
                                }
                            }

                            // Passing an argument array runs mv directly, without a shell, so
                            // spaces in the path stay inside a single argument.
                            try {
                                // the Patch folder is deleted below, so the move must have ended
                                Runtime.getRuntime().exec(new String[]{"mv", oldPatch, "/tmp"}).waitFor();
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            Debug.writeLogFile(null, "newPackages moved" + move);

//                            删除Patch文件夹
                            try {
                                // A fixed 2000 ms pause separates the move from the cleanup; an
                                // interruption is only printed and the cleanup still runs.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Same three leftovers and same existence checks as the cancel
                            // handler.
                            String current = ToolKit.getInstance().getCurrentPath();
                            File patchDir = new File(current.concat(File.separator).concat("Patch"));
                            File onUpgradeini = new File(current.concat(File.separator).concat("OnUpgrade.ini"));
                            File autoUpgrade = new File(current.concat(File.separator).concat("AutoUpgrade"));
                            if (autoUpgrade.exists()) {
                                ToolKit.delTree(autoUpgrade);
                            }
                            if (onUpgradeini.exists()) {
                                ToolKit.delTree(onUpgradeini);
                            }

                            if (patchDir.exists()) {
                                ToolKit.delTree(patchDir);
                            }

                            // Declared outside the try so the exit decision at the end of this
                            // branch can read it.
                            boolean commandExists = false;
                            try {
                                // The pipe needs a shell, which is why this command goes through
                                // bash -c instead of an argument array.
                                String command = "dpkg -l | grep kylin-installer";
                                String[] commands = new String[]{"/bin/bash", "-c", command};

                                Process process = Runtime.getRuntime().exec(commands);
                                // The pipeline is waited for before its output is read.
                                process.waitFor();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                String line;

                                // Any output line containing the installer's name sets the flag;
                                // an empty output leaves it false.
                                while ((line = reader.readLine()) != null) {
                                    if (line.contains("kylin-installer")) {
                                        commandExists = true;
                                        break;
                                    }
                                }

                                reader.close();

                                if (commandExists) {
                                    // Only used for the log line below.
                                    String cmd = "kylin-installer /tmp/" + patchName;

                                    try {
                                        // Started without waitFor, so the installer runs on its
                                        // own and this handler carries on to the notification and
                                        // exit.
                                        Runtime.getRuntime().exec(new String[]{"kylin-installer", "/tmp/" + patchName});
                                        Debug.writeLogFile(null, "1");
                                    } catch (IOException ee) {
                                        ee.printStackTrace();
                                    }
                                    Debug.writeLogFile(null, "newPackages install " + cmd);

                                    // 命令存在时要执行的操作
                                } else {
                                    // The dialog is hidden, not disposed, before
                                    // LinuxAppInstaller.main takes over.
                                    askUpgradePanel.this.setVisible(false);
                                    LinuxAppInstaller.main(null);
                                    Debug.writeLogFile(null, "newPackages install ");
                                    // 命令不存在时要执行的操作
                                }
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The server notification runs whichever installer was chosen, and it
                            // must come before the exit below to happen at all.
                            LocalInfo localInfo = new LocalInfo();
                            // Only sent when getCurrentZnoe returns a non-null value.
                            if (localInfo.getCurrentZnoe() != null) {
                                Debug.writeLogFile(null, "-----向服务器发送消息");
                                // The install root is the current path cut at its last "/Upgrade";
                                // "/opt/app/Upgrade" gives "/opt/app".
                                String installpath = ToolKit.getInstance().getCurrentPath().substring(0, ToolKit.getInstance().getCurrentPath().lastIndexOf("/Upgrade"));
                                Debug.writeLogFile(null, "installpath=" + installpath);
                                // Sends the install root with the code 3.
                                Message.send(installpath, 3);

                            }
                            // Without kylin-installer the password installer's window ends the program
                            if (commandExists)
                                System.exit(0);
                        } else if (OSReleaseChecker.OSversion().contains("UOS")) {

                            // The second OS branch repeats the /tmp cleanup, move, pause and
                            // leftover removal, but launches its installer without checking for it
                            // first and always exits afterwards.
                            String oldPatch = ToolKit.getInstance().getCurrentPath() + File.separator + "Patch" + File.separator + patchName;
                            String move = "mv " + oldPatch + " /tmp";
                            String directory = "/tmp";
                            File file = new File(directory);

                            if (!file.isDirectory()) {
                                Debug.writeLogFile(null, "指定的路径不是一个目录。");
                                return;
                            }

                            File[] files = file.listFiles();

                            if (files != null) {
                                for (File f : files) {
                                    if (f.getParent().equals(directory) && f.getName().startsWith("com.yozosoft.yozo-office") && f.getName().endsWith(".deb")) {
                                        try {
                                            boolean deleted = f.delete();
                                            if (deleted) {
                                                Debug.writeLogFile(null, "Deleted file: " + f.getName());
                                            } else {
                                                Debug.writeLogFile(null, "Failed to delete file: " + f.getName());
                                            }
                                        } catch (Exception e) {
                                            Debug.writeLogFile(null, "Error deleting file: " + f.getName());
                                        }
                                    }
                                }
                            }

                            try {
                                // the Patch folder is deleted below, so the move must have ended
                                Runtime.getRuntime().exec(new String[]{"mv", oldPatch, "/tmp"}).waitFor();
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            Debug.writeLogFile(null, "newPackages moved" + move);

//                            删除Patch文件夹
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String current = ToolKit.getInstance().getCurrentPath();
                            File patchDir = new File(current.concat(File.separator).concat("Patch"));
                            File onUpgradeini = new File(current.concat(File.separator).concat("OnUpgrade.ini"));
                            File autoUpgrade = new File(current.concat(File.separator).concat("AutoUpgrade"));
                            if (autoUpgrade.exists()) {
                                ToolKit.delTree(autoUpgrade);
                            }
                            if (onUpgradeini.exists()) {
                                ToolKit.delTree(onUpgradeini);
                            }

                            if (patchDir.exists()) {
                                ToolKit.delTree(patchDir);
                            }
                            // Only used for the log line below.
                            String cmd = "deepin-deb-installer /tmp/" + patchName;

                            try {
                                // Started without waiting; the exit below does not wait for the
                                // installer either.
                                Runtime.getRuntime().exec(new String[]{"deepin-deb-installer", "/tmp/" + patchName});
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Debug.writeLogFile(null, "newPackages install " + cmd);
                            LocalInfo localInfo = new LocalInfo();
                            if (localInfo.getCurrentZnoe() != null) {
                                Debug.writeLogFile(null, "-----向服务器发送消息");
                                String installpath = ToolKit.getInstance().getCurrentPath().substring(0, ToolKit.getInstance().getCurrentPath().lastIndexOf("/Upgrade"));
                                Debug.writeLogFile(null, "installpath=" + installpath);
                                Message.send(installpath, 3);
                            }
                            // Unlike the first branch, this exit is unconditional.
                            System.exit(0);
                        } else if (OSReleaseChecker.OSversion().contains("nfs")) {
                            // The third OS branch matches stale packages by a shorter prefix,
                            // always uses LinuxAppInstaller after cleanup, sends no server message
                            // and does not exit.
                            String oldPatch = ToolKit.getInstance().getCurrentPath() + File.separator + "Patch" + File.separator + patchName;
                            String move = "mv " + oldPatch + " /tmp";
                            String directory = "/tmp";
                            File file = new File(directory);

                            if (!file.isDirectory()) {
                                Debug.writeLogFile(null, "指定的路径不是一个目录。");
                                return;
                            }

                            File[] files = file.listFiles();

                            if (files != null) {
                                for (File f : files) {
                                    // This prefix differs from the one used by the first two
                                    // branches.
                                    if (f.getParent().equals(directory) && f.getName().startsWith("yozo-office") && f.getName().endsWith(".deb")) {
                                        try {
                                            boolean deleted = f.delete();
                                            if (deleted) {
                                                Debug.writeLogFile(null, "Deleted file: " + f.getName());
                                            } else {
                                                Debug.writeLogFile(null, "Failed to delete file: " + f.getName());
                                            }
                                        } catch (Exception e) {
                                            Debug.writeLogFile(null, "Error deleting file: " + f.getName());
                                        }
                                    }
                                }
                            }


                            try {
                                // the Patch folder is deleted below, so the move must have ended
                                Runtime.getRuntime().exec(new String[]{"mv", oldPatch, "/tmp"}).waitFor();
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            Debug.writeLogFile(null, "newPackages moved" + move);

//                            删除Patch文件夹
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String current = ToolKit.getInstance().getCurrentPath();
                            File patchDir = new File(current.concat(File.separator).concat("Patch"));
                            File onUpgradeini = new File(current.concat(File.separator).concat("OnUpgrade.ini"));
                            File autoUpgrade = new File(current.concat(File.separator).concat("AutoUpgrade"));
                            if (autoUpgrade.exists()) {
                                ToolKit.delTree(autoUpgrade);
                            }
                            if (onUpgradeini.exists()) {
                                ToolKit.delTree(onUpgradeini);
                            }

                            if (patchDir.exists()) {
                                ToolKit.delTree(patchDir);
                            }

                            // Hidden, not disposed, before LinuxAppInstaller takes over; the
                            // program keeps running afterwards.
                            askUpgradePanel.this.setVisible(false);
                            LinuxAppInstaller.main(null);
                            Debug.writeLogFile(null, "newPackages install ");
                        } else if (OSReleaseChecker.OSversion().contains("ubuntu")) {
                            // The fourth OS branch follows the same steps as the third: same
                            // prefix, LinuxAppInstaller, no message and no exit.
                            String oldPatch = ToolKit.getInstance().getCurrentPath() + File.separator + "Patch" + File.separator + patchName;
                            String move = "mv " + oldPatch + " /tmp";
                            String directory = "/tmp";
                            File file = new File(directory);

                            if (!file.isDirectory()) {
                                Debug.writeLogFile(null, "指定的路径不是一个目录。");
                                return;
                            }

                            File[] files = file.listFiles();

                            if (files != null) {
                                for (File f : files) {
                                    if (f.getParent().equals(directory) && f.getName().startsWith("yozo-office") && f.getName().endsWith(".deb")) {
                                        try {
                                            boolean deleted = f.delete();
                                            if (deleted) {
                                                Debug.writeLogFile(null, "Deleted file: " + f.getName());
                                            } else {
                                                Debug.writeLogFile(null, "Failed to delete file: " + f.getName());
                                            }
                                        } catch (Exception e) {
                                            Debug.writeLogFile(null, "Error deleting file: " + f.getName());
                                        }
                                    }
                                }
                            }

                            try {
                                // the Patch folder is deleted below, so the move must have ended
                                Runtime.getRuntime().exec(new String[]{"mv", oldPatch, "/tmp"}).waitFor();
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            Debug.writeLogFile(null, "newPackages moved" + move);

//                            删除Patch文件夹
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String current = ToolKit.getInstance().getCurrentPath();
                            File patchDir = new File(current.concat(File.separator).concat("Patch"));
                            File onUpgradeini = new File(current.concat(File.separator).concat("OnUpgrade.ini"));
                            File autoUpgrade = new File(current.concat(File.separator).concat("AutoUpgrade"));
                            if (autoUpgrade.exists()) {
                                ToolKit.delTree(autoUpgrade);
                            }
                            if (onUpgradeini.exists()) {
                                ToolKit.delTree(onUpgradeini);
                            }

                            if (patchDir.exists()) {
                                ToolKit.delTree(patchDir);
                            }

                            askUpgradePanel.this.setVisible(false);
                            LinuxAppInstaller.main(null);
                            Debug.writeLogFile(null, "newPackages install ");
                        } else if (OSReleaseChecker.OSversion().contains("not")) {
                            // When OSversion() reports no known system, the only effect is this
                            // log line and the dialog stays open.
                            Debug.writeLogFile(null, "This system is not a Kylin or UOS system!!");

                        }
                    } else if (patchName.lastIndexOf(".tar.gz") != -1) {
                        // For a .tar.gz patch the installer is a file named setup inside the Patch
                        // folder.
                        try {
                            String setup = ToolKit.getInstance().getCurrentPath() + File.separator + "Patch" + File.separator + "setup";
                            File setupFile = new File(setup);
                            if (setupFile.exists()) {
                                // Started without waiting, so the exit below does not wait for
                                // setup to finish.
                                Runtime.getRuntime().exec(new String[]{setup});
                                Debug.writeLogFile(null, "========hou");
                            }
                            // Logged and exited even when setup does not exist, so a missing file
                            // still closes the program.
                            Debug.writeLogFile(null, "AutoMode,Mouse Click UpgradeButton,Start Exec " + setup);
                            System.exit(0);
                        } catch (Exception ex) {
                            // Only an exception thrown before System.exit lands here; it is logged
                            // and the dialog stays open.
                            Debug.writeLogFile(null, ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // Same hover-cursor pair as the cancel label, applied to the whole dialog.
        startUpgrade.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                askUpgradePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        });
        startUpgrade.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                askUpgradePanel.this.setCursor(Cursor.getDefaultCursor());
            }
        });

        // Swing paints components added later beneath earlier ones, so adding the background last
        // keeps it behind the text and both labels.
        this.add(area);
        this.add(cancel);
        this.add(startUpgrade);
        this.add(backgroundLabel);
        // The top edge sits at the screen height, just below the visible area, and the right edge
        // sits 5 pixels in from the screen's right side.
        this.setLocation(dim.width - w - 5, dim.height);
        // Shown while still off-screen, so it only comes into view as moveThread raises it.
        this.setVisible(true);

        moveThread mover = new moveThread(this);
        // The start position is set again right before the thread starts, so the slide always
        // begins from just below the screen.
        this.setLocation(dim.width - w - 5, dim.height);
        mover.start();

    }

    /**
     * Raises the dialog in small steps so it slides up into view instead of appearing at once.
     */
    class moveThread extends Thread {
        /**
         * The dialog to move, passed in by init; the thread only changes its location.
         */
        private askUpgradePanel dialog;

        public moveThread(askUpgradePanel dialog) {
            this.dialog = dialog;
        }

        /**
         * 100 steps of 2 pixels lift it 200 pixels in at least 3.8 seconds; with h = 141 its
         * bottom ends 59 pixels above the screen's lower edge.
         */
        public void run() {
            for (int i = 0; i < 100; i++) {
                // Each step reads the current y, so the movement is relative to wherever init
                // placed the dialog.
                dialog.setLocation(dialog.getX(), dialog.getY() - 2);
                try {
                    // An interruption is only printed; the loop still finishes all 100 steps.
                    sleep(38);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creating the dialog is enough, because the constructor shows it and starts the slide-in.
     */
    public static void main(String[] args) {
        new askUpgradePanel();
    }
}
