/*
 * Answers per-container questions about a snapshot of a command queue. The constructor copies the
 * list while holding its monitor, which only keeps out writers that lock the same list, and later
 * changes to the caller's list do not reach the queries. Both queries scan the copy in queue order
 * and pick ProcessCommands by their program's container id.
 */
package com.dorsalin.sb2.algorithm;

import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.ProcessCommand;

import java.util.ArrayList;
import java.util.List;

public class CommandQueueExplorer {

    protected final List<Command> queue;

    public CommandQueueExplorer(List<Command> queue) {
        synchronized (queue) {
            this.queue = new ArrayList<>(queue);
        }
    }

    /**
     * Returns the earliest queued ProcessCommand of the container, or null when there is none.
     */
    public ProcessCommand getFirstProcessCommand(int containerId) {
        return (ProcessCommand) queue.stream()
                .filter(cmd -> cmd.getProgram().getContainer().getId() == containerId && cmd instanceof ProcessCommand)
                .findFirst()
                .orElse(null);
    }

    /**
     * Collects positions up to and including the first command with a PA index: positions 3, 5
     * (PA), 7 give [3, 5]. Returns null, not an empty array, when nothing matches.
     */
    public int[] getPendingPath(int containerId) {
        ArrayList<ProcessCommand> cmds = new ArrayList<>();

        for (Command cmd: queue) {
            if (!(cmd instanceof ProcessCommand pc)) {
                continue;
            }

            if (pc.getProgram().getContainer().getId() != containerId) {
                continue;
            }

            cmds.add(pc);

            if (pc.getPaIndex() != null) {
                break;
            }
        }

        if (cmds.size() == 0) {
            return null;
        }

        int[] result = new int[cmds.size()];

        for (int i = 0; i < cmds.size(); ++i) {
            result[i] = cmds.get(i).getPosition();
        }

        return result;
    }

}
