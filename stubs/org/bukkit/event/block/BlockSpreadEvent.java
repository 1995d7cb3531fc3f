// Stand-in for the Bukkit API: a block such as fire spreads from a source block into this one.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockEvent {
    private final Block source;

    public BlockSpreadEvent(Block block, Block source) {
        super(block, null);
        this.source = source;
    }

    public Block getSource() {
        return source;
    }
}
