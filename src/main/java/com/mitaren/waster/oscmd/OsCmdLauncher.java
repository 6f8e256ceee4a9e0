/*
 * Runs an operating-system command from string options and returns its exit value.
 */
package com.mitaren.waster.oscmd;

import java.util.List;

public interface OsCmdLauncher {
	public int launchCmd(List<String> options);

}
