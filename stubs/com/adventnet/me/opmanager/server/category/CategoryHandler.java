// Stand-in for the host's device categories: no category tree here, so no category has a parent; categories (poll settings) kept in memory.
package com.adventnet.me.opmanager.server.category;

public class CategoryHandler {
    private static final CategoryHandler INSTANCE = new CategoryHandler();

    public static CategoryHandler getInstance() {
        return INSTANCE;
    }

    public String getParentCategory(String category) {
        return null;
    }

    private final java.util.List<CategoryObject> categories = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The categories known here (none until a status-poll setting names one). */
    public java.util.List<CategoryObject> getAllCategoriesInfo() {
        return categories;
    }
}
