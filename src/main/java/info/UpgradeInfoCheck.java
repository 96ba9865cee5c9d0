/*
 * Runs on a background thread when the upgrade starts. It fetches the server's update XML, checks
 * that a suitable patch exists, and restores or resets the per-thread download positions. It then
 * hands control back to Main, which starts downloading, asks the user, or shows the resource
 * download. run needs initUrlInfo to create parseServer before analysisStart uses it. Many failure
 * paths end the JVM with System.exit(0) and show a warning only when the upgrade is not automatic.
 */
package info;

import gui.Main;
import gui.panels.AnalysisPanel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import util.Debug;
import util.LangPacks;
import util.ToolKit;

/**
 * 负责更新程序启动时对版本的检查,如果服务其上存在合适的补丁,进行下载,否则直接退出JVM.
 */
public class UpgradeInfoCheck extends Thread{


    /**
     * Created in initUrlInfo; analysisStart and the download code rely on its parsed patch info.
     */
    public XmlFileParse parseServer;
    public Main parent;
    /**
     * The local name under which the XML is copied from an SMB share into the current path.
     */
    private String xmlFileName = "yozoupdateinfo.xml" ;

    /**
     * 初始化需获取主窗口对象
     * @param main Main类型,主窗口对象
     */
    public UpgradeInfoCheck(Main main){
        parent = main;
    }

    /**
     * 进行初始化操作
     */
    @Override
    public void run(){
        try{
            initUrlInfo();
            analysisStart();

            // Automatic mode downloads at once. Otherwise a null resType means the user is asked,
            // and a non-null one shows the resource download.
            if(LocalInfo.isAutoUpgrade)
                parent.startDownload();
            else if(LocalInfo.resType == null)
                parent.showAskIfDownLoadPanel();
            else
                parent.showResDownload();

        } catch(Exception ex) {
            // On any error the local XML info file is removed, so a later run cannot reuse partial
            // data.
            ToolKit.getInstance().delXmlInfoFile();
            Debug.writeLogFile(null, ex.toString());
            ex.printStackTrace();
        }
        return;
    }

    /**
     * 获取版本更新信息的xml文件并解析之
     */
    private void initUrlInfo(){
        XmlUrl xurl = new XmlUrl();

        // 初始化内网地址
        xurl.setUrlForLan();

        // 检查内网地址是否合法
        if(!xurl.isLegalUrlForLan()){  // 如果内网地址不合法则用外网地址
            xurl.setUrlForInternetwork();
        }
        parseServer = new XmlFileParse();

        // The test is a substring match, so "http" also covers "https" URLs and a URL that
        // contains "http" anywhere.
        if(xurl.xmlUrl.contains("http") || xurl.xmlUrl.contains("https")){
            // In automatic mode a failed connection is only logged, and the download and parse
            // calls below still run.
            if(!parseServer.connectNet(xurl.xmlUrl)){
                Debug.writeLogFile(null, "Connect Network fail,exit.");
                // 自动升级时断开网络不提示
                if(!LocalInfo.isAutoUpgrade)
                {
                    ToolKit.showWarningMessage(parent, LangPacks.getString("szMsgDownLoadError"));
                    System.exit(0);
                }

            }
            parseServer.downLoadUrlFile();
            parseServer.parseUrlFile();

        }else if(xurl.xmlUrl.contains("smb")){
            Debug.writeLogFile(null,"Input smb");
            SmbFile    file;
            try {

                file = new SmbFile(xurl.xmlUrl);
                Debug.writeLogFile(null,"file Name is"+file.getName());

                if(file.exists()){
                    BufferedInputStream    in  = new BufferedInputStream(new SmbFileInputStream(file));
                    BufferedOutputStream    out = new BufferedOutputStream(new FileOutputStream(new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat(xmlFileName))));
                    ToolKit.getInstance().copy(in, out);
                    // Every path through the SMB branch ends in System.exit, so run never
                    // continues to analysisStart from here.
                    System.exit(0);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }
            // the share could not give the xml
            Debug.writeLogFile(null, "Connect Network fail,exit.");
            if(!LocalInfo.isAutoUpgrade)
                ToolKit.showWarningMessage(parent, LangPacks.getString("szMsgDownLoadError"));
            System.exit(0);
        }else{
            // Any URL without "http" or "smb" ends the process.
            Debug.writeLogFile(null,"Can not Upgrade");
            System.exit(0);
        }
    }



    /**
     * 检查补丁信息并读取下载位置
     */
    private void analysisStart() throws Exception {

        //如果是手动检测更新
        if(!LocalInfo.isAutoUpgrade){
            // In manual mode the pauses and the progress values 20, 30 and 100 drive the analysis
            // panel; automatic mode skips them.
            sleep(500);
            AnalysisPanel.setProgressBar(20);
            sleep(500);
            if(!parseServer.hasSuitablePatch()){    // 不能找到合适的补丁文件
                ToolKit.getInstance().delXmlInfoFile();
                Debug.writeLogFile(null, "Version Not Match,exit.");
                Debug.writeLogFile(null, "the Version and the Name is Same.");
                ToolKit.showWarningMessage(parent, LangPacks.getString("szMsgNoPatch"));
                System.exit(0);
            }else{
                AnalysisPanel.setProgressBar(30);
                sleep(500);
                // The patch info must be parsed here, before the getPatchUrl check below.
                parseServer.parsePatchInfo(parseServer.getElement());
            }
        }
        else{
            if(!parseServer.hasSuitablePatch()){    // 不能找到合适的补丁文件
                ToolKit.getInstance().delXmlInfoFile();
                Debug.writeLogFile(null, "Version Not Match,exit.");
                System.exit(0);
            }else{
                parseServer.parsePatchInfo(parseServer.getElement());
            }
        }

        if(XmlFileParse.getPatchUrl() == null){
            ToolKit.getInstance().delXmlInfoFile();
            Debug.writeLogFile(null, "class UpgradeInfoCheck call getPatchUrl error!  ");
            if(!LocalInfo.isAutoUpgrade){ // 手动更新时, 将报错提示信息
                ToolKit.showWarningMessage(parent, LangPacks.getString("szWarningUnknow"));
            }
            System.exit(0);
        }else{
            new Protocal(XmlFileParse.getPatchUrl());

            File infoFile = new File(ToolKit.getInstance().getCurrentPath().concat(File.separator).concat("patch.info"));

            // A missing or empty patch.info resets every thread's range to 0 and 0, so the
            // download starts from the beginning.
            if((!infoFile.exists() || infoFile.length() == 0)){        // 重新下载
                for(int i = 0; i<parent.data.getThreadNumber(); i++){
                    parent.data.setStartPosition(i, 0);
                    parent.data.setEndPosition(i, 0);
                }

            }else{
                readPosition(infoFile);
            }
        }

        if(!LocalInfo.isAutoUpgrade){
            sleep(500);
            AnalysisPanel.setProgressBar(100);

            sleep(500);
        }
    }

    /**
     * The file holds one start and end pair of 8-byte longs per thread, in thread order, so three
     * threads need 48 bytes. A shorter file throws, and run catches the exception.
     */
    private void readPosition(File f) throws IOException{    // 从文件读出保存好的坐标给startPos, endPos
        try (DataInputStream input = new DataInputStream(new FileInputStream(f))) {
            for(int i = 0; i<parent.data.getThreadNumber(); i++){
                parent.data.setStartPosition(i, input.readLong());
                parent.data.setEndPosition(i, input.readLong());
            }
        }
    }
}
