/*
 * Holds the generator's output as a list of per-container command lists. The list stays null until
 * createContainerCommands or setContainerCommands is called.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.program.Command;

import java.util.ArrayList;
import java.util.List;

public class ProgramGeneratorResponse {
	private List<ContainerCommands> containerCommands;

	/**
	 * Appends a new entry with an empty, mutable command list and returns it for the caller to
	 * fill. Calling it twice with the same containerId adds two separate entries.
	 */
	public ContainerCommands createContainerCommands(int containerId) {
		if (containerCommands == null) containerCommands = new ArrayList<>();
		var cc = new ContainerCommands();
		cc.setCommands(new ArrayList<>());
		cc.setContainerId(containerId);
		containerCommands.add(cc);
		return cc;
	}

	public List<ContainerCommands> getContainerCommands() {
		return containerCommands;
	}

	public void setContainerCommands(List<ContainerCommands> containerCommands) {
		this.containerCommands = containerCommands;
	}

	public static class ContainerCommands {
		private int containerId;
		private List<Command> commands;

		public int getContainerId() {
			return containerId;
		}

		public List<Command> getCommands() {
			return commands;
		}

		public void setContainerId(int containerId) {
			this.containerId = containerId;
		}

		public void setCommands(List<Command> commands) {
			this.commands = commands;
		}
	}
}
