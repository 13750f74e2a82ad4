// Stand-in for Forge's PermissionGatherEvent.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent {
    private PermissionGatherEvent() {}

    /**
     * Forge also has a Handler subclass for choosing a permission handler, which this stub does
     * not define; node gathering is the only kind here.
     */
    public static final class Nodes extends PermissionGatherEvent {
        public static final EventBus<Nodes> BUS = EventBus.create(Nodes.class);

        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                for (PermissionNode<?> n : nodes) {
                    if (n.getNodeName().equals(node.getNodeName())) {
                        throw new IllegalArgumentException("Tried to register duplicate PermissionNode '" + node.getNodeName() + "'");
                    }
                }
                nodes.add(node);
            }
        }

        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableList(nodes);
        }
    }
}
