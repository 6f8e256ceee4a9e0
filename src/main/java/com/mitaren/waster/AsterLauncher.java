/*
 * Stages the inputs for one solver run in a working directory, builds the solver's command line,
 * and copies the results back afterwards. The public constructor derives the extension, source
 * directory, root name, extension-to-unit map and default base directory from the command file
 * URI. A working directory must be set, for example with setDefaultWorkingDirUri, before
 * getOptions, pre or post, or they throw NullPointerException. pre copies data files to fort.N
 * names, restart files when the command file calls POURSUITE, and the element catalog; post
 * collects numbered outputs next to the command file and restart files into the base directory.
 * setRuntimeDirUri leaves exe unchanged, and setExe rebuilds it from the current runtime
 * directory.
 */
package com.mitaren.waster;

import com.mitaren.waster.logging.LoggingHandler;
import com.mitaren.waster.oscmd.AbstractOsCmdLauncher;
import com.mitaren.waster.oscmd.OsCmdLauncher;
import com.mitaren.waster.util.FileProc;
import com.mitaren.waster.util.filefilter.FilterPatternFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

public class AsterLauncher extends AbstractOsCmdLauncher implements
		OsCmdLauncher {
	
	private static final String ASTER_SHORT_VERSION = "10.3";
	private static final String STA = "STA"+ASTER_SHORT_VERSION;
	
	
	private String runtimeDirUri;
	private String exe;
	private String eficasPathDirName;
	private String eficasPathDirUri;
	private String toolDirUri;
	private String materialDirUri;
	private String elementCatalogSrcUri;
	private String memory;
	/**
	 * Maps a file extension to the fort unit number its file is copied to in the working
	 * directory.
	 */
	private Map<String, Integer> extNumberMap;
	private List<String> dataFileUris;
	private String srcCmdFileDirUri;
	private String cmdFileExtension;
	private String filesRootName;
	private String cmdFileUri;
	private String baseDirUri;
	private boolean postDeleteWorkDir;
	private boolean postDeleteBaseDir;
	

	/**
	 * Defaults shared by the public constructor; every runtime path is built from runtimeDirUri.
	 */
	private AsterLauncher() {
		runtimeDirUri="file:///C:/aster/"+ASTER_SHORT_VERSION+"/runtime/";
		exe = runtimeDirUri+STA+"/waster.exe";
		eficasPathDirName="bibpyt";
		eficasPathDirUri=runtimeDirUri+STA+"/";
		toolDirUri = runtimeDirUri+"OUTILS/";
		materialDirUri = runtimeDirUri+STA+"/materiau/";
		elementCatalogSrcUri = runtimeDirUri+STA+"/catalog/elem.1";
		memory="8";
		extNumberMap = new HashMap<String, Integer>();
		dataFileUris = new ArrayList<String>();
		srcCmdFileDirUri = "";
		cmdFileExtension = "comm";
		filesRootName = "a";
		cmdFileUri = null;
		baseDirUri=null;
		postDeleteWorkDir=false;
		postDeleteBaseDir=false;
	}
	
	public AsterLauncher(String cmdFileUri){
		this();
		this.cmdFileUri=cmdFileUri;
		cmdFileExtension=getExtension(cmdFileUri);
		srcCmdFileDirUri = FileProc.newFile(cmdFileUri).getParentFile().toURI().toString();
		setFilesRootName(cmdFileUri.replaceAll(".*/(.+)\\."+cmdFileExtension, "$1"));
		buildExtNumberMap();
		setDefaultBaseDirUri();
	}
	
	
	/**
	 * The command file is passed as fort.1 in the working directory, where pre copies it through
	 * the mapping of the command file's extension to unit 1.
	 */
	@Override
	public List<String> getOptions() {
		if(null==getWorkingDirUri()){
			throw new NullPointerException("no working directory has been set");
		}
		
		List<String> cmd = new ArrayList<String>();
		cmd.add(FileProc.newFile(exe).getAbsolutePath() );
		cmd.add(FileProc.newFile(eficasPathDirUri+eficasPathDirName+"/Execution/E_SUPERV.py").getAbsolutePath() );
		cmd.add("-eficas_path");
		cmd.add(FileProc.newFile(eficasPathDirUri+eficasPathDirName).getAbsolutePath() );
		cmd.add("-commandes");
		cmd.add(FileProc.newFile(getWorkingDirUri()+"fort.1").getAbsolutePath());
		cmd.add("-rep_outils");
		cmd.add(FileProc.newFile(toolDirUri).getAbsolutePath());
		cmd.add("-rep_mat");
		cmd.add(FileProc.newFile(materialDirUri).getAbsolutePath());
		cmd.add("-memjeveux");
		cmd.add(memory);
		return cmd;
	}

	
	public void pre() {
		if(null==getWorkingDirUri()){
			throw new NullPointerException("no working directory has been set");
		}	
		
		ListIterator<String> it = dataFileUris.listIterator();
		while(it.hasNext()){
			String srcUri = it.next();
			String extension = getExtension(srcUri);
			// Pattern for files named root.N, e.g. ".*beam\.\d+" accepts "beam.33".
			StringBuffer sb = new StringBuffer();
			sb.append(".*");
			sb.append(filesRootName);
			sb.append("\\.\\d+");
			
			// Mapped extensions win first, so "beam.mail" goes to fort.20; otherwise "beam.33" has
			// extension "33" and goes to fort.33; any other file is reported unless its extension
			// is "para" or empty.
			if(extNumberMap.containsKey(extension)){
				String tgtUri = getWorkingDirUri()+"fort."+extNumberMap.get(extension);
				FileProc.copyFile(srcUri, tgtUri);	
			}else if(srcUri.matches(sb.toString())){
				String tgtUri = getWorkingDirUri()+"fort."+extension;
				FileProc.copyFile(srcUri, tgtUri);
			}else if(!extension.matches("para") 
					&& !extension.matches("")
					){
				System.out.println("ignoring file "+srcUri+"...");
			}
		}
		
		// Restart files are copied in only when the command file continues an earlier run.
		if(isPoursuite()){
			FilterPatternFile fpf = new FilterPatternFile(".*((pick)|(glob))\\.\\d+");
			File[] files = FileProc.newFile(getBaseDirUri()).listFiles(fpf);
			// File.listFiles returns null when the base directory is missing or unreadable, in
			// which case nothing is copied.
			if(null!=files){
				for(int i = 0; i < files.length; i++){
					String srcUri = files[i].toURI().toString();
					String tgtUri = getWorkingDirUri()+files[i].getName();
					FileProc.copyFile(srcUri, tgtUri);
				}
			}
		}
		
		// The element catalog is copied on every run, whatever the data files are.
		String srcUri = elementCatalogSrcUri;
		String tgtUri = getWorkingDirUri()+"elem.1";
		FileProc.copyFile(srcUri, tgtUri);
		FileProc.createDir(getRepe_outDirUri());
		FileProc.createDir(getRepe_EnsightDirUri());
		FileProc.createDir(getResu_EnsightDirUri());
	}
	
	public void post() {
		if(null==getWorkingDirUri()){
			throw new NullPointerException("no working directory has been set");
		}
		String srcUri = getWorkingDirUri()+"fort.6";
		String tgtUri = srcCmdFileDirUri+filesRootName+".0.mess";
		// Outputs get the first unused number, so if beam.0.mess exists this run writes
		// beam.1.mess.
		tgtUri = incrementFileUri(tgtUri);
		copyFile(srcUri, tgtUri);
		
		srcUri = getWorkingDirUri()+"fort.8";
		tgtUri = srcCmdFileDirUri+filesRootName+".0.resu";
		tgtUri = incrementFileUri(tgtUri);
		copyFile(srcUri, tgtUri);
		
		srcUri = getWorkingDirUri()+"fort.9";
		tgtUri = srcCmdFileDirUri+filesRootName+".0.erre";
		tgtUri = incrementFileUri(tgtUri);
		copyFile(srcUri, tgtUri);
		
		srcUri = getWorkingDirUri()+"fort.80";
		tgtUri = srcCmdFileDirUri+filesRootName+".0.med";
		tgtUri = incrementFileUri(tgtUri);
		copyFile(srcUri, tgtUri);
		
		srcUri = getWorkingDirUri()+"fort.37";
		// Unlike the other outputs, the .cast file is not numbered and is overwritten on each run.
		tgtUri = srcCmdFileDirUri+filesRootName+".cast";
		copyFile(srcUri, tgtUri);
		
		// Restart files go to the base directory so a later POURSUITE run can read them in pre.
		srcUri = getWorkingDirUri()+"glob.1";
		tgtUri = getBaseDirUri()+"glob.1";
		copyFile(srcUri, tgtUri);
		
		srcUri = getWorkingDirUri()+"pick.1";
		tgtUri = getBaseDirUri()+"pick.1";
		copyFile(srcUri, tgtUri);
		
		if(postDeleteWorkDir&&FileProc.newFile(getWorkingDirUri()).exists()){
			FileProc.deleteDir(getWorkingDirUri());
		}
		
		// A null base directory is only logged, not treated as an error.
		if(postDeleteBaseDir){
			if(null==getBaseDirUri()){
				LoggingHandler.getLogger().info("cannot delete base dir uri:"+getBaseDirUri());
			}else{
				if(FileProc.newFile(getBaseDirUri()).exists()){
					FileProc.deleteDir(getBaseDirUri());
				}
			}
		}
		
	}

	/**
	 * Outputs the solver did not write are skipped rather than failing the copy.
	 */
	private void copyFile(String srcUri, String tgtUri) {
		if(FileProc.newFile(srcUri).exists()){
			FileProc.copyFile(srcUri, tgtUri);
		}
	}

	private void buildExtNumberMap() {
		
		// The command file's own extension always goes to unit 1; mesh extensions share units 19
		// and 20.
		extNumberMap.put(cmdFileExtension, 1);
		extNumberMap.put("mgib", 19);
		extNumberMap.put("msup", 19);
		extNumberMap.put("msh", 19);
		extNumberMap.put("mail", 20);
		extNumberMap.put("mmed", 20);
		
	}
	
	public void addDataFileUri(String dataFileUri){
		dataFileUris.add(dataFileUri);
	}
	
	private String getExtension(String uri){
		// Takes the text after the last dot with no slash after it: "beam.0.mess" gives "mess",
		// "dir.v/file" gives "".
		return uri.matches(".*\\.([^/]+)")?uri.replaceAll(".*\\.([^/]+)", "$1"):"";
	}
	
	public void setFilesRootName(String filesRootName){
		this.filesRootName=filesRootName;
	}
	
	public void setPostDeleteWorkDir(boolean postDeleteWorkDir) {
		this.postDeleteWorkDir = postDeleteWorkDir;
	}
	
	
	public void setPostDeleteBaseDir(boolean postDeleteBaseDir) {
		this.postDeleteBaseDir = postDeleteBaseDir;
	}
	
	
	public String getRepe_outDirUri(){
		return getWorkingDirUri()+"REPE_OUT";
	}
	
	public String getRepe_EnsightDirUri(){
		return getWorkingDirUri()+"REPE_ENSIGHT";
	}
	
	public String getResu_EnsightDirUri(){
		return getWorkingDirUri()+"RESU_ENSIGHT";
	}
	
	
	public void setDefaultWorkingDirUri(){
		setWorkingDirUri(srcCmdFileDirUri+"work/");
	}
	
	public String getSrcCmdFileDirUri() {
		return srcCmdFileDirUri;
	}
	
	public void setDefaultDataFiles(){
		// Matches every file named root.something, including the command file itself and earlier
		// numbered outputs.
		FilterPatternFile fpf = new FilterPatternFile(".*/"+filesRootName+"\\..+");
		File[] dataFiles = FileProc.newFile(srcCmdFileDirUri).listFiles(fpf);
		for(int i = 0; i < dataFiles.length; i++){
			dataFileUris.add(dataFiles[i].toURI().toString());
		}
		fpf = new FilterPatternFile(".*((glob)|(pick))\\.\\d+");
		// Without a base directory only the files found next to the command file are added.
		if(!FileProc.newFile(srcCmdFileDirUri+"base").exists()){
			return;
		}
		dataFiles = FileProc.newFile(srcCmdFileDirUri+"base").listFiles(fpf);
		for(int i = 0; i < dataFiles.length; i++){
			dataFileUris.add(dataFiles[i].toURI().toString());
		}
	}

	public void setMemory(String memory) {
		// Only whole digit strings such as "16" are accepted; "16M" throws.
		if(memory.matches("\\d+")){
			this.memory=memory;
		}else{
			throw new IllegalArgumentException("no numeric value found in: "+memory);
		}
	}

	public void setRuntimeDirUri(String runtimeDirUri) {
		this.runtimeDirUri = runtimeDirUri;
		// Every path derived from the runtime directory is rebuilt here except exe.
		eficasPathDirUri=runtimeDirUri+STA+"/";
		toolDirUri = runtimeDirUri+"OUTILS/";
		materialDirUri = runtimeDirUri+STA+"/materiau/";
		elementCatalogSrcUri = runtimeDirUri+STA+"/catalog/elem.1";
	}
	
	
	// replaces the numeric part of "name.N.ext" until an unused file name is found
	private String incrementFileUri(String uri){
		// Group 1 keeps everything up to the dot before the number and group 2 the final
		// extension, so only the digits are replaced.
		String regex = "(.*/.+\\.)\\d+(\\.[a-z0-9]+)"; 
		if(!uri.matches(regex)){
			throw new IllegalArgumentException("no match found for"+uri);
		}
		int n = 0;
		// Tries 1, 2, 3 and so on; e.g. "a.0.resu" becomes "a.1.resu", then "a.2.resu" while each
		// exists.
		while(FileProc.newFile(uri).exists()){
			n++;
			uri = uri.replaceAll(regex, "$1"+n+"$2");
		}
		return uri;
	}

	public void setExe(boolean debug) {
		String dir = runtimeDirUri+STA+"/";
		exe = dir+(debug?"wasterd.exe":"waster.exe");
	}
	
	public String getBaseDirUri() {
		return baseDirUri;
	}

	public void setBaseDirUri(String baseDirUri) {
		this.baseDirUri = baseDirUri;
	}
	
	public void setDefaultBaseDirUri(){
		setBaseDirUri(srcCmdFileDirUri+"base/");
	}

	
	// true if the command file contains an uncommented POURSUITE(...) call
	private boolean isPoursuite(){
		// POURSUITE counts only where no '#' comes before it on its line.
		Pattern p = Pattern.compile("(.*\\n)?[^#\\n]*POURSUITE\\(.*\\).*", Pattern.DOTALL);
		// Reads the whole command file on each call, so it reflects the file as it is when pre
		// runs.
		return p.matcher(FileProc.getString(FileProc.newFile(cmdFileUri))).matches();
	}

} //end class AsterLauncher
