/*
 * Builds an Apache Commons Exec command line from a list of strings, runs it synchronously and
 * returns the process exit value. The setters store the state that launchCmd reads: working
 * directory, output file stream, console teeing, timeout and accepted exit values.
 * setWorkingDirUri reads preDeleteWorkDir when it is called, so setPreDeleteWorkDir must come
 * first to have any effect. setFileOutputStream must be called before each launch, because the
 * stream is closed afterwards.
 */
package com.mitaren.waster.oscmd;

import com.mitaren.waster.logging.LoggingHandler;
import com.mitaren.waster.util.FileProc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.TeeOutputStream;

public abstract class AbstractOsCmdLauncher implements OsCmdLauncher
{
	/**
	 * Watchdog timeout in milliseconds; zero or a negative value leaves the process with no time
	 * limit.
	 */
	private long timeWait = -1;
	private List<String> options = new ArrayList<String>();
	private String workingDirUri = null;
	private OutputStream fileOutputStream = null;
	private boolean isConsoleOutputRequired = true;
	private boolean preDeleteWorkDir = false;
	private int[] errorExitValues = null;

	
	@Override
	public int launchCmd(List<String> options) {
		CommandLine commandLine = null;
		// Returned unchanged when execute throws, because those exceptions are only printed, so
		// callers see 999 for a failed run.
		int exitValue = 999;
		

		try {
			
			// first element is the executable, the rest are its arguments
			ListIterator<String> it = options.listIterator();
			while (it.hasNext()) {
				// For options ["ls", "-l", "/tmp"], "ls" becomes the executable and the other two
				// are added as arguments.
				if (commandLine == null) {
					commandLine = new CommandLine(it.next());
				} else {
					commandLine.addArgument(it.next());
				}
			}

				DefaultExecutor executor = new DefaultExecutor();

				if (workingDirUri != null) {
					executor.setWorkingDirectory(FileProc.newFile(workingDirUri));
				}
				
				// With both a file and console output, a TeeOutputStream copies the process output
				// to the file and to System.out; without a file, the executor keeps its default
				// stream handling.
				if ( fileOutputStream != null && isConsoleOutputRequired) {
					 TeeOutputStream tos = new TeeOutputStream(fileOutputStream, System.out);
					 ExecuteStreamHandler streamHandler = new PumpStreamHandler(tos);
					 executor.setStreamHandler(streamHandler);
				} else 	if ( fileOutputStream != null ) {
						ExecuteStreamHandler streamHandler = new PumpStreamHandler(fileOutputStream);
						executor.setStreamHandler(streamHandler);
					}
				if (timeWait > 0) {
					ExecuteWatchdog watchdog = new ExecuteWatchdog(timeWait);
					executor.setWatchdog(watchdog);
				}
				// DefaultExecutor treats the listed values as success and throws ExecuteException
				// for any other exit value; null, the default here, turns the check off.
				executor.setExitValues(errorExitValues);
				LoggingHandler.getLogger().info("aster run command line:\n"+commandLine);
				exitValue= executor.execute(commandLine);
				
		} catch (ExecuteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed after one run, failed or not, so a second launch writing to the
			// same stream fails until setFileOutputStream is called again.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return exitValue;
	}

	public List<String> getOptions() {
		return options;
	}

	
	public void setWorkingDirUri(String workingDirUri){
		// A missing directory is created together with its parents; if that fails, an
		// IllegalStateException is raised.
		if (!FileProc.newFile(workingDirUri).exists()) {
			if (! FileProc.newFile(workingDirUri).mkdirs()) {
				throw new IllegalStateException("unable to create directory: "+workingDirUri);
			} 
		} else {
			
			// Only the direct children are deleted, then the directory itself; File.delete does
			// not remove non-empty subdirectories.
			if (preDeleteWorkDir) {
				File [] fs =  FileProc.newFile(workingDirUri).listFiles();
				for (int k = 0;k<fs.length;k++) {
					fs[k].delete();
				}
				FileProc.newFile(workingDirUri).delete();
			}
		}
		this.workingDirUri = workingDirUri;
	}
	public String getWorkingDirUri() {
		return workingDirUri;
	}

	public void setFileOutputStream(String fileUri){
		try {
			// If the file cannot be opened, the earlier stream stays in place and only a stack
			// trace is printed.
			this.fileOutputStream = new FileOutputStream(FileProc.newFile(fileUri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void setPreDeleteWorkDir(boolean preDeleteWorkDir) {
		this.preDeleteWorkDir = preDeleteWorkDir;
	}
	
	public void setErrorExitValues(int[] errorExitValues){
		this.errorExitValues = errorExitValues;
	}

	public void setTimeWait(long timeWait){
		this.timeWait = timeWait;
	}
	
	public void setConsoleOutputRequired(boolean isConsoleOutputRequired){
		this.isConsoleOutputRequired = isConsoleOutputRequired;
	}
	
	
}
