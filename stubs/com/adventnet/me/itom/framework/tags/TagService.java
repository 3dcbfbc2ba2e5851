// Stand-in for the host's tag service: tag-to-entity associations per entity type, kept in memory; a tag's name is "Tag-<id>".
package com.adventnet.me.itom.framework.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagService {
    private static final TagService INSTANCE = new TagService();
    private final Map<String, HashMap<Long, List<Long>>> byType = new HashMap<>();

    public static TagService getInstance() {
        return INSTANCE;
    }

    public String getTagName(Long tagId) {
        return "Tag-" + tagId;
    }

    /** The entity keeps exactly the given tags (none when tagIds is null). */
    public synchronized void addEntityToTagAssociation(Long entityId, List<Long> tagIds, String entityType) {
        HashMap<Long, List<Long>> tags = byType.computeIfAbsent(entityType, k -> new HashMap<>());
        tags.values().forEach(l -> l.remove(entityId));
        tags.values().removeIf(List::isEmpty);
        if (tagIds != null) {
            tagIds.forEach(t -> tags.computeIfAbsent(t, k -> new ArrayList<>()).add(entityId));
        }
    }

    /** {entityType: {tagId: [entityIds]}}, a copy. */
    public synchronized Map<String, HashMap<Long, List<Long>>> getTagEntityMap(String entityType, boolean withEntities) {
        HashMap<Long, List<Long>> copy = new HashMap<>();
        byType.getOrDefault(entityType, new HashMap<>()).forEach((t, l) -> copy.put(t, new ArrayList<>(l)));
        Map<String, HashMap<Long, List<Long>>> res = new HashMap<>();
        res.put(entityType, copy);
        return res;
    }
}
