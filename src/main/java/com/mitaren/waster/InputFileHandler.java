/*
 * Turns the command line into a configured AsterLauncher and then runs it. setOptions first steps
 * over the leading options to find the command file, builds the launcher from it and the remaining
 * data files, and only then applies each option. execute does nothing unless setOptions built a
 * launcher. Every path is handed on as an absolute file URI.
 */
package com.mitaren.waster;

import com.mitaren.waster.logging.LoggingHandler;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the command line, options first: [options] COMMAND_FILE [DATA_FILE...]
 */
public class InputFileHandler {

	private static final String USAGE = "usage: java -jar waster.jar [-runtimeDir DIR] [-debug] [-memory N]"
			+ " [-preDeleteWorkDir] [-postDeleteWorkDir] [-postDeleteBaseDir] [-timeWait MS] [-fileOutput FILE]"
			+ " [-noConsoleOutput] [-errorExitValues N[,N...]] COMMAND_FILE [DATA_FILE...]";
	private static final List<String> VALUED_OPTIONS = Arrays.asList(
			"-runtimeDir", "-memory", "-timeWait", "-fileOutput", "-errorExitValues");

	private final String[] args;
	private AsterLauncher launcher = null;

	public InputFileHandler(String[] args) {
		this.args = args;
	}

	public void setOptions() {
		int i = 0;
		while (i < args.length && args[i].startsWith("-")) {
			// Valued options skip their value too, so ["-memory", "512", "-debug", "a.comm"] moves
			// i from 0 to 2 to 3 and stops at "a.comm".
			i += VALUED_OPTIONS.contains(args[i]) ? 2 : 1;
		}
		// With no command file the launcher stays null, so a later execute call returns at once.
		if (i >= args.length) {
			System.out.println(USAGE);
			return;
		}
		launcher = new AsterLauncher(toUri(args[i]));
		// Every argument after the command file is a data file, even one starting with "-".
		for (int k = i + 1; k < args.length; k++) {
			launcher.addDataFileUri(toUri(args[k]));
		}
		boolean debug = false;
		// Only the slots before i are read, and each valued case consumes its value with ++k; that
		// value is always present, because the scan above counted it.
		for (int k = 0; k < i; k++) {
			switch (args[k]) {
			case "-runtimeDir": launcher.setRuntimeDirUri(toUri(args[++k])); break;
			case "-debug": debug = true; break;
			case "-memory": launcher.setMemory(args[++k]); break;
			case "-preDeleteWorkDir": launcher.setPreDeleteWorkDir(true); break;
			case "-postDeleteWorkDir": launcher.setPostDeleteWorkDir(true); break;
			case "-postDeleteBaseDir": launcher.setPostDeleteBaseDir(true); break;
			case "-timeWait": launcher.setTimeWait(Long.parseLong(args[++k])); break;
			case "-fileOutput": launcher.setFileOutputStream(toUri(args[++k])); break;
			case "-noConsoleOutput": launcher.setConsoleOutputRequired(false); break;
			case "-errorExitValues":
				// "1,2" becomes [1, 2]; a non-numeric entry throws NumberFormatException.
				launcher.setErrorExitValues(Arrays.stream(args[++k].split(",")).mapToInt(Integer::parseInt).toArray());
				break;
			default: throw new IllegalArgumentException("unknown option: " + args[k]);
			}
		}
		// Applied after the loop so that -debug counts wherever it appears among the options.
		launcher.setExe(debug);
	}

	public void execute() {
		if (null == launcher) {
			return;
		}
		launcher.setDefaultDataFiles();
		launcher.setDefaultWorkingDirUri();
		launcher.pre();
		int exitValue = launcher.launchCmd(launcher.getOptions());
		LoggingHandler.getLogger().info("aster exit value: " + exitValue);
		launcher.post();
	}

	private static String toUri(String path) {
		// Relative paths resolve against the current directory, so "a.comm" becomes "file:" plus
		// that directory plus "/a.comm".
		return new File(path).getAbsoluteFile().toURI().toString();
	}
}
