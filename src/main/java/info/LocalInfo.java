/*
 * Finds the installed product's version details and decides whether the upgrader must contact the
 * update server. setInstallInfo tries three locations in turn: a config file whose first line is
 * the install directory, a fixed store directory, and finally a sibling ".s1" package path built
 * from that directory. From Config/InstallInfo.ini it reads version_code, unit and znoe in the
 * "property" section. The getters return these values, or empty strings when no ini was found.
 * needConnect inspects the Patch directory, patch.info and OnUpgrade.ini in the current path,
 * deleting stale downloads on the way. The public static fields updateType, isAutoUpgrade, resType
 * and appType hold state shared with the other upgrade classes.
 */
package info;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

import util.Debug;
import util.ParseIniFile;
import util.ToolKit;

/**
 * 获取安装信息
 */

public class LocalInfo {
    /**
     * Set only when the installinfo config file exists; it stays null for store installs.
     */
    private String installPath;
    private String currentVersion = "";
    private String currentUnit = "";
    private String currentZnoe = "";

    public static final String ON_UPGRADE = "OnUpgrade.ini";
    public static final String PATCH_DIR = "Patch";
    public static final String INSTALL_INFO_FILE = "/etc/Yozosoft/Yozo_Office/installinfo.cfg";//正常安装版通过安装写写入的信息
    public static final String INSTALL_INFO_UOSFILE = "/opt/apps/com.yozosoft.yozo-office/files/Jre";//通过上架商店后的信息
    /**
     * Filled only by the third branch of setInstallInfo, with the parent directory of the store
     * Jre path.
     */
    public static String INSTALL_INFO_UOS1FILE = null;
    public static boolean isAutoUpgrade  = false;
    public static int updateType      = 0;

    public static String resType = null;

    public static String appType = null;

    public void setInstallInfo(){
        try {
            if(new File(INSTALL_INFO_FILE).exists()){
                BufferedReader    in          = new BufferedReader(new FileReader(INSTALL_INFO_FILE));
                // The first line, trimmed, is the install directory; an empty file makes readLine
                // return null, and the resulting exception reaches the catch below.
                installPath = in.readLine().trim();
                Debug.writeLogFile(null, "installPath============" + installPath);
                // For example, an install directory of /x gives /x/Config/InstallInfo.ini.
                String    InstalliniPath = installPath.concat(File.separator).concat("Config").concat(File.separator)
                        .concat("InstallInfo.ini"); //正常安装版本升级

                Debug.writeLogFile(null, "InstalliniPath==========" + InstalliniPath);
                if(new File(InstalliniPath).exists()){
                    ParseIniFile pif1 = new ParseIniFile(InstalliniPath, "1");

                    pif1.readIniFile();

                    currentVersion = pif1.getValue("property", "version_code").trim();
                    currentUnit    = pif1.getValue("property", "unit").trim();
                    currentZnoe    = pif1.getValue("property", "znoe").trim();
                }

                in.close();
            }
            else if(new File(INSTALL_INFO_UOSFILE).exists()){ //只判断是否在官方商店安装版
                String  InstalliniPath2 = new File(INSTALL_INFO_UOSFILE).getParent().concat(File.separator).concat("Config")
                        .concat(File.separator).concat("InstallInfo.ini"); //商店下载的版本升级

                if(new File(InstalliniPath2).exists()){
                    ParseIniFile    pif1 = new ParseIniFile(InstalliniPath2, "1");

                    pif1.readIniFile();

                    currentVersion = pif1.getValue("property", "version_code").trim();
                    currentUnit    = pif1.getValue("property", "unit").trim();
                    currentZnoe    = pif1.getValue("property", "znoe").trim();
                    Debug.writeLogFile(null, "znoe unit==========" + currentUnit + currentZnoe);
                }

            }else{
                // This walks up three levels from the store Jre path (Jre, then files, then the
                // package directory) to the apps root. Below that root it looks in the sibling
                // package whose name ends in ".s1", at files/Config/InstallInfo.ini.
                INSTALL_INFO_UOS1FILE =  new File(INSTALL_INFO_UOSFILE).getParent();
                Debug.writeLogFile(null,INSTALL_INFO_UOS1FILE);
                String INSTALL_INFO_UOS2FILE = new File(INSTALL_INFO_UOS1FILE).getParent();
                Debug.writeLogFile(null,INSTALL_INFO_UOS2FILE);
                String  InstalliniPath3 = new File(INSTALL_INFO_UOS2FILE).getParent().concat(File.separator)
                        .concat("com.yozosoft.yozo-office.s1").concat(File.separator).concat("files")
                        .concat(File.separator).concat("Config").concat(File.separator).concat("InstallInfo.ini"); //商店下载的版本升级

                if(new File(InstalliniPath3).exists()){
                    ParseIniFile    pif1 = new ParseIniFile(InstalliniPath3, "1");

                    pif1.readIniFile();

                    currentVersion = pif1.getValue("property", "version_code").trim();
                    currentUnit    = pif1.getValue("property", "unit").trim();
                    currentZnoe    = pif1.getValue("property", "znoe").trim();
                }else{
                    Debug.writeLogFile(null,INSTALL_INFO_FILE.concat(" is not exists.")+"and"+new File(INSTALL_INFO_UOSFILE).getParent().concat(" is not exists.")
                            +"and"+new File(INSTALL_INFO_UOS2FILE).getParent().concat(File.separator).concat("com.yozosoft.yozo-office.s1").concat("is not exists.") );
                }
            }

        } catch (Exception ex) {
            // Any failure while reading ends the process with status -1, so callers never continue
            // with partly read install info.
            Debug.writeLogFile(null, ex.toString());

            System.exit(-1);
        }
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getCurrentUnit() {
        return currentUnit;
    }

    public String getCurrentZnoe() {
        return currentZnoe;
    }

    public String getInstallPath() {
        return installPath;
    }

    public static int getUpdateType(){
        return updateType;
    }

    public static void setUpdateType( int ut){
        updateType = ut;
    }

    public static boolean needConnect(){
        boolean result = false;
        // All paths in this method are relative to ToolKit's current path, the same directory
        // UpgradeInfoCheck uses for patch.info.
        File onUpgradeIniFile = new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat(ON_UPGRADE));

        if(!onUpgradeIniFile.exists()){
            try{
                Debug.writeLogFile(null, "在线升级");

                File patchDir = new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat(PATCH_DIR));
                File infoFile = new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat("patch.info"));
                if(patchDir.exists() && infoFile.exists()){
                    // UpgradeInfoCheck.readPosition reads patch.info as start and end pairs, so
                    // this first long is the stored start position of thread 0.
                    long readLongForInfoFile = 0L;
                    File[] list = patchDir.listFiles();
                    for(int   i = 0; i < list.length; i++){
                        // Only entries whose names end in "tar.gz!" are compared; the log message
                        // treats a match as a download to continue.
                        if(list[i].getName().endsWith("tar.gz!")){
                            File   dfile = list[i];
                            try (DataInputStream inputOne = new DataInputStream(new FileInputStream(infoFile))) {
                                readLongForInfoFile = inputOne.readLong();
                            }
                            System.out.println("readLongForInfoFile="+readLongForInfoFile);
                            System.out.println("patchDir.length()="+dfile.length());

                            // For example, a stored 1048576 and a file length of 1048576 return
                            // true at once and leave the Patch directory in place.
                            if(readLongForInfoFile == dfile.length()){
                                System.out.println("======");
                                Debug.writeLogFile(null, "patch! and patch.info length equals,start go on download.");
                                return true;
                            }
                        }

                    }

                }

                // With no matching partial file, the Patch directory is removed so the download
                // starts fresh; this path returns true.
                ToolKit.delTree(patchDir);

                result = true;
            }catch(Exception e){
                Debug.writeLogFile(null, e.toString());
                e.printStackTrace();
                // Even on failure the method returns true, so the caller still goes on to contact
                // the server.
                result = true;
            }
        }else{
            Debug.writeLogFile(null, "手动升级");
            ParseIniFile parser = new ParseIniFile(onUpgradeIniFile.getPath(), "1");

            String filename = "";
            String filesize = "";
            long   size     = 0;
            parser.readIniFile();
            filename = parser.getValue("Patch", "filename");
            filesize = parser.getValue("Patch", "filesize");

            // The size is parsed as an int before it is widened to the long.
            size = Integer.parseInt(filesize);

            File patchFile = new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat(PATCH_DIR).concat(File.separator).concat(filename + ".tar.gz"));
            // For example, filename "p1" and filesize "2048" require Patch/p1.tar.gz to exist with
            // exactly 2048 bytes. Only then does result stay false, which means no connection is
            // needed.
            if(patchFile.exists() && (patchFile.length() == size)){          //手动升级文件是存在的，直接提示升级
            }else{
                ToolKit.delTree(new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat(PATCH_DIR)));

                // Deleting the ini sends the next call down the online branch above.
                onUpgradeIniFile.delete();

                result = true;
            }

        }
        return result;
    }
}
