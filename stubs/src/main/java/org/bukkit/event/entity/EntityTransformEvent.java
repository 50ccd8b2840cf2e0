// Stand-in for the Paper API: an entity split or converted into others.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public final class EntityTransformEvent extends Event {
    private final Entity entity;
    private final List<Entity> transformed;

    public EntityTransformEvent(Entity entity, List<Entity> transformed) {
        this.entity = entity;
        this.transformed = transformed;
    }

    public Entity getEntity() { return entity; }
    public List<Entity> getTransformedEntities() { return transformed; }
}
