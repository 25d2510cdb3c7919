/*
 * Menu item model whose natural ordering is by its integer order value, ascending, so sorting a
 * list of items uses that value alone.
 */
package com.jalrator.barolo.records.model;

public class FabItem implements Comparable {
    public int id;
    public String title;
    public String subtitle;
    private String lowerTitle;
    private String detail;
    private int order;

    public FabItem(int id, String title, String subtitle, String detail, int order) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        // Lowercased once at construction, which means title must not be null.
        this.lowerTitle = title.toLowerCase();
        this.detail = detail;
        this.order = order;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException if compared with anything but a FabItem; equal order
        // values compare as 0, so a stable sort keeps insertion order.
        FabItem f = (FabItem) o;

        return this.order < f.order ? -1 : (this.order == f.order ? 0 : 1);
    }
}
