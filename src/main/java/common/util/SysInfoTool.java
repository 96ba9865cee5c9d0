package common.util;

import java.io.File;

/** 
 * define system call in java
 *
 */
public class SysInfoTool {
	
	
	/* get the current user name  */
	private static native String getCurrUserName();
	
	/* get the current user desktop path */
	private static native String getCurrUserDesktopPath();
	
	/* get the current user template path */
	private static native String getCurrUserTemplatePath();
	
	/* file copy */
	private static native void fileCpToDest(String sourceF,String destF);
	
	/* file mode modify */
	private static native void chgFileMode(String sF,int mode);
	
	/* doExit */
	private static native int doExit();
	
	/**
	 * create the mime type association
	 * @param mime
	 * @param all
	 * @return int
	 */
	public static native int crtYozoMimeType(int mime,int all);
	
	/**
	 * update the mime xml file
	 * @param type
	 * @param mime
	 * @param all
	 * @return int
	 */
	public static native int updateYozoXmlMime(int type,int mime,int all);
	
	/**
	 * remove one file
	 * @param strFile
	 */
	public static native void unlinkFile(String strFile);
	
	/**
	 * get dpi via jni
	 * @return float dpi num
	 */
	public static native float getDPIByJni();
	
	/**
	 * resolve Host address
	 * @param szHost
	 * @param buff_len
	 * @return String
	 */
	public static native String resolveHost(String szHost,int buff_len);
	
	private static String m_installPath = "/opt/Examplesoft/Example_office";
	private static SysInfoTool instance;
	/**
	 * return singleton for SysInfoTool
	 * @return SysInfoTool
	 */
	public static SysInfoTool getInstance(String installLocation) {
		if(instance == null){
			m_installPath = installLocation;
			instance = new SysInfoTool();
		}
		return instance;
	}
	
	/**
	 * constructor
	 *
	 */
	public SysInfoTool() {
		init();
	}
	
	public SysInfoTool(String installLocation) {
		m_installPath = installLocation;
		init();
	}
	
	/**
	 * init the SysInfoTool
	 * load the native library via JNI if it exists
	 */
	private void init(){
		String nativeName = m_installPath+"/System/env";
		try {
			if(new File(nativeName).exists())
				System.load(nativeName);
		} catch(Exception | UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * call JNI for file copy 
	 */
	public void fileCpToDestByJni(String sourceF,String destF){
		try{
			fileCpToDest(sourceF,destF);
		}catch(Exception | UnsatisfiedLinkError ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * call JNI for change file mode 
	 */
	public void chgFileModeByJni(String sF,int mode){
		try{
			chgFileMode(sF,mode);
		}catch(Exception | UnsatisfiedLinkError ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * get current user desktop path via JNI
	 * @return String
	 */
	public String getUserDesktopPathByJni() {
		String home = null;
		try {
			home = getCurrUserDesktopPath();
		} catch(Exception | UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		} 
		return home;
	}
	
	/**
	 * get the current user template path 
	 * @return String
	 */
	public String getUserTemplatePathByJni() {
		String template = null;
		try {
			template = getCurrUserTemplatePath();
		} catch(Exception | UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		} 
		return template;
	}
	
	/**
	 * get user name via JNI
	 * @return String
	 */
	public String getUserNameByJni() {
		String username = null;
		try {
			username = getCurrUserName();
		} catch ( Exception | UnsatisfiedLinkError e ) {
			e.printStackTrace();
		}		
		return username;
	}
	
	/**
	 * methods for do uninstall
	 * @return
	 */
	public boolean enableUninstall() {
		return doExit() == 0;		
	}
	
	/**
	 * remove file
	 * @param path
	 */
	public void rmFile(String path) {
		if(path == null)
			return;
		if(!new File(path).exists())
			return;
		try {
			unlinkFile(path);
		} catch ( Exception | UnsatisfiedLinkError e ) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * return the DPI num
	 * @return float
	 */
	public static float getDPI(){
		float dpi = 1.f;
		try{
			dpi = getDPIByJni();
		}catch(Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return dpi;
	}
}
