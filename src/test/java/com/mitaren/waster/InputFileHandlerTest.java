/*
 * Drives InputFileHandler end to end, as the command line would. Each test gets a fresh "study"
 * folder holding beam.comm. run() prepends the runtime option and calls setOptions and then
 * execute, and read() loads files relative to the study folder. The assertions give the expected
 * layout: data files are copied into work/fort.N, results come back as beam.K.ext with K rising
 * per run, and the base goes to base/.
 */
package com.mitaren.waster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mitaren.waster.logging.LoggingHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs studies made in a temporary folder as Cli does, on the stand-in runtime in stubs/.
 */
public class InputFileHandlerTest {

	/**
	 * TemporaryFolder makes a new root for each test and removes it afterwards, so runs never see
	 * one another's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File study;

	@Before
	public void makeStudy() throws IOException {
		study = tmp.newFolder("study");
		write(new File(study, "beam.comm"), "DEBUT()\nFIN()\n");
	}

	@Test
	public void studyRunCopiesMeshesInAndResultsBackWithoutOverwritingOldOnes() throws IOException {
		write(new File(study, "beam.mmed"), "med mesh");
		File otherMesh = tmp.newFile("part.msh");
		write(otherMesh, "gmsh mesh");
		// The extra mesh is passed positionally after the command file, so it becomes a data file.
		run(beam(), otherMesh.getPath());
		assertEquals("med mesh", read("work/fort.20"));
		assertEquals("gmsh mesh", read("work/fort.19"));
		assertTrue(read("beam.0.mess").contains("command: DEBUT\ncommand: FIN\n"));
		assertTrue(read("beam.0.resu").startsWith("result of run 1"));
		assertEquals("", read("beam.0.erre"));
		assertEquals("run 1\n", read("base/glob.1"));
		// A second run must write beam.1.*, which shows that the earlier beam.0.* results are left
		// in place.
		run(beam());
		assertTrue(new File(study, "beam.1.mess").isFile());
	}

	@Test
	public void numberedDataFileGoesToItsUnit() throws IOException {
		write(new File(study, "beam.21"), "table");
		run(beam());
		assertEquals("table", read("work/fort.21"));
	}

	@Test
	public void continuationStartingWithPoursuiteFindsTheBase() throws IOException {
		run(beam());
		write(new File(study, "suite.comm"), "POURSUITE()\nFIN()\n");
		// The continuation reuses the base left by the first run, so glob.1 moves from "run 1" to
		// "run 2".
		run("-preDeleteWorkDir", new File(study, "suite.comm").getPath());
		assertEquals("run 2\n", read("base/glob.1"));
	}

	@Test
	public void debugRunsTheDebugExecutable() throws IOException {
		run("-debug", beam());
		assertTrue(read("beam.0.mess").contains("debug build"));
	}

	@Test
	public void postDeleteRemovesWorkAndBaseDirsAfterResultsAreCopied() {
		run("-postDeleteWorkDir", "-postDeleteBaseDir", beam());
		assertTrue(new File(study, "beam.0.mess").isFile());
		assertFalse(new File(study, "work").exists());
		assertFalse(new File(study, "base").exists());
	}

	@Test
	public void fileOutputWithoutConsoleSendsTheSolverOutputToTheFileOnly() throws IOException {
		File output = new File(tmp.getRoot(), "run.log");
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Stdout is captured to check that nothing reaches the console, and it is restored in
		// finally so a failure cannot leave later tests writing into the buffer.
		System.setOut(new PrintStream(console, true));
		try {
			run("-fileOutput", output.getPath(), "-noConsoleOutput", beam());
		} finally {
			System.setOut(out);
		}
		assertTrue(FileUtils.readFileToString(output, StandardCharsets.UTF_8).contains("waster: run 1 done"));
		assertFalse(console.toString().contains("waster: run 1 done"));
	}

	@Test
	public void errorExitValuesThatLeaveOutZeroRefuseASuccessfulSolver() {
		final List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		// The logger is a shared static, so the handler is removed in finally; otherwise it would
		// keep collecting records in later tests.
		LoggingHandler.getLogger().addHandler(handler);
		try {
			run("-errorExitValues", "1,2", beam());
		} finally {
			LoggingHandler.getLogger().removeHandler(handler);
		}
		assertTrue(messages.contains("aster exit value: 999"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void memoryWithAUnitIsRefused() {
		run("-memory", "8G", beam());
	}

	@Test
	public void timeWaitKillsACommandThatOutlastsIt() {
		// Built directly, bypassing argument parsing, so that launchCmd can run an arbitrary
		// command under a 200 ms wait.
		AsterLauncher launcher = new AsterLauncher(new File(study, "beam.comm").toURI().toString());
		launcher.setTimeWait(200);
		long start = System.currentTimeMillis();
		int exitValue = launcher.launchCmd(Arrays.asList("sleep", "30"));
		// A 20 s bound leaves room for a slow machine but stays well below the 30 s that sleep
		// would take unkilled.
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertNotEquals(0, exitValue);
	}

	private String beam() {
		return new File(study, "beam.comm").getPath();
	}

	private static void run(String... args) {
		// The runtime path is relative to the test's working directory, and it goes first because
		// options must come before the command file.
		List<String> all = new ArrayList<String>(Arrays.asList("-runtimeDir", "stubs/runtime"));
		all.addAll(Arrays.asList(args));
		InputFileHandler inputFileHandler = new InputFileHandler(all.toArray(new String[0]));
		inputFileHandler.setOptions();
		inputFileHandler.execute();
	}

	private String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(study, path), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}
}
